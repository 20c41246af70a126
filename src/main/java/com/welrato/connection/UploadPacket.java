/*
 * Marks a DataPacket as an upload chunk carrying the ImageUploadTask that sent it.
 */
package com.welrato.connection;

import com.welrato.tools.tcp.packet.DataPacket;

/**
 * 使用tcp长连接发送上传数据包
 * 包含UploadTask对象
 */
final class UploadPacket extends DataPacket {
    final ImageUploadTask task;

    UploadPacket(final ImageUploadTask task) {
        this.task = task;
    }
}
