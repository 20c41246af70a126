package com.welrato.tools.tcp.packet;

/**
 * 打包结果: pack_content为要发送的数据, tImgPackSize为图片分包大小(以"@@@"分隔), 非图片为""
 */
public class PackContent {
    public byte[] pack_content;
    /**
     * Starts as "", the value for a packet that carries no image.
     */
    public String tImgPackSize = "";
}
