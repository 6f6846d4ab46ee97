/*
 * A touch-driven drawing surface. Each finger-down starts a new Stroke, holding the current
 * colour, width and a fresh Path, and appends it to a list. Move events extend that Stroke with
 * quadratic curves. onDraw repaints every stored stroke over white onto an offscreen bitmap, then
 * copies that bitmap to the screen. init sets up the bitmap and must come before drawing. An
 * optional DrawableView listener hears when a stroke starts and when clear empties the list.
 */
package it.brasabex.mobipos_order.paintdraw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Custom View della libreria di Disegno;
 */
public class DrawView extends View {
    /**
     * Minimum movement, in view coordinates, on either axis before a move extends the path;
     * smaller jitters are dropped.
     */
    private static final float TOUCH_TOLERANCE = 4F;
    /**
     * All strokes drawn so far, oldest first; undo removes the tail and onDraw replays the whole
     * list every frame.
     */
    private final ArrayList<Stroke> paths = new ArrayList<>();
    private final Paint mBitmapPaint;
    private final Paint mPaint;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * Path of the stroke in progress; it is the same object held by the last Stroke, so moves
     * change that stroke in place.
     */
    private Path mPath;
    
    /**
     * Colour and width are copied into each Stroke when it starts, so changing them affects only
     * later strokes.
     */
    private int currentColor;
    private int strokeWidth;
    
    /**
     * Last accepted touch point, used as the control point of the next curve and as the end of the
     * final line.
     */
    private float mX, mY;
    
    private DrawableView touchableView = null;
    
    public DrawView(Context c) {
        this(c, null);
    }
    
    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        
        // One Paint serves all strokes; onDraw overwrites its colour and width per stroke, so the
        // green set here never shows.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAlpha(0xff);
    }
    
    /**
     * Note the height-then-width parameter order, swapped for createBitmap. It also resets colour
     * to black and width to 20, overriding any earlier setColor or setStrokeWidth.
     */
    public void init(int height, int width) {
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        currentColor = Color.BLACK;
        strokeWidth = 20;
    }
    
    /**
     * Rescales the existing bitmap without filtering, so init must have run first; colour and
     * width are kept.
     */
    public void reInit(int height, int width) {
        mBitmap = Bitmap.createScaledBitmap(mBitmap, width, height, false);
        mCanvas = new Canvas(mBitmap);
    }
    
    /**
     * Setta il colore da utilizzare per tracciare
     *
     * @param newColor Colore da utilizzare
     * @see Color
     */
    public void setColor(int newColor) {
        currentColor = newColor;
    }
    
    /**
     * Setta la dimensione della traccia
     *
     * @param strokeWidth Dimensione in Pixel
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
    
    /**
     * Annulla l'ultimo disegno
     */
    public void undo() {
        // Undo on an empty list does nothing, and the listener is not told about undone strokes.
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            invalidate(); // call onDraw() again
        }
    }
    
    /**
     * Pulisce il contenuto del disegno
     */
    public void clear() {
        // The redraw and the onRemoveDraw callback happen only when there was at least one stroke.
        if (!paths.isEmpty()) {
            this.paths.clear();
            invalidate();
            if (touchableView != null) {
                touchableView.onRemoveDraw();
            }
        }
    }
    
    /**
     * Esegue il save del disegno
     *
     * @return Ritorna l'immagine renderizzata in Bitmap
     */
    public Bitmap save() {
        // Returns the live bitmap, not a copy, so later redraws change what the caller holds.
        return mBitmap;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // save the current state of the canvas before, to draw the background of the canvas
        canvas.save();
        if (mCanvas != null) {
            // white background
            mCanvas.drawColor(Color.WHITE);
            // now draw all paths (lines) you stored in the array
            for (Stroke s : paths) {
                mPaint.setColor(s.color);
                mPaint.setStrokeWidth(s.strokeWidth);
                mCanvas.drawPath(s.path, mPaint);
            }
        }
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.restore();
    }
    
    private void touchStart(float x, float y) {
        // A new Path per stroke keeps earlier strokes unchanged. The stroke is listed at once, so
        // a tap with no movement still leaves a round-capped dot after touchUp.
        mPath = new Path();
        Stroke fp = new Stroke(currentColor, strokeWidth, mPath);
        
        paths.add(fp);
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        if (touchableView != null) {
            touchableView.onAddDraw();
        }
    }
    
    private void touchMove(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        
        // set the transformed touch points back to path again
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The previous point becomes the control point and the midpoint becomes the end.
            // Example: last point (10,10) and touch at (20,10) give dx 10 ≥ 4, so
            // quadTo(10,10,15,10), and (20,10) becomes the last point.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }
    
    private void touchUp() {
        // Curves end at midpoints, so this line closes the gap up to the last accepted point.
        mPath.lineTo(mX, mY);
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float mx = (event.getX());
        float my = (event.getY());
        // getAction is compared raw, so secondary-pointer events match no case. Returning true for
        // every event keeps the MOVE and UP events coming.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart(mx, my);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(mx, my);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                invalidate();
                break;
        }
        return true;
    }
    
    public void setTouchableView(DrawableView touchableView) {
        this.touchableView = touchableView;
    }
    
    public interface DrawableView {
        
        void onAddDraw();
        
        void onRemoveDraw();
    }
}
