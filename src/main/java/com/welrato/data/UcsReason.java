/*
 * Reason code plus message. The setters return this, so a reason is built in one chained
 * expression such as new UcsReason().setReason(300107).setMsg(...).
 */
package com.welrato.data;

/**
 * 回调原因: 原因码及说明
 */
public class UcsReason {
    private int reason;
    private String msg;

    public UcsReason setReason(int reason) {
        this.reason = reason;
        return this;
    }

    public UcsReason setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public int getReason() {
        return reason;
    }

    public String getMsg() {
        return msg;
    }
}
