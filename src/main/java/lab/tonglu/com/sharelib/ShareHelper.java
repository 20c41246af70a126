/*
 * Sends plain text with ACTION_SEND to the one app named by the ShareTo constant, and shows a
 * toast naming that app when no activity there can take the intent.
 */
package lab.tonglu.com.sharelib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Shares a text and its link to QQ or a WeChat chat through the system share intent.
 */
public class ShareHelper {

    public enum ShareTo {
        QQ("com.tencent.mobileqq", "QQ"), WXSESSION("com.tencent.mm", "微信");

        final String packageName;
        final String appName;

        ShareTo(String packageName, String appName) {
            this.packageName = packageName;
            this.appName = appName;
        }
    }

    public static void share(Context context, ShareTo shareTo, String title, String text, String imageUrl,
                             String link, Bitmap defaultBmp) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // With no link the text goes alone, with no text the link goes alone, otherwise both are
        // joined: text "Hi" plus a link gives "Hi", a newline, then the link.
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(link) ? text : (TextUtils.isEmpty(text) ? link : text + "\n" + link));
        intent.setPackage(shareTo.packageName);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "未安装" + shareTo.appName + "，无法分享", Toast.LENGTH_SHORT).show();
        }
    }
}
