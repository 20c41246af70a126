/*
 * Decodes a drawable resource into a Bitmap through the given context's resources.
 */
package lab.tonglu.com.sharelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageHelper {

    public static Bitmap getdefaultBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
