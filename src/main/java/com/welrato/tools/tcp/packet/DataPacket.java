/*
 * Base type holding a raw byte buffer that subclasses fill.
 */
package com.welrato.tools.tcp.packet;

/**
 * 写入tcp长连接的数据
 */
public abstract class DataPacket {
    public byte[] buf;
}
