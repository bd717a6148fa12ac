/*
 * Draws a single-series bar chart in which each pair holds an x-axis label (String) and a count
 * (Number). On every draw the bars are scaled against the largest count and sit on a baseline rule
 * drawn in the divider color. Labels are thinned out as the number of bars grows. setBars triggers
 * a redraw, while setBarColor only takes effect on the next draw.
 */
package com.tordavo.calltracker.ui;

import kotlin.collections.CollectionsKt;

import kotlin.Pair;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.tordavo.calltracker.AppResources;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class BarChart extends View {

    /**
     * Each pair holds a label String and a Number value; any other types fail with
     * ClassCastException in onDraw.
     */
    private List<Pair> bars;

    private int barColor;

    private final Paint paint;

    private final Paint label;

    private final RectF rect;

    public BarChart(Context ctx) {
        super(ctx);
        this.bars = CollectionsKt.emptyList();
        this.barColor = -15378760;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        this.label = paint;
        this.rect = new RectF();
    }

    public final List<Pair> getBars() {
        return this.bars;
    }

    public final void setBars(List<Pair> list) {
        this.bars = list;
        invalidate();
    }

    public final int getBarColor() {
        return this.barColor;
    }

    public final void setBarColor(int i) {
        this.barColor = i;
    }

    @Override // android.view.View
    public void onDraw(Canvas c) {
        // Nothing is drawn when there are no bars, not even the baseline.
        if (this.bars.isEmpty()) {
            return;
        }
        float d = getResources().getDisplayMetrics().density;
        this.label.setTextSize(9.5f * d);
        float padBottom = d * 16.0f;
        float labelHeight = d * 14.0f;
        Iterator it = this.bars.iterator();
        if (!it.hasNext()) {
            throw new NoSuchElementException();
        }
        int maxValue = ((Number) ((Pair) it.next()).getSecond()).intValue();
        while (it.hasNext()) {
            int next2 = ((Number) ((Pair) it.next()).getSecond()).intValue();
            if (maxValue < next2) {
                maxValue = next2;
            }
        }
        // Clamping to 1 keeps the division in the height formula defined when every value is zero.
        int max = Math.max(1, maxValue);
        float slot = (float) getWidth() / this.bars.size();
        // A bar takes 62% of its slot but never more than 22dp, so a few bars on a wide view stay
        // narrow.
        float barWidth = Math.min(0.62f * slot, 22.0f * d);
        float availH = (getHeight() - padBottom) - labelHeight;
        // X labels go on every bar up to 10 bars, on every second bar up to 16, and on every third
        // beyond that. With 24 bars, labels land on indices 0, 3, 6 and so on.
        int step = this.bars.size() > 16 ? 3 : this.bars.size() > 10 ? 2 : 1;
        Paint paint = this.paint;
        Ui ui = Ui.INSTANCE;
        Context ctx = getContext();
        paint.setColor(ui.color(ctx, AppResources.color.divider));
        c.drawRect(0.0f, getHeight() - padBottom, getWidth(), (getHeight() - padBottom) + d, this.paint);
        int i = 0;
        for (Object obj : this.bars) {
            int i2 = i + 1;
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            Pair it2 = (Pair) obj;
            String str = (String) it2.getFirst();
            int v = ((Number) it2.getSecond()).intValue();
            float cx = (i * slot) + (slot / 2.0f);
            // Zero values get no bar, and any positive value gets at least 3dp so it stays
            // visible. For example, v=1, max=100 and availH=120px give 1.2px, which is raised to
            // 3dp.
            float barH = v == 0 ? 0.0f : Math.max(3.0f * d, (v * availH) / max);
            this.rect.set(cx - (barWidth / 2.0f), (getHeight() - padBottom) - barH, (barWidth / 2.0f) + cx, getHeight() - padBottom);
            this.paint.setColor(this.barColor);
            c.drawRoundRect(this.rect, 4.0f * d, 4.0f * d, this.paint);
            // Value labels sit 3dp above the bar top. With more than 12 bars, only bars equal to
            // the maximum are labelled.
            if (v > 0 && (v == max || this.bars.size() <= 12)) {
                Paint paint2 = this.label;
                Ui ui2 = Ui.INSTANCE;
                Context ctx2 = getContext();
                paint2.setColor(ui2.color(ctx2, AppResources.color.text_primary));
                c.drawText(String.valueOf(v), cx, this.rect.top - (3.0f * d), this.label);
            }
            if (i % step == 0) {
                Paint paint3 = this.label;
                Ui ui3 = Ui.INSTANCE;
                Context ctx3 = getContext();
                paint3.setColor(ui3.color(ctx3, AppResources.color.text_secondary));
                c.drawText(str, cx, getHeight() - (3.0f * d), this.label);
            }
            i = i2;
        }
    }
}
