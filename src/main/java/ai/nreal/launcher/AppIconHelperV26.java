package ai.nreal.launcher;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

// Gives an app's icon as a bitmap; adaptive icons (API 26) and other drawables are drawn onto one
public class AppIconHelperV26 {

    public static Bitmap getAppIcon(PackageManager packageManager, PackageInfo info) {
        Drawable drawable = info.applicationInfo.loadIcon(packageManager);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // An adaptive icon draws its background and foreground layers itself
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
