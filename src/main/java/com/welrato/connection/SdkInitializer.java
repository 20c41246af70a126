/*
 * Owns the single socket and its writer and reader threads. connect opens the socket with a 15 s
 * timeout and builds both threads without starting them; onConnected then starts them, begins the
 * heartbeat and reports success, or reports failure if no threads exist. The writer sends queued
 * byte arrays in order. The reader reads length-prefixed frames, takes the first four bytes as the
 * command and dispatches each frame to the "IM" TCP listeners. A read error tears everything down
 * and reports failure, unless disconnect had already replaced the reader.
 */
package com.welrato.connection;

import com.welrato.data.UcsReason;
import com.welrato.listener.IConnectionListener;
import com.welrato.listener.ListenerManager;
import com.welrato.tools.CustomLog;
import com.welrato.tools.tcp.packet.DataPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * tcp长连接: 建立连接, 写线程按顺序发送数据包, 读线程收包并分发给"IM"监听器
 */
public class SdkInitializer {
    private static final SdkInitializer instance = new SdkInitializer();
    /**
     * Static and set by init. When it is null, failures are silent, and onConnected starts the
     * threads but not the heartbeat.
     */
    private static IConnectionListener connectionListener;

    /**
     * Socket and both threads are set together and cleared together under this object's monitor.
     */
    private Socket socket;
    SocketWriter socketWriter;
    SocketReader socketReader;

    public static void init(IConnectionListener listener) {
        connectionListener = listener;
    }

    static SdkInitializer getInstance() {
        return instance;
    }

    /**
     * 阻塞连接, 失败时回调onConnectionFailed
     */
    void connect(String host, int port) {
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 15 * 1000);
            synchronized (this) {
                socket = s;
                socketWriter = new SocketWriter(s);
                socketReader = new SocketReader(s.getInputStream());
            }
        } catch (Exception e) {
            CustomLog.e("tcp connect " + host + ":" + port + " failed:" + e);
            if (connectionListener != null) {
                connectionListener.onConnectionFailed(new UcsReason().setReason(300109).setMsg("tcp 连接失败"));
            }
        }
    }

    /**
     * False once disconnect has nulled the socket or it was closed, for example by the writer
     * after a write error.
     */
    synchronized boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    static void onConnected() {
        boolean started = false;
        synchronized (instance) {
            // Both threads are missing if connect failed or disconnect ran in between; this is
            // then reported as failure.
            if (instance.socketWriter != null && instance.socketReader != null) {
                instance.socketWriter.start();
                instance.socketReader.start();
                started = true;
            }
        }
        if (connectionListener == null) {
            return;
        }
        if (started) {
            ConnectionManager.startHeartbeat();
            connectionListener.onConnectionSuccessful();
        } else {
            connectionListener.onConnectionFailed(new UcsReason().setReason(300109).setMsg("tcp 连接失败"));
        }
    }

    void send(DataPacket p) {
        // Reads the field once, so the null check and the offer use the same writer. The queue is
        // unbounded, so offer does not block.
        SocketWriter writer = socketWriter;
        if (writer != null) {
            writer.queue.offer(p.buf);
        } else {
            CustomLog.e("send: socket not connected");
        }
    }

    synchronized void disconnect() {
        // Setting closing and interrupting ends the writer's blocking take. Closing the socket
        // makes the reader's blocking read throw.
        if (socketWriter != null) {
            socketWriter.closing = true;
            socketWriter.interrupt();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            CustomLog.e("socket close:" + e);
        }
        // Nulling the reader lets its error path see socketReader != this and exit without a
        // callback. Packets still queued on the old writer are dropped with it.
        socket = null;
        socketWriter = null;
        socketReader = null;
    }

    final class SocketWriter extends Thread {
        boolean closing = false;
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
        private final Socket s;

        SocketWriter(Socket s) {
            super("imsdk-writer");
            this.s = s;
        }

        @Override
        public void run() {
            try {
                OutputStream out = s.getOutputStream();
                // Writes strictly in queue order, one flush per packet.
                while (!closing) {
                    out.write(queue.take());
                    out.flush();
                }
            } catch (InterruptedException e) {
                // 关闭
            } catch (IOException e) {
                // Closing the socket makes the reader's read fail, so failure is reported from one
                // place only.
                CustomLog.e("socket write:" + e);
                // 关闭socket, 由读线程回调连接失败
                try {
                    s.close();
                } catch (IOException e1) {
                    CustomLog.e("socket close:" + e1);
                }
            }
        }
    }

    final class SocketReader extends Thread {
        boolean reconnecting = false;
        private final DataInputStream in;

        SocketReader(InputStream in) {
            super("imsdk-reader");
            this.in = new DataInputStream(in);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Each frame is a 4-byte big-endian length (readInt) followed by that many
                    // bytes, and readFully waits for all of them. End of stream also lands in the
                    // IOException path.
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    // First four bytes of the body, big-endian. Example: 00 00 00 03 gives cmd 3.
                    // The whole body, including these bytes, is passed on.
                    int cmd = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
                    // An exception from a handler is logged, so one bad packet does not end the
                    // read loop.
                    try {
                        ListenerManager.getInstance().dispatchTcpMessage("IM", cmd, data);
                    } catch (RuntimeException e) {
                        CustomLog.e("handle cmd " + cmd + ":" + e);
                    }
                }
            } catch (IOException e) {
                // Holds the same lock as disconnect, so the replaced-reader check and the teardown
                // cannot interleave with a concurrent disconnect.
                synchronized (SdkInitializer.this) {
                    // disconnect()主动关闭时不再回调
                    if (socketReader != this) {
                        return;
                    }
                    reconnecting = true;
                    disconnect();
                }
                CustomLog.e("socket read:" + e);
                // Heartbeat alarms stop with the link; the listener gets 300109 after the lock is
                // released.
                ConnectionManager.stopHeartbeat();
                if (connectionListener != null) {
                    connectionListener.onConnectionFailed(new UcsReason().setReason(300109).setMsg("tcp 连接失败"));
                }
            }
        }
    }
}
