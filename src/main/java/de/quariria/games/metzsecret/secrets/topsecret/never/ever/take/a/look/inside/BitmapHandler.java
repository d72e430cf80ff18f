/*
 * Keeps one process-wide cache of bitmaps decoded from app resources, keyed by BitmapCatalogue
 * ints. init must run first to bind the Resources and create the map; until then addBitmap returns
 * false and getBitmap returns null. addBitmap decodes each resource in two passes. The first reads
 * only the image size. The second decodes with a power-of-two subsample, so the result is scaled
 * down but each side stays above the requested size. The bitmap is then stored, and a later add
 * with the same key replaces the entry.
 */
package de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.ArrayMap;

public final class BitmapHandler
{
    private static ArrayMap<Integer, Bitmap> bitmaps;
    private static Resources res;
    private static boolean initialized;

    public static boolean addBitmap(int key, int resourceId, int reqWidth, int reqHeight)
    {
        if(!initialized)
        {
            return false;
        }

        Bitmap bitmap = loadBitmap(res, resourceId, reqWidth, reqHeight);
        // decodeResource yields null when the resource cannot be decoded, and nothing is stored
        // then.
        if(bitmap == null)
        {
            return false;
        }

        bitmaps.put(key, bitmap);
        return true;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        // Images already within the requested size in both sides keep a factor of 1.
        if(height > reqHeight || width > reqWidth)
        {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Doubles while both halved sides stay above the request. E.g. 2000x1000 asked as
            // 500x250 halves to 1000x500; 1000 > 500 and 500 > 250 give 2, then 1000/2 = 500 is
            // not above 500, so 2 stands and decodes 1000x500.
            while(halfHeight / inSampleSize > reqHeight && halfWidth/inSampleSize > reqWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap getBitmap(int key)
    {
        if(!initialized)
        {
            return null;
        }

        return bitmaps.get(key);
    }

    public static void init(Context context)
    {
        // Calling init again replaces the map, dropping every cached bitmap.
        res = context.getResources();
        bitmaps = new ArrayMap<>();
        initialized = true;
    }

    private static Bitmap loadBitmap(Resources res, int resourceId, int reqWidth, int reqHeight)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resourceId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Second pass decodes the pixels, shrunk by inSampleSize in each dimension.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resourceId, options);
    }
}
