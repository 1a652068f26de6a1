package com.ixlatra.urduchinesetranslator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.googlecode.leptonica.android.Pixa;

import java.util.ArrayList;

import com.google.android.gms.vision.text.TextBlock;

/**
 * A custom ImageView that allows users to select words by drawing on top of the image.
 */
public class CaptureTextView extends AppCompatImageView
{
    /** A mutable copy of the displayed bitmap and a canvas on which finished strokes are drawn. */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    private Path strokePath = new Path(); // For the line being drawn.
    private Path highlightPath = new Path(); // For the "found" rectangles.
    private Paint strokePaint; // Stroke color
    private Paint highlightPaint; // Highlight color
    private float lastX; // To avoid jaggies in the stroke line.
    private float lastY; // To avoid jaggies in the stroke line.
    private ArrayList<PointF> touchPoints = new ArrayList<>(); // Points touched

    /** The rectangles of the words in the captured image, with their recognized texts
     * at the same positions. They are compared against the points touched by the user
     * to find the words included in the scribble.
     */
    private Pixa pixa;
    private ArrayList<String> recognizedTexts;

    /** Recognized words with their bounding boxes, used when no pixa is set. */
    private SparseArray<TextBlock> wordBoxes;

    /** These scale factors are used to convert between coordinates of this view
     * and coordinates of the original captured image.
     */
    private float viewToImageScaleX;
    private float viewToImageScaleY;
    private float imageToViewScaleX;
    private float imageToViewScaleY;

    public OnErrorListener listener;

