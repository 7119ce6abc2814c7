/*
 * Darkens a view from the top down. setProgress stores progress and max and redraws, and onDraw
 * covers the unfinished share of the height with a translucent black rectangle.
 */
package com.alnora.hbqhd.newmodule.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MaskView extends View {
    public float progress;
    private int max = 100;
    private final Paint paint = new Paint();

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x99000000);
    }

    public void setProgress(float progress, int max, boolean animate) {
        this.progress = progress;
        this.max = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ratio is clamped to 0..1, so progress 30 of 100 leaves the top 70 percent of the
        // height covered.
        float left = 1 - Math.max(0, Math.min(1, progress / max));
        canvas.drawRect(0, 0, getWidth(), getHeight() * left, paint);
    }
}
