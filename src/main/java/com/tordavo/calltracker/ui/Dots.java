/*
 * Draws a horizontal row of count dots centered in the view. The dot at the selected index is
 * drawn in the primary text color and the rest in the grid color.
 */
package com.tordavo.calltracker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.tordavo.calltracker.AppResources;

public final class Dots extends View {

    private int count;

    private int selected;

    private final Paint paint;

    public Dots(Context ctx) {
        super(ctx);
        this.count = 2;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public final int getCount() {
        return this.count;
    }

    public final void setCount(int i) {
        this.count = i;
    }

    public final int getSelected() {
        return this.selected;
    }

    /**
     * Redraws right away. setCount does not, so a new count shows only on the next draw.
     */
    public final void setSelected(int i) {
        this.selected = i;
        invalidate();
    }

    @Override // android.view.View
    public void onDraw(Canvas c) {
        float d = getResources().getDisplayMetrics().density;
        float gap = d * 10.0f;
        float r = d * 3.2f;
        // This is the span from the first to the last dot center. For example, count 3 with 10dp
        // gaps spans 20dp, so the centers sit at middle −10dp, middle, and middle +10dp.
        float w = gap * (this.count - 1);
        float left = (getWidth() / 2.0f) - (w / 2.0f);
        for (int i = 0; i < this.count; i++) {
            Paint paint = this.paint;
            // A selected index outside 0..count-1 leaves every dot unhighlighted.
            if (i == this.selected) {
                Ui ui = Ui.INSTANCE;
                Context ctx = getContext();
                paint.setColor(ui.color(ctx, AppResources.color.text_primary));
            } else {
                Ui ui2 = Ui.INSTANCE;
                Context ctx2 = getContext();
                paint.setColor(ui2.color(ctx2, AppResources.color.grid));
            }
            c.drawCircle(left + (i * gap), getHeight() / 2.0f, r, this.paint);
        }
    }
}