    public CaptureTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, null);
    }

    public CaptureTextView(Context context, AttributeSet attrs, Bitmap bitmap)
    {
        super(context, attrs);
        // Set up the paint with which to draw.
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true); // Allow the drawing with non-rectangular shapes (like curves, lines, etc.)
        strokePaint.setDither(true); // For drawing on mobile.
        strokePaint.setColor(0xFF03FC1C);  // Colour of the paint tip.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(48);

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true); // Allow the drawing with non-rectangular shapes (like curves, lines, etc.)
        highlightPaint.setDither(true); // For drawing on mobile.
        highlightPaint.setColor(0xFFF5F2E9);  // Colour of the paint tip.
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint.setStrokeWidth(6);

        this.bitmap = bitmap;
    }

    /**
     * Scale factors stay 0 until setPixa or setWordBoxes runs, so before that every touch maps to
     * image point (0,0).
     */
    private float scaleToImageX(float touchX) { return (touchX) * viewToImageScaleX; }
    private float scaleToImageY(float touchY) { return (touchY) * viewToImageScaleY; }
    private float scaleToViewX(float imageX) { return (imageX) * imageToViewScaleX; }
    private float scaleToViewY(float imageY) { return (imageY) * imageToViewScaleY; }

    /** Start the line.
     *
     * @param x Scribble x
     * @param y Scribble y
     */
    private void startStroke(float x, float y)
    {
        strokePath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /** Continue the line.
     *
     * @param x Scribble x
     * @param y Scribble y
     */
    private void extendStroke(float x, float y)
    {
        // Moves under 4 pixels on both axes are ignored, so jitter does not add tiny curve
        // segments.
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 4 || dy >= 4) {
            // The curve ends at the midpoint between the last kept point and this one, with the
            // last point as control, which smooths the line; e.g. last (10,10), now (20,16) ends
            // at (15,13).
            strokePath.quadTo(lastX, lastY, (x + lastX)/2, (y + lastY)/2);
            lastX = x;
            lastY = y;
        }
    }

    private float touchToImageX(float touchX) { return scaleToImageX(touchX); }
    private float touchToImageY(float touchY) { return scaleToImageY(touchY); }
    private float imageToViewX(float imageX) { return scaleToViewX(imageX); }
    private float imageToViewY(float imageY) { return scaleToViewY(imageY); }

    /** Finish the line.
     * Collects the words whose rectangles were touched and passes them to the listener.
     */
    private void finishStroke()
    {
        // Closes the path to the last kept point, since the final midpoint curve stops halfway
        // there.
        strokePath.lineTo(lastX, lastY);
        // The stroke is also painted into the bitmap copy, which exists only after setImageBitmap
        // has been called.
        if (bitmapCanvas != null) {
            bitmapCanvas.drawPath(strokePath, strokePaint);
        }

        StringBuilder words = new StringBuilder();
        if (pixa != null)
        {
            ArrayList<Rect> rects = new ArrayList<>();
            ArrayList<String> texts = new ArrayList<>();
            // Works on copies so matched entries can be removed without touching pixa or
            // recognizedTexts; rects and texts must stay at the same index.
            rects.addAll(pixa.getBoxRects());
            texts.addAll(recognizedTexts);

            // Strokes on the image
            for (PointF touchPoint : touchPoints)
            {
                // Text characters (string!) and their bounding rectangles on the modified captured image.
                for (int j = 0; j < rects.size(); j++)
                {
                    // Touch points are in view coordinates and the rectangles in image
                    // coordinates, so each point is scaled before the test.
                    float scaledTouchX = touchToImageX(touchPoint.x);
                    float scaledTouchY = touchToImageY(touchPoint.y);
                    Rect match = rects.get(j);
                    // The cast truncates toward zero, so a point at 99.9 tests as 99.
                    if (match.contains((int)scaledTouchX, (int)scaledTouchY))
                    {
                        if (!"".contentEquals(words.toString())) {
                            words.append(" ");
                        }

                        words.append(texts.get(j));
                        // Removing the matched word means touching it again later does not add it
                        // twice, and the break stops the scan for this point.
                        rects.remove(j);
                        texts.remove(j);
                        break;
                    }
                }
            }
        }
        else if (wordBoxes != null)
        {
            // Cloned so removals during matching leave wordBoxes intact.
            SparseArray<TextBlock> blocks = wordBoxes.clone();
            for (PointF touchPoint : touchPoints)
            {
                // Text characters (string!) and their bounding rectangles on the modified captured image.
                for (int j = 0; j < blocks.size(); j++)
                {
                    TextBlock word = blocks.get(blocks.keyAt(j));

                    float scaledTouchX = touchToImageX(touchPoint.x);
                    float scaledTouchY = touchToImageY(touchPoint.y);
                    Rect match = word.getBoundingBox();
                    if (match.contains((int)scaledTouchX, (int)scaledTouchY))
                    {
                        if (!"".contentEquals(words.toString())) {
                            words.append(" ");
                        }

                        words.append(word.getValue());
                        // removeAt shifts later entries down, which is fine only because the loop
                        // breaks right after.
                        blocks.removeAt(j);
                        break;
                    }
                }
            }
        }

        // The listener gets the space-joined words, which is an empty string when nothing was
        // touched or no boxes are set.
        if (this.listener != null) this.listener.onTextSelected(words.toString());
    }

    /** Resets the view, and clears the current scribble list of points. */
    public void clearStrokes()
    {
        strokePath.reset();
        // Clears only the live stroke and touched points; the highlight rectangles and strokes
        // painted into the bitmap copy remain.
        if (touchPoints != null) {
            touchPoints.clear();
        }

        invalidate();
    }

    public void setWordBoxes(SparseArray<TextBlock> words)
    {
        /* Scale factors between the drawable of this view and the view itself. */
        wordBoxes = words;
        // Needs the view laid out and a drawable set: a width or height of 0 gives an infinite or
        // NaN factor, and a missing drawable throws.
        imageToViewScaleX = (getWidth() * 1.0f) / getDrawable().getIntrinsicWidth();
        imageToViewScaleY = (getHeight() * 1.0f) / getDrawable().getIntrinsicHeight();
        viewToImageScaleX = (getDrawable().getIntrinsicWidth() * 1.0f) / getWidth();
        viewToImageScaleY = (getDrawable().getIntrinsicHeight() * 1.0f) / getHeight();

        highlightPath.reset();
        for (int i = 0; i < words.size(); i++)
        {
            // Get the rectangles of the words in the scaled image.
            TextBlock word = words.get(words.keyAt(i));
            Rect rect = word.getBoundingBox();
            RectF rectView = toViewRect(rect);
            // Highlights are kept in view coordinates, so they must be rebuilt whenever the scale
            // factors change.
            highlightPath.addRect(rectView, Path.Direction.CW);
        }

        invalidate();
    }

    public void setPixa(Pixa pixa, ArrayList<String> recognizedTexts)
    {
        /* Scale factors between the drawable of this view and the view itself. */
        this.recognizedTexts = recognizedTexts;
        imageToViewScaleX = (getWidth() * 1.0f) / getDrawable().getIntrinsicWidth();
        imageToViewScaleY = (getHeight() * 1.0f) / getDrawable().getIntrinsicHeight();
        viewToImageScaleX = (getDrawable().getIntrinsicWidth() * 1.0f) / getWidth();
        viewToImageScaleY = (getDrawable().getIntrinsicHeight() * 1.0f) / getHeight();

        highlightPath.reset();
        this.pixa = pixa;
        for (Rect rect : pixa.getBoxRects())
        {
            // Get the rectangles of the words in the scaled image.
            RectF rectView = toViewRect(rect);
            highlightPath.addRect(rectView, Path.Direction.CW);
        }

        invalidate();
    }

    public RectF toViewRect(Rect imageRect)
    {
        RectF view = new RectF();
        view.left = imageToViewX(imageRect.left);
        view.top = imageToViewY(imageRect.top);
        view.right = imageToViewX(imageRect.right);
        view.bottom = imageToViewY(imageRect.bottom);
        return view;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The gray fill is drawn first so parts of the view the image does not cover show gray
        // behind it.
        canvas.drawColor(0xFFAAAAAA);
        super.onDraw(canvas);
        canvas.drawPath(strokePath, strokePaint);
        // Highlights are drawn last so they stay visible above both the image and the stroke.
        canvas.drawPath(highlightPath, highlightPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        // Every event adds its point, even ones extendStroke ignores, so word matching sees more
        // points than the drawn path.
        touchPoints.add(new PointF(x,y));

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                startStroke(x, y);
                invalidate();

                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                extendStroke(x, y);
                invalidate();

                break;
            }
            case MotionEvent.ACTION_UP:
            {
                finishStroke();
                invalidate();

                break;
            }
            default:
                break;
        }

        // Returning true for every action keeps the following MOVE and UP events coming to this
        // view.
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        super.setImageBitmap(bitmap);
        // A mutable ARGB_8888 copy is needed because a Canvas can only draw into a mutable bitmap;
        // the displayed image is not this copy.
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        bitmapCanvas = new Canvas(this.bitmap);
    }
}
