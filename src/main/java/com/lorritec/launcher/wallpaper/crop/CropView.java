/*
 * Displays the image to crop through AbsTouchView and draws CropHighlight boxes over it, keeping
 * each box's matrix in step with the image's pan and zoom. Touches drive the boxes: one finger
 * that hits a box moves or resizes it, a two-finger pinch resizes all boxes together, and lifting
 * the last finger zooms and pans the image so the box fits the view. State kept between events
 * (activeBox, pinching, pinchFinished, lastSpan) links these phases, and touches are refused while
 * the hosting CropActivity is saving.
 */
package com.lorritec.launcher.wallpaper.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

public class CropView extends AbsTouchView {

    @SuppressWarnings("unused")
    private static final String TAG = CropView.class.getSimpleName();

    /**
     * Boxes are drawn and hit-tested in list order, so on a touch down the first box that reports
     * a hit wins.
     */
    ArrayList<CropHighlight> cropBoxes = new ArrayList<CropHighlight>();
    CropHighlight activeBox;
    Context activity;
    private float lastX;
    private float lastY;
    /**
     * Hit code from CropHighlight.getHit on the touch down, handed back to handleMotion on every
     * drag move.
     */
    private int handleMode;
    private boolean pinching = false;
    /**
     * Positions recorded when a further finger goes down, used only to ignore jitter of under 5
     * pixels per axis on both pointers.
     */
    private float pointer0StartX = 0f;
    private float pointer0StartY = 0f;
    private float pointer1StartX = 0f;
    private float pointer1StartY = 0f;
    /**
     * Set when a pinch ends while a finger is still down, which blocks the remaining finger from
     * dragging; cleared on ACTION_UP.
     */
    private boolean pinchFinished = false;
    /**
     * Distance between the first two pointers at the last applied pinch step.
     */
    private float lastSpan = 0f;

