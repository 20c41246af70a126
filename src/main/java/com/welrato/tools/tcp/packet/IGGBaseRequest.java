/*
 * Turns a request object into one frame. Reflection copies each non-static, non-synthetic instance
 * field up the class chain, except iUin, into a JSON body, and a header of five big-endian ints
 * precedes it; the header's sequence number comes from a class-wide counter.
 */
package com.welrato.tools.tcp.packet;

import com.welrato.data.UserData;
import com.welrato.tools.CustomLog;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;

/**
 * 请求基类
 * 数据包: int32 长度(其后字节数) | int32 cmd | int32 seq | int32 uin | int32 ret | UTF-8 JSON包体
 * 包体为请求对象的实例字段(iUin在包头)
 */
public abstract class IGGBaseRequest {
    private static int seq = 0;

    public int iUin;
    public int iClientVersion;
    public String pcSessionKey;

    public IGGBaseRequest() {
        pcSessionKey = UserData.getSessionKey();
    }

    public abstract void onSendMessage();

    public Object packet(int action, IGGBaseRequest request, PackContent out, int ret, String tImgPackSize) {
        try {
            JSONObject body = new JSONObject();
            for (Class<?> c = request.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || "iUin".equals(f.getName())) {
                        continue;
                    }
                    f.setAccessible(true);
                    // JSONObject.put with a null value removes the key, so null fields are left
                    // out of the body.
                    body.put(f.getName(), f.get(request));
                }
            }
            byte[] bytes = body.toString().getBytes("UTF-8");
            int s;
            synchronized (IGGBaseRequest.class) {
                s = ++seq;
            }
            // The length counts everything after itself, the 16 header bytes plus the body: a
            // 10-byte body gives length 26 in a 30-byte buffer.
            out.pack_content = ByteBuffer.allocate(20 + bytes.length).putInt(16 + bytes.length).putInt(action)
                    .putInt(s).putInt(request.iUin).putInt(ret).put(bytes).array();
            out.tImgPackSize = tImgPackSize;
            return out;
        } catch (Exception e) {
            CustomLog.e("packet error:" + e);
            // Any reflection or encoding failure yields null, which callers must check.
            return null;
        }
    }
}
