/*
 * Popup window subclass whose constructor only passes its context to PopupWindow.
 */
package com.lab.web.im.tools;

import android.content.Context;
import android.widget.PopupWindow;

public class MessagePop extends PopupWindow{

    public MessagePop(Context context) {
        super(context);
    }
}