    public CropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Boxes are skipped until a bitmap is set; otherwise each is re-based on the image's
        // unrotated matrix and the focused one is zoomed to fit, before the image is centered.
        if (displayedBitmap.getBitmap() != null) {
            for (CropHighlight b : cropBoxes) {
                b.matrix.set(getUnrotatedMatrix());
                b.updateDrawRect();
                if (b.hasFocus()) {
                    zoomToFit(b);
                }
            }
        }
        center(true, true);
    }

    @Override
    protected void onScaled(float scale, float focusX, float focusY) {
        for (CropHighlight b : cropBoxes) {
            b.matrix.set(getUnrotatedMatrix());
            b.updateDrawRect();
        }
    }

    @Override
    protected void translateBy(float x, float y) {
        super.translateBy(x, y);
        // The pan is added to the box matrices incrementally, matching the translation the base
        // class applied to the image.
        for (CropHighlight b : cropBoxes) {
            b.matrix.postTranslate(x, y);
            b.updateDrawRect();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 增加保存期间不响应
        if (((CropActivity) activity).isSaving()) {
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                float eventX = event.getX();
                float eventY = event.getY();
                // Only the first box returning a hit code other than 1 takes the touch; code 32
                // selects Move and any other code Grow.
                for (CropHighlight box : cropBoxes) {
                    int hitMode = box.getHit(eventX, eventY);
                    if (hitMode != 1) {
                        handleMode = hitMode;
                        activeBox = box;
                        lastX = eventX;
                        lastY = eventY;
                        activeBox.setMode(hitMode == 32 ? CropHighlight.DragMode.Move : CropHighlight.DragMode.Grow);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A finished drag fits the dragged box. A finished pinch fits every box instead.
                if (activeBox != null && !pinchFinished) {
                    zoomToFit(activeBox);
                    activeBox.setMode(CropHighlight.DragMode.None);
                } else {
                    if (pinchFinished) {
                        for (CropHighlight box : cropBoxes) {
                            zoomToFit(box);
                            box.setMode(CropHighlight.DragMode.None);
                        }
                    }
                }
                activeBox = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                pinchFinished = false;
                for (CropHighlight box : cropBoxes) {
                    box.setMode(CropHighlight.DragMode.None);
                }
                activeBox = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag feeds the finger's movement since the last event to the active box, then
                // pans the image if the box has left the view.
                if (activeBox != null && !pinching && !pinchFinished) {
                    float eventX2 = event.getX();
                    float eventY2 = event.getY();
                    activeBox.handleMotion(handleMode, eventX2 - lastX, eventY2 - lastY);
                    lastX = eventX2;
                    lastY = eventY2;
                    keepInBounds(activeBox);
                } else if (pinching && event.getPointerCount() >= 2) {
                    float pointer0DeltaX = event.getX(0) - pointer0StartX;
                    float pointer0DeltaY = event.getY(0) - pointer0StartY;
                    float pointer1DeltaX = event.getX(1) - pointer1StartX;
                    float pointer1DeltaY = event.getY(1) - pointer1StartY;
                    if (Math.abs(pointer0DeltaX) < 5 && Math.abs(pointer0DeltaY) < 5 && Math.abs(pointer1DeltaX) < 5 && Math.abs(pointer1DeltaY) < 5) {
                        // ignore tiny movements of both pointers
                        break;
                    }

                    if (event.getY(1) >= 0) {
                        float distX = event.getX(0) - event.getX(1);
                        float distY = event.getY(0) - event.getY(1);
                        float span = (float) Math.sqrt(distX * distX + distY * distY);
                        float deltaSpan = Math.abs(span - lastSpan);
                        // Steps under 2 pixels of span change are skipped and lastSpan is kept, so
                        // small changes add up. Each box then gets mode 2 with minus half the
                        // change on both axes; a span growing from 100 to 110 sends -5 and -5.
                        if (deltaSpan >= 2) {
                            for (CropHighlight box : cropBoxes) {
                                box.handleMotion(2, (span - lastSpan) / -2, (span - lastSpan) / -2);
                            }
                            float midX = event.getX(0);
                            float midY = event.getY(0);

                            float mid2X = event.getX(1);
                            float mid2Y = event.getY(1);

                            lastSpan = span;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    pointer0StartX = event.getX(0);
                    pointer0StartY = event.getY(0);
                    pointer1StartX = event.getX(1);
                    pointer1StartY = event.getY(1);

                    // Only the pointer with index 1 going down starts a pinch and switches all
                    // boxes to Grow; later pointers just refresh the start positions.
                    if (!pinching && pointerIndex == 1) {
                        pinching = true;
                        float distX = event.getX(0) - event.getX(1);
                        float distY = event.getY(0) - event.getY(1);
                        lastSpan = (float) Math.sqrt(distX * distX + distY * distY);

                        for (CropHighlight box : cropBoxes) {
                            box.setMode(CropHighlight.DragMode.Grow);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // Lifting either of the first two pointers ends the pinch and marks it finished
                // until the last finger is lifted.
                if (pinching && (pointerIndex == 0 || pointerIndex == 1)) {
                    pinching = false;
                    pinchFinished = true;
                }
                break;
        }

        // This second switch runs after the first, so ACTION_UP has already read pinchFinished
        // before it is cleared here. At scale 1 the image stays centered while a drag moves.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (getScale() == 1 && !pinching && !pinchFinished) {
                    center(true, true);
                }
                break;
            case MotionEvent.ACTION_UP:
                center(true, true);
                pinchFinished = false; // stop preventing action now that user let-go
                break;
        }
        return true;
    }

    /**
     * Pans the image so the box's draw rect lies inside the view's left, top, right and bottom,
     * with left and top overflow taking precedence over right and bottom. For example, a rect left
     * at -20 with getLeft() 0 gives xDelta 20 and pans right by 20.
     */
    private void keepInBounds(CropHighlight box) {
        Rect screenRect = box.drawRect;
        int xDelta = Math.max(0, getLeft() - screenRect.left);
        int xDeltaRight = Math.min(0, getRight() - screenRect.right);
        int yDelta = Math.max(0, getTop() - screenRect.top);
        int yDeltaBottom = Math.min(0, getBottom() - screenRect.bottom);
        if (xDelta == 0) {
            xDelta = xDeltaRight;
        }
        if (yDelta == 0) {
            yDelta = yDeltaBottom;
        }
        if (xDelta != 0 || yDelta != 0) {
            panBy(xDelta, yDelta);
        }
    }

    /**
     * Picks the scale at which the box fills 60% of the view on its tighter axis, never below 1.
     * For example, view 1000x1600 and box 300x400 at scale 1 give scaleX 2.0, scaleY 2.4 and
     * newScale 2.0; the relative change 0.5 exceeds 0.1, so it zooms to 2.0 with duration 300.
     * Smaller changes skip the zoom, but the box is still kept in bounds.
     */
    private void zoomToFit(CropHighlight box) {
        Rect rect = box.drawRect;
        float w = rect.width();
        float h = rect.height();
        final float SCALE_THRESHOLD = 0.6f;
        float scaleX = getWidth() / w * SCALE_THRESHOLD;
        float scaleY = getHeight() / h * SCALE_THRESHOLD;
        float scale = Math.min(scaleX, scaleY);
        float newScale = Math.max(1, scale * getScale());
        final double zoomThresholdRatio = 0.1;
        if (Math.abs(newScale - getScale()) / newScale > zoomThresholdRatio) {
            // The crop center is mapped through the unrotated matrix into view coordinates to
            // serve as the zoom focus.
            float[] pt = new float[] {box.cropRect.centerX(), box.cropRect.centerY()};
            Matrix m = getUnrotatedMatrix();
            m.mapPoints(pt);
            zoomTo(newScale, pt[0], pt[1], 300);
        }
        keepInBounds(box);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw highlights here
        for (CropHighlight box : cropBoxes) {
            box.draw(canvas);
        }
    }

    public void addCropBox(CropHighlight box) {
        cropBoxes.add(box);
        invalidate();
    }

    public void removeCropBox(CropHighlight box) {
        cropBoxes.remove(box);
        invalidate();
    }
}
