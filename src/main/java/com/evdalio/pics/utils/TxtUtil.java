/*
 * Turns image files into lowercase hex text of their PNG bytes, either scaled to a 600 width or
 * cropped to an 80x80 center square. It also encodes strings as UTF-16 little-endian or UTF-8 and
 * guesses a file's charset. The image methods return null on any failure, while the text helpers
 * pass IOException to the caller.
 */
package com.evdalio.pics.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.mozilla.universalchardet.UniversalDetector;

public class TxtUtil {

    public static String getPngHex(String path) {
        try {
            // decodeFile gives null for unreadable input, and the exception that follows is caught
            // below, so the caller gets null.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap.getWidth() > 600 || bitmap.getHeight() > 600) {
                int targetWidth = 600;
                // Width is set to 600 and height keeps the ratio: 1200x800 has a ratio of 1.5,
                // which gives 600x400.
                int targetHeight = Math.round(600 / ((float) bitmap.getWidth() / bitmap.getHeight()));
                bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
            byte[] imageBytes = baos.toByteArray();

            StringBuilder hexBuilder = new StringBuilder();
            for (byte b : imageBytes) {
                // %02x prints a byte unsigned, so -1 becomes "ff" and the text is exactly twice
                // the PNG's byte length.
                hexBuilder.append(String.format("%02x", b));
            }
            return hexBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("处理文件:" + path + "失败!");
            return null;
        }
    }

    public static String getPreviewPngHex(String path) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // The larger ratio is chosen so that the shorter side lands on 80. For 200x100 the
            // scale is max(0.4, 0.8)=0.8, giving 160x80, which is cropped from x=40, y=0. Images
            // no larger than 80 on both sides keep their size.
            if (bitmap.getWidth() > 80 || bitmap.getHeight() > 80) {
                // 计算按比例缩放后的尺寸
                float scale = Math.max(80f / bitmap.getWidth(), 80f / bitmap.getHeight());
                int newWidth = Math.round(bitmap.getWidth() * scale);
                int newHeight = Math.round(bitmap.getHeight() * scale);

                // 先按比例缩放
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

                // 居中裁剪成80x80
                int x = (newWidth - 80) / 2;
                int y = (newHeight - 80) / 2;
                bitmap = Bitmap.createBitmap(bitmap, x, y, 80, 80);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 30, baos);
            byte[] imageBytes = baos.toByteArray();

            StringBuilder hexBuilder = new StringBuilder();
            for (byte b : imageBytes) {
                hexBuilder.append(String.format("%02x", b));
            }
            return hexBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("处理文件:" + path + "失败!");
            return null;
        }
    }

    public static void writeTxt(String file, String content, String encoding) throws IOException {
        File f = new File(file);
        f.createNewFile();
        // This always writes in Java's UnicodeLittle charset, which is UTF-16 little-endian with a
        // leading byte-order mark.
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f), "UNICODELITTLE");
        out.write(content);
        out.flush();
        out.close();
    }

    public static byte[] getTxtBytes(String content, String encoding) throws IOException {
        // 创建 ByteArrayOutputStream 用于存储写入的内容
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This uses the same charset as writeTxt, so "ab" becomes the byte-order mark followed by
        // 61 00 62 00.
        OutputStreamWriter writer = new OutputStreamWriter(out, "UNICODELITTLE");
        writer.write(content);
        writer.flush();
        writer.close();
        // 获取写入的内容
        return out.toByteArray();
    }

    //写字符串到文档
    public static void writeTxtUtf8(String filename, String content) throws IOException {
        File file = new File(filename);
        // deleteOnExit only marks the file for removal when the JVM exits, and the
        // FileOutputStream below overwrites any existing content.
        file.deleteOnExit();
        file.createNewFile();
        OutputStreamWriter outw = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
        outw.write(content);
        outw.flush();
        outw.close();
    }

    //获取字符编码
    public static String getCharSet(String inFile) throws IOException {
        byte[] buf = new byte[4096];
        UniversalDetector detector = new UniversalDetector(null);
        FileInputStream fis = new FileInputStream(inFile);
        int nread;
        while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
            detector.handleData(buf, 0, nread);
        }
        detector.dataEnd();

        String charSet = detector.getDetectedCharset();
        detector.reset();
        fis.close();
        // A missing result, or either of these two detected names, falls back to "gbk".
        if (charSet == null || charSet.equals("IBM855") || charSet.equals("WINDOWS-1252")) {
            charSet = "gbk";
        }
        return charSet;
    }

}
