package com.welrato.connection;

import com.welrato.tools.tcp.packet.DataPacket;

/**
 * 使用tcp长连接发送voip数据包
 */
final class VoipPacket extends DataPacket {
}
