/*
 * Holds one transfer's string, target and callbacks, and splits the string into fixed-size pieces
 * by index.
 */
package com.evdalio.pics.xiaomi;

import com.evdalio.pics.view.TaskListener;

/**
 * push数据包实体类
 */
public class PushPojo {
    public int byteLength = 10 * 1024; // 10kb

    public long allLength; // 字符串总长度
    public int packLength; // 分成几份，初始化时候计算
    public String pagePath; // 表应用的page
    public String fileName;
    public String aimPath; // 文件目标地址
    public String sendStr;
    public TaskListener taskSuccessCb;
    public TaskListener taskErrorCb;

    // 初始重置参数：分包数量
    public void reset() {
        packLength = (int) Math.ceil((double) sendStr.length() / byteLength);
    }

    // 根据index获取数据
    public String getSubStr(int index) {
        // Index k covers chars from byteLength * k up to byteLength * (k + 1), cut at the string
        // end. For 25,000 chars, index 2 gives 20480 to 25000. byteLength counts chars, so
        // multi-byte text encodes to more bytes than that.
        int s = byteLength * index;
        int end = byteLength * index + byteLength;
        end = end > sendStr.length() ? sendStr.length() : end;
        return sendStr.substring(s, end);
    }

    public static void main(String[] args) {
        System.out.println((int) Math.ceil(2.5));
        System.out.println("00000002");
    }
}
