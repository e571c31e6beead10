/*
 * Declares read accessors for a message plus shared bit constants. TIMESTAMP_MASK covers the low
 * 48 bits and SERVER_MASK the high 16, so together they split a 64-bit value; MARK_TYPE is the low
 * 8 bits and MARK_DISCARDED the separate bit 0x1000.
 */
package com.fensara.buy.system;

import java.util.Date;

public interface BaseMessage {
    public static long TIMESTAMP_MASK = 0xFFFFFFFFFFFFL;
    public static long SERVER_MASK = 0xFFFF000000000000L;
    public static int TYPE_PEER = 0x50;
    public static int TYPE_BROADCAST = 0x42;
    public static int TYPE_GROUP = 0x47;
    // 消息类型标记
    public static int MARK_TYPE = 0xFF;
    // 消息已丢弃标记
    public static int MARK_DISCARDED = 0x1000;

    // 获取消息id
    public String getId();

    // 获取消息类型
    public int getType();

    public int getMessageType();

    // 消息标题
    public String getSubject();

    // 消息内容
    public String getContent();

    // 消息发送者
    public String getFrom();

    // 消息发送时间
    public Date getSendTime();

    // 消息唯一时间戳
    public long getTimestamp();

    // 消息有效期
    public int getExpiry();

    public String getReference();
}
