package com.zenvador.camera.camera2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dotted line through the middle of the view, along its longer side: vertical in a tall view,
 * horizontal in a wide one. It is drawn with the public color, which the camera screen sets from
 * the sensor thread's verticality check (green upright, red tilted). A plain field cannot ask for
 * a redraw, so while attached the view checks every 100 ms and redraws when color differs from
 * the one last drawn.
 */
public class DottedLine extends View {

    public int color = Color.WHITE;

    private int drawnColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable colorCheck = new Runnable() {
        @Override
        public void run() {
            if (color != drawnColor) {
                invalidate();
            }
            postDelayed(this, 100);
        }
    };

    public DottedLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Dots 2 dp thick, 4 dp long, 4 dp apart.
        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setPathEffect(new DashPathEffect(new float[]{4 * density, 4 * density}, 0));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(colorCheck);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(colorCheck);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawnColor = color;
        paint.setColor(drawnColor);
        float w = getWidth();
        float h = getHeight();
        if (h >= w) {
            canvas.drawLine(w / 2, 0, w / 2, h, paint);
        } else {
            canvas.drawLine(0, h / 2, w, h / 2, paint);
        }
    }
}
