/*
 * Produces lowercase hexadecimal MD5 digests, either of a string's UTF-8 bytes or of a whole
 * file's content. Each digest is 32 characters on success, and an error is printed and gives an
 * empty string.
 */
package com.evdalio.pics.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    public static String encrypt(String str) {
        try {
            // 生成一个MD5加密计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算md5函数
            md.update(str.getBytes("UTF8"));
            byte[] bytes = md.digest();
            String result = "";
            for (int i = 0; i < bytes.length; i++) {
                // (b & 0xFF) | 0xFFFFFF00 always gives eight hex digits that start with "ffffff",
                // and substring(6) keeps the last two with any leading zero. Byte 0x0a gives
                // "ffffff0a" and then "0a".
                String temp = Integer.toHexString(bytes[i] & 0xFF | 0xFFFFFF00).substring(6);
                result += temp;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getFileMD5(String path) {
        StringBuffer sb = new StringBuffer();
        try {

            String hexDigits[] = { "0", "1", "2", "3", "4", "5", "6",
                    "7", "8", "9", "a", "b", "c", "d", "e", "f" };

            File file = new File(path);
            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            byte[] content = new byte[(int) file.length()];
            dis.read(content);
            dis.close();

            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] mdbytes = md.digest(content);
            for (int i = 0; i < mdbytes.length; i++) {
                int temp;
                // The signed byte is mapped to 0..255 and split into its high and low nibble. For
                // example, -1 becomes 255, which gives 15 and 15, or "ff".
                if (mdbytes[i] < 0) {
                    temp = 256 + mdbytes[i];
                } else {
                    temp = mdbytes[i];
                }
                int i1 = temp / 16;
                int i2 = temp % 16;
                sb.append(hexDigits[i1] + hexDigits[i2]);
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }
        return sb.toString();

    }
}
