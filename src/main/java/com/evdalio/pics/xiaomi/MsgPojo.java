package com.evdalio.pics.xiaomi;

/**
 * NodeHelper serialises this as JSON for every command except "d".
 */
public class MsgPojo {
    public String c; // 命令
    public int n; // 包的index，传数据时用；开始消息中为分包数量
    public String d; // 数据，开始消息中为文件目标地址
    public String f; // 文件名
}
