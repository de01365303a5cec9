/*
 * Glide transformation that scales a bitmap to cover the requested size and crops the overflow,
 * cutting equally from both sides horizontally but only from the bottom vertically, drawing into a
 * pooled bitmap when one is available.
 */
package com.dalsania.imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class TopCentreCropTransformation extends BitmapTransformation {

    public TopCentreCropTransformation(Context context) {
        super(context);
    }

    /**
     * Falls back to RGB_565 when the source reports no config, so the target bitmap can still be
     * allocated.
     */
    private static Bitmap.Config safeConfig(Bitmap bitmap) {
        return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.RGB_565;
    }


    @Override
/*
Centre crop that keeps the top edge, y = 0
 */    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // An exact size match is returned untouched, with no copy.
        if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight) {
            return toTransform;
        }

        // Reuses a pooled bitmap of the right size and config when the pool has one, else
        // allocates a new one.
        final Bitmap toReuse = pool.get(outWidth, outHeight, safeConfig(toTransform));
        final Bitmap transformed = toReuse != null ? toReuse : Bitmap.createBitmap(outWidth, outHeight, safeConfig(toTransform));

        final float scale;
        final float dx;
        Matrix m = new Matrix();

        // A target proportionally taller than the source scales by height and centres
        // horizontally: 400x300 into 100x100 gives scale 0.333 and dx -16.7, trimming about 17 px
        // per side. Otherwise it scales by width with dx 0: 300x600 into 100x100 gives height 200,
        // with the bottom 100 cut.
        if ((double) outHeight / outWidth > (double) toTransform.getHeight()
                / toTransform.getWidth()) {
            scale = outHeight / (float) toTransform.getHeight();
            dx = (outWidth - toTransform.getWidth() * scale) / 2;
        } else {
            scale = outWidth / (float) toTransform.getWidth();
            dx = 0;
        }

        // Gives the target the source's alpha setting before drawing.
        TransformationUtils.setAlpha(toTransform, transformed);

        m.setScale(scale, scale);
        m.postTranslate(dx, 0);
        Canvas canvas = new Canvas(transformed);
        Paint paint = new Paint();
        canvas.drawBitmap(toTransform, m, paint);

        return transformed;
    }

    @Override
    public String getId() {
        // Glide uses this as part of the cache key, so it must differ from every other
        // transformation's id.
        return "top_centre_crop_transformation";
    }
}
