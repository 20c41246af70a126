/*
 * Stand-in for the Alipay SDK's AliPay: no payment is made. pay() answers
 * "resultStatus={6001};memo={用户取消};result={}" (not paid) unless a test has called setPaidForTest(true),
 * then "resultStatus={9000};memo={};result={<orderInfo>}".
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

    private static volatile boolean paid = false;

    /** Only tests call this. */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    public AliPay(Activity activity, Handler handler) {
    }

    public String pay(String orderInfo) {
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "}";
        }
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
