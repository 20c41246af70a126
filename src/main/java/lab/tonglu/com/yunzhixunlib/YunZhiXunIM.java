/*
 * Keeps IM login values as strings in one private SharedPreferences file, and starts the IM
 * connection by handing a token and a listener to UCSManager.connect.
 */
package lab.tonglu.com.yunzhixunlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrato.UCSManager;
import com.welrato.listener.ILoginListener;

/**
 * IM登录及登录信息(token, ClientUserId, UserId)的保存
 */
public class YunZhiXunIM {
    /**
     * File name shared by every read and write here, so all values live together.
     */
    private static final String SP_NAME = "yunzhixun_im";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void login(String token, ILoginListener listener) {
        UCSManager.connect(token, listener);
    }

    /**
     * @return 保存的IM token, 没有时为null
     */
    public static String readImToken(Context context) {
        return sp(context).getString("imToken", null);
    }

    public static void writeImToken(Context context, String token) {
        // commit writes synchronously on the caller's thread, so a read right after sees the new
        // value; a null token removes the key.
        sp(context).edit().putString("imToken", token).commit();
    }

    public static String readClientUserId(Context context) {
        return sp(context).getString("clientUserId", null);
    }

    public static void writeClientUserId(Context context, String clientUserId) {
        sp(context).edit().putString("clientUserId", clientUserId).commit();
    }

    public static void writeUserId(Context context, String userId) {
        sp(context).edit().putString("userId", userId).commit();
    }
}
