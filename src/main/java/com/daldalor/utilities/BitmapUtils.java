package com.daldalor.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;

/**
 * Converts sizes and decodes the photos that the camera or the gallery hands back.
 */
public class BitmapUtils {
    // The longest side of a decoded photo, enough for a post and small enough to upload.
    private static final int MAX_PHOTO_SIDE = 1280;

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Decodes the photo the camera wrote into the given Uri, or returns null if it can't be read.
     */
    public static Bitmap getBitmapFromCameraURI(Context context, Uri uri, ContentResolver contentResolver) {
        return decodeSampled(contentResolver, uri);
    }

    /**
     * Decodes the photo picked from the gallery, or returns null if there is none.
     */
    public static Bitmap getBitmapFromGalleryData(Intent data, Context context) {
        if (data == null || data.getData() == null) {
            return null;
        }
        return decodeSampled(context.getContentResolver(), data.getData());
    }

    private static Bitmap decodeSampled(ContentResolver contentResolver, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream boundsStream = contentResolver.openInputStream(uri);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();

            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_PHOTO_SIDE) {
                options.inSampleSize *= 2;
            }
            InputStream stream = contentResolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            return bitmap;
        } catch (Exception e) {
            Log.w("Daldalor", e);
            return null;
        }
    }
}
