/*
 * Sends one large DataPacket as consecutive chunks whose byte lengths arrive as decimal strings in
 * sizes, paced by an image-send state held in UserData. Each chunk is copied into one reused
 * UploadPacket that refers back to this task. The loop sets the state to 3 before each send and
 * then polls every 100 ms until the state becomes 2 (send next chunk) or 1 (failure).
 */
package com.welrato.connection;

import com.welrato.data.UserData;
import com.welrato.tools.CustomLog;
import com.welrato.tools.tcp.packet.DataPacket;

/**
 * 发送图片
 */
final class ImageUploadTask implements Runnable {
    private final String[] sizes;
    private final DataPacket packet;

    ImageUploadTask(String[] sizes, DataPacket tcpPacket) {
        this.sizes = sizes;
        this.packet = tcpPacket;
    }

    @Override
    public final void run() {
        try {
            DataPacket uploadTcpPacket = new UploadPacket(this);
            int count = 0;
            int offset = 0;
            boolean isFinish = false;
            while (!isFinish) {
                switch (UserData.getImgSendState()) {
                    // 2: 可发送下一个分包
                    case 2:
                        if (count < sizes.length) {
                            UserData.saveImgSendState(3);
                            // Chunks are cut back to back from the source buffer, e.g. sizes
                            // {"1000","500"} copies bytes 0–999 and then 1000–1499, so the sizes
                            // must not sum past packet.buf.length or arraycopy throws.
                            uploadTcpPacket.buf = new byte[Integer.valueOf(sizes[count])];
                            System.arraycopy(packet.buf, offset, uploadTcpPacket.buf, 0, Integer.valueOf(sizes[count]));
                            SdkInitializer.getInstance().send(uploadTcpPacket);
                            offset += Integer.valueOf(sizes[count]);
                            count++;
                        } else {
                            // Completion is reached only when the state returns to 2 after the
                            // last chunk, so the final chunk's result is awaited too.
                            isFinish = true;
                        }
                        Thread.sleep(100);
                        break;
                    // 3: 分包发送中
                    case 3:
                        Thread.sleep(100);
                        Thread.sleep(100);
                        break;
                    // 1: 分包发送失败
                    case 1:
                        // On failure it steps back over the last sent chunk and stops, e.g. after
                        // chunks of 1000 and 500 bytes, count goes 2→1 and offset 1500→1000.
                        count--;
                        offset = offset - Integer.valueOf(sizes[count]);
                        isFinish = true;
                        Thread.sleep(100);
                        break;
                    default:
                        Thread.sleep(100);
                        break;
                }
            }
            CustomLog.d("图片上传完成");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
