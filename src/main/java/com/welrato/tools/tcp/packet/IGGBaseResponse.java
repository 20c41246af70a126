/*
 * Decodes a frame whose leading length field is already removed. ret comes from byte offset 12,
 * and the UTF-8 JSON after the 16-byte header is copied into this object's public int, long and
 * String fields whose names match its keys; fields of other types are left alone.
 */
package com.welrato.tools.tcp.packet;

import com.welrato.tools.CustomLog;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;

/**
 * 应答及推送基类
 */
public abstract class IGGBaseResponse {
    public int base_iRet;

    public abstract void onMsgResponse();

    /**
     * 解包: int32 cmd | seq | uin | ret | JSON包体, 包体的值填入同名的public字段
     */
    public IGGBaseResponse unpack(byte[] data) {
        // Read before the try, so ret is set even when the body does not parse.
        base_iRet = ByteBuffer.wrap(data).getInt(12);
        try {
            JSONObject body = new JSONObject(new String(data, 16, data.length - 16, "UTF-8"));
            for (Field f : getClass().getFields()) {
                String name = f.getName();
                if (Modifier.isStatic(f.getModifiers()) || !body.has(name)) {
                    continue;
                }
                if (f.getType() == int.class) {
                    f.setInt(this, body.getInt(name));
                } else if (f.getType() == long.class) {
                    f.setLong(this, body.getLong(name));
                } else if (f.getType() == String.class) {
                    f.set(this, body.getString(name));
                }
            }
        } catch (Exception e) {
            CustomLog.e("unpack error:" + e);
        }
        return this;
    }
}
