// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android-Image-Cropper), which is not served here:
// the view that shows the image and the crop rectangle the user drags, with its Guidelines type.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    /**
     * Only ON exists in this stub; the library also has OFF and ON_TOUCH.
     */
    public enum Guidelines {
        ON
    }

    private final Paint paint = new Paint();
    private Bitmap bitmap;
    private Guidelines guidelines;
    /** The crop rectangle in image pixels; the whole image until the user drags a new one. */
    private Rect cropRect;
    private float downX, downY;

    CropImageView(Context context, Bitmap bitmap, Guidelines guidelines) {
        super(context);
        this.bitmap = bitmap;
        this.guidelines = guidelines;
        this.cropRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
    }

    Rect getCropRect() {
        return cropRect;
    }

    private float scale() {
        if (getWidth() == 0 || getHeight() == 0)
            return 1f;
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = scale();
        canvas.drawBitmap(bitmap, null, new RectF(0, 0, bitmap.getWidth() * s, bitmap.getHeight() * s), null);
        RectF r = new RectF(cropRect.left * s, cropRect.top * s, cropRect.right * s, cropRect.bottom * s);
        canvas.drawRect(r, paint);
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(r.left + r.width() * i / 3, r.top, r.left + r.width() * i / 3, r.bottom, paint);
                canvas.drawLine(r.left, r.top + r.height() * i / 3, r.right, r.top + r.height() * i / 3, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float s = scale();
        float x = Math.max(0, Math.min(bitmap.getWidth(), event.getX() / s));
        float y = Math.max(0, Math.min(bitmap.getHeight(), event.getY() / s));
        // Each drag replaces the crop with the rectangle from the press point to the finger,
        // clamped to the image. The library instead moves the crop window or resizes it by its
        // edges and corners.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            Rect r = new Rect((int) Math.min(downX, x), (int) Math.min(downY, y), (int) Math.max(downX, x), (int) Math.max(downY, y));
            if (r.width() > 0 && r.height() > 0) {
                cropRect = r;
                invalidate();
            }
        }
        return true;
    }
}
