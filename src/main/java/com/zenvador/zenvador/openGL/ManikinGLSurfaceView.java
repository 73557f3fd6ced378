package com.zenvador.zenvador.openGL;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.List;

public class ManikinGLSurfaceView extends GLSurfaceView {
    /**
     * Degrees per pixel: 180 / 640 = 0.28125, so a 640-pixel drag turns the model 180 degrees.
     */
    private final float TOUCH_SCALE_FACTOR = 180.0f / 640;
    /**
     * 0.8 / 32 = 0.025. Pan moves 0.025 / 14, about 0.0018 units per pixel; a zoom step changes
     * scale by roughly 2.5%.
     */
    private final float PAN_SCALE_FACTOR = 0.8f / 32;

    private ManikinGLRenderer mRenderer;

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;

    // Remember some things for zooming
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    private float newDist = 1f;

    private float mPreviousX;
    private float mPreviousY;

    public ManikinGLSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public ManikinGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Create an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);

        mRenderer = new ManikinGLRenderer();

        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer(mRenderer);

        // Render the view only when there is a change in the drawing data
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * This is the live list the render thread snapshots each frame. With RENDERMODE_WHEN_DIRTY,
     * call requestRender after changing it.
     */
    public List<GLRenderable> getRendererList() {
        return mRenderer.drawableList;
    }

    public ManikinGLRenderer getRenderer() {
        return mRenderer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        //MotionEvent reports input details from the touch screen
        //and other input controls. In this case, you are only
        //interested in events where the touch position changed.

        float x = e.getX();
        float y = e.getY();

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start.set(e.getX(), e.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;
            // Lifting either finger ends the gesture. The finger still down does nothing until a
            // new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Fingers closer than 10 pixels do not start a zoom. oldDist takes newDist at the
                // end of every event, so newDist gets this spacing too and the first move compares
                // with it; later zoom ratios compare consecutive move events.
                oldDist = spacing(e);
                newDist = oldDist;
                if (oldDist > 10f) {
                    midPoint(mid, e);
                    mode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = x - mPreviousX;
                float dy = y - mPreviousY;


                if (mode == DRAG) {
                    // Vertical drag turns theta (about X). Horizontal drag turns phi (about Y).
                    mRenderer.setAngle(
                            mRenderer.getAngleTheta() +
                                    (dy * TOUCH_SCALE_FACTOR),
                            mRenderer.getAnglePhi() +
                                    (dx * TOUCH_SCALE_FACTOR));
                    requestRender();
                } else if (mode == ZOOM) {
                    newDist = spacing(e);
                    if (newDist > 10f) {
                        // 1 is the initial value of newDist; an oldDist of 1 is taken as no
                        // earlier spacing, and that move is treated as no change.
                        if (oldDist == 1f) {
                            oldDist = newDist;
                        }
                        // finger distance nearly unchanged: two-finger pan, otherwise zoom
                        if (!(newDist / oldDist < 0.99f) && !(newDist / oldDist > 1.01f)) {
                            // Y is subtracted because screen y grows downward while GL y grows
                            // upward.
                            mRenderer.setPan(
                                    mRenderer.getPanX() +
                                            (dx * (PAN_SCALE_FACTOR) / 14.0f),
                                    mRenderer.getPanY() -
                                            (dy * (PAN_SCALE_FACTOR) / 14.0f));

                            requestRender();
                        } else {
                            // Shrinking spacing gives a negative step. Ratio 0.95 gives -0.95 *
                            // 0.025, about -0.024; ratio 1.05 gives about +0.026. Each event
                            // changes scale by roughly the same amount whatever the finger speed.
                            float realScale = ((newDist / oldDist) < 1.0f) ? -1 * (newDist / oldDist) :
                                    (newDist / oldDist);
                            float realScaleDelta = realScale * PAN_SCALE_FACTOR;

                            float scale = mRenderer.getScale() + mRenderer.getScale() * realScaleDelta;

                            // Out-of-range results are dropped, not clamped, so scale stays within
                            // [1, 4).
                            if ((scale < 4.0f) && (scale >= 1.0f)) {
                                mRenderer.setScale(scale);
                                requestRender();
                            }

                        }

                    }
                }
                break;

        }

        // These are updated on every event, including ACTION_DOWN, so the first move measures from
        // the touch point.
        mPreviousX = x;
        mPreviousY = y;
        oldDist = newDist;

        // Consuming every event keeps the move events coming to this view.
        return true;
    }

    /**
     * Needs at least two pointers. It is only called on a second finger down or while in ZOOM
     * mode.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public float[] unProjectPoint(PointF touch) {
        int viewport[] = {0, 0, getWidth(), getHeight()};
        return mRenderer.unProjectPoint(touch, viewport);
    }

}
