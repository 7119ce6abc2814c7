/*
 * Draws a round progress button on a translucent dark disc. setProgress and setStatus store their
 * values and invalidate, and onDraw chooses the picture from status. Status 0 draws a fixed orange
 * three-quarter ring. Any other status draws a faint full ring with a green arc for progress over
 * max, plus a green pause sign for status 2 or a white play triangle otherwise.
 */
package com.alnora.hbqhd.newmodule.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class IOSProgressView extends View {
    private float progress;
    private int max = 100;
    /**
     * Starts at 1, so a fresh view shows the play triangle over an empty arc.
     */
    private int status = 1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IOSProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress, int max) {
        this.progress = progress;
        this.max = max;
        invalidate();
    }

    public void setStatus(int status) {
        this.status = status;
        invalidate();
    }

    public int getStatus() {
        return status;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both the ring inset and the stroke width scale with the radius: a 120 by 80 view gives r
        // 40, stroke 6.67 and ring radius 33.3, so the stroke stays inside the disc.
        float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2, sw = r / 6;
        float cx = w / 2, cy = h / 2;
        RectF ring = new RectF(cx - r + sw, cy - r + sw, cx + r - sw, cy + r - sw);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xAA000000);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sw);
        if (status == 0) {
            // loading: an orange open ring
            paint.setColor(0xFFFF9800);
            canvas.drawArc(ring, -90, 270, false, paint);
            return;
        }
        paint.setColor(0x66FFFFFF);
        canvas.drawOval(ring, paint);
        paint.setColor(0xFF4CAF50);
        // The sweep starts at twelve o'clock and is capped at one full turn: progress 25 of max
        // 100 sweeps 90 degrees, and progress above max still draws only a full ring.
        canvas.drawArc(ring, -90, 360 * Math.min(1, progress / max), false, paint);
        paint.setStyle(Paint.Style.FILL);
        float s = r / 2.5f;
        if (status == 2) {
            paint.setColor(0xFF4CAF50);
            canvas.drawRect(cx - s, cy - s, cx - s / 3, cy + s, paint);
            canvas.drawRect(cx + s / 3, cy - s, cx + s, cy + s, paint);
        } else {
            paint.setColor(0xFFFFFFFF);
            Path p = new Path();
            p.moveTo(cx - s / 2, cy - s);
            p.lineTo(cx + s, cy);
            p.lineTo(cx - s / 2, cy + s);
            p.close();
            canvas.drawPath(p, paint);
        }
    }
}
