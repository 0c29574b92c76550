// Stand-in for uCrop's UCropActivity (com.yalantis:ucrop is not served): only the default output
// format that the app's own crop screen reads.
package com.yalantis.ucrop;

import android.graphics.Bitmap;

/**
 * Not an Activity here, unlike uCrop's.
 */
public class UCropActivity {
    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
}
