/*
 * Draws a ring chart whose slices are pairs of value and color, with two lines of text in the
 * middle. Slices are laid clockwise from the top in list order, and each sweeps a share of 360
 * degrees proportional to its value. When the values sum to zero, an empty ring in the divider
 * color is drawn instead. setSlices triggers a redraw, while the center text setters only take
 * effect on the next draw.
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

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class DonutChart extends View {

    /**
     * The first element of each pair is the Number value and the second is the color int.
     */
    private List<Pair> slices;

    private String centerTop;

    private String centerBottom;

    private final Paint arc;

    private final Paint big;

    private final Paint small;

    private final RectF oval;

    public DonutChart(Context ctx) {
        super(ctx);
        this.slices = CollectionsKt.emptyList();
        this.centerTop = "";
        this.centerBottom = "";
        Paint a = new Paint(Paint.ANTI_ALIAS_FLAG);
        a.setStyle(Paint.Style.STROKE);
        a.setStrokeCap(Paint.Cap.BUTT);
        this.arc = a;
        Paint b = new Paint(Paint.ANTI_ALIAS_FLAG);
        b.setTextAlign(Paint.Align.CENTER);
        b.setFakeBoldText(true);
        this.big = b;
        Paint s = new Paint(Paint.ANTI_ALIAS_FLAG);
        s.setTextAlign(Paint.Align.CENTER);
        this.small = s;
        this.oval = new RectF();
    }

    public final List<Pair> getSlices() {
        return this.slices;
    }

    public final void setSlices(List<Pair> list) {
        this.slices = list;
        invalidate();
    }

    public final String getCenterTop() {
        return this.centerTop;
    }

    public final void setCenterTop(String str) {
        this.centerTop = str;
    }

    public final String getCenterBottom() {
        return this.centerBottom;
    }

    public final void setCenterBottom(String str) {
        this.centerBottom = str;
    }

    @Override // android.view.View
    public void onDraw(Canvas c) {
        float d = getResources().getDisplayMetrics().density;
        float size = Math.min(getWidth(), getHeight());
        // Ring thickness scales with the view at 16% of its smaller side.
        this.arc.setStrokeWidth(0.16f * size);
        // The oval is inset by half the stroke width so the stroke's outer edge stays inside the
        // square. For example, a 200px square with a 32px stroke gives an oval spanning 16 to 184.
        float inset = this.arc.getStrokeWidth() / 2.0f;
        float dx = ((getWidth() - size) / 2.0f) + inset;
        float dy = ((getHeight() - size) / 2.0f) + inset;
        this.oval.set(dx, dy, (dx + size) - this.arc.getStrokeWidth(), (dy + size) - this.arc.getStrokeWidth());
        // -90 degrees is the top of the circle, and arcs advance clockwise from there.
        float start = -90.0f;
        Iterator it = this.slices.iterator();
        int total = 0;
        while (it.hasNext()) {
            total += ((Number) ((Pair) it.next()).getFirst()).intValue();
        }
        if (total == 0) {
            Paint paint = this.arc;
            Ui ui = Ui.INSTANCE;
            Context ctx = getContext();
            paint.setColor(ui.color(ctx, AppResources.color.divider));
            c.drawArc(this.oval, 0.0f, 360.0f, false, this.arc);
        } else {
            for (Pair pair : this.slices) {
                int v = ((Number) pair.getFirst()).intValue();
                int color = ((Number) pair.getSecond()).intValue();
                if (v != 0) {
                    // For example, values 3 and 1 give a total of 4 and sweeps of 270 and 90
                    // degrees.
                    float sweep = (360.0f * v) / total;
                    this.arc.setColor(color);
                    RectF rectF = this.oval;
                    List<Pair> all = this.slices;
                    // Gaps between arcs only when more than one slice is visible.
                    int nonZero;
                    // Counts the slices with a positive value; this count is recomputed for every
                    // slice drawn.
                    if ((all instanceof Collection) && all.isEmpty()) {
                        nonZero = 0;
                    } else {
                        int count = 0;
                        for (Pair element : all) {
                            if (((Number) element.getFirst()).intValue() > 0 && (count = count + 1) < 0) {
                                CollectionsKt.throwCountOverflow();
                                throw null;
                            }
                        }
                        nonZero = count;
                    }
                    // With more than one positive slice, each arc is shortened by 1.5 degrees to
                    // leave a gap before the next one. Start still advances by the full sweep, so
                    // the slices stay aligned.
                    c.drawArc(rectF, start, sweep - (nonZero > 1 ? 1.5f : 0.0f), false, this.arc);
                    start += sweep;
                }
            }
        }
        Paint paint2 = this.big;
        Ui ui2 = Ui.INSTANCE;
        Context ctx2 = getContext();
        paint2.setColor(ui2.color(ctx2, AppResources.color.text_primary));
        this.big.setTextSize(0.2f * size);
        Paint paint3 = this.small;
        Ui ui3 = Ui.INSTANCE;
        Context ctx3 = getContext();
        paint3.setColor(ui3.color(ctx3, AppResources.color.text_secondary));
        this.small.setTextSize(11.0f * d);
        String str = this.centerTop;
        float width = getWidth() / 2.0f;
        float height = getHeight() / 2.0f;
        Paint paint4 = this.big;
        // Shifting the baseline down by a quarter of the text size roughly centers the large text
        // vertically on the view's middle.
        c.drawText(str, width, (0.25f * paint4.getTextSize()) + height, paint4);
        String str2 = this.centerBottom;
        float width2 = getWidth() / 2.0f;
        float height2 = getHeight() / 2.0f;
        Paint paint5 = this.big;
        // The lower line is drawn with the small paint, 14dp below the upper line's baseline.
        c.drawText(str2, width2, (14.0f * d) + (0.25f * paint5.getTextSize()) + height2, this.small);
    }
}
