/*
 * Encodes a package's icon as PNG bytes and tests whether a package is a system app.
 */
package ai.nreal.launcher;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class IconLoadingHelper {

    /**
     * Any failure, including a null bitmap, is logged and yields null, so callers must handle a
     * null array.
     */
    public static byte[] getIcon(PackageManager packageManager, PackageInfo i) {
        byte[] data = null;
        try {
            // using v26 helper
            Bitmap bitmap = AppIconHelperV26.getAppIcon(packageManager, i);


            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            data = stream.toByteArray();


        }catch (Exception e)
        {
            Log.e("IconLoader",e.toString());
            data = null;
        }
        return data;
    }



    public static boolean isSystem(PackageInfo p)
    {
        // Returns true when the FLAG_SYSTEM bit is set in the flags. It requires p.applicationInfo
        // to be non-null.
        return ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

}
