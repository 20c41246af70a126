package com.welrato.connection;

import com.welrato.tools.tcp.packet.DataPacket;

/**
 * 使用tcp长连接发送的数据包
 */
final class TcpPacket extends DataPacket {

}
