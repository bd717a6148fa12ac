/*
 * Draws a grouped bar chart with a value axis, where each slot pairs an x label with a list of
 * Numbers, one per series, and colors gives the fill for each series index. onDraw first finds the
 * largest value across all slots. It then picks a rounded step with niceStep and draws labelled
 * horizontal grid lines. Finally it draws each slot's bars side by side, centered in the slot.
 * Only setSlots triggers a redraw; colors and unit take effect on the next draw.
 */
package com.tordavo.calltracker.ui;

import kotlin.collections.CollectionsKt;

import kotlin.Pair;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.tordavo.calltracker.AppResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class GraphChart extends View {

    private List<? extends Pair> slots;

    private List<Integer> colors;

    private String unit;

    private final Paint bar;

    private final Paint grid;

    private final Paint axis;

    private final Paint yLabelPaint;

    private final Paint xLabelPaint;

    private final RectF rect;

    private final Path path;

    public GraphChart(Context ctx) {
        super(ctx);
        this.slots = CollectionsKt.emptyList();
        this.colors = CollectionsKt.emptyList();
        this.unit = "";
        this.bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        this.grid = paint;
        this.axis = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setTextAlign(Paint.Align.RIGHT);
        this.yLabelPaint = paint2;
        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint3.setTextAlign(Paint.Align.CENTER);
        this.xLabelPaint = paint3;
        this.rect = new RectF();
        this.path = new Path();
    }

    public final List<Pair> getSlots() {
        return (List<Pair>) this.slots;
    }

    public final void setSlots(List<? extends Pair> list) {
        this.slots = list;
        invalidate();
    }

    public final List<Integer> getColors() {
        return this.colors;
    }

    public final void setColors(List<Integer> list) {
        this.colors = list;
    }

    public final String getUnit() {
        return this.unit;
    }

    public final void setUnit(String str) {
        this.unit = str;
    }

    /**
     * Chooses a grid step near a quarter of the maximum, rounded up to 1, 2, 2.5, 5 or 10 times a
     * power of ten. For example, 37 gives raw 9.25, magnitude 1 and norm 9.25, so the step is 10.
     * 130 gives raw 32.5, magnitude 10 and norm 3.25, so the step is 50.
     */
    private final float niceStep(float maxV) {
        if (maxV <= 4.0f) {
            return 1.0f;
        }
        float raw = maxV / 4.0f;
        float mag = (float) Math.pow(10.0d, Math.floor(Math.log10(raw)));
        float norm = raw / mag;
        return (norm <= 1.0f ? 1.0f : norm <= 2.0f ? 2.0f : norm <= 2.5f ? 2.5f : norm <= 5.0f ? 5.0f : 10.0f) * mag;
    }

    @Override // android.view.View
    public void onDraw(Canvas c) {
        float d = getResources().getDisplayMetrics().density;
        Ui ui = Ui.INSTANCE;
        Context ctx = getContext();
        Typeface typeface = ui.font(ctx, 500);
        this.yLabelPaint.setTypeface(typeface);
        this.xLabelPaint.setTypeface(typeface);
        this.yLabelPaint.setTextSize(10.5f * d);
        this.xLabelPaint.setTextSize(8.0f * d);
        this.yLabelPaint.setColor(ui.color(getContext(), AppResources.color.text_primary));
        this.xLabelPaint.setColor(ui.color(getContext(), AppResources.color.text_primary));
        // Plot margins are 34dp on the left for value labels, 6dp on the right, 10dp at the top,
        // and 22dp at the bottom for slot labels.
        float left = 34.0f * d;
        float edge = 6.0f * d;
        float right = getWidth() - edge;
        float top = 10.0f * d;
        float bottom = getHeight() - 22.0f * d;
        ArrayList<Object> values = new ArrayList<>();
        for (Pair slot : this.slots) {
            CollectionsKt.addAll(values, (List) slot.getSecond());
        }
        Iterator<Object> it = values.iterator();
        Float maxOrNull;
        if (!it.hasNext()) {
            maxOrNull = null;
        } else {
            float m = ((Number) it.next()).floatValue();
            while (it.hasNext()) {
                m = Math.max(m, ((Number) it.next()).floatValue());
            }
            maxOrNull = m;
        }
        // With no values at all the maximum falls back to 0 and is then raised to 1, so an empty
        // chart still gets one interval of step 1.
        float maxV = maxOrNull != null ? maxOrNull : 0.0f;
        float step = niceStep(Math.max(maxV, 1.0f));
        // This is the whole number of intervals that covers the maximum. For example, max 37 with
        // step 10 gives 4 intervals, so the top line is worth 40 and bars scale against 40 rather
        // than 37.
        int lines = (int) Math.ceil(Math.max(maxV, 1.0f) / step);
        if (lines < 1) {
            lines = 1;
        }
        float linesF = lines;
        float topValue = linesF * step;
        this.grid.setColor(ui.color(getContext(), AppResources.color.grid));
        this.grid.setStrokeWidth(d * 1.0f);
        // Horizontal grid lines with their value labels; the unit is shown above zero only.
        for (int i = 0; i <= lines; i++) {
            float fi = i;
            float y = bottom - (bottom - top) * fi / linesF;
            this.path.reset();
            this.path.moveTo(left, y);
            this.path.lineTo(right, y);
            c.drawPath(this.path, this.grid);
            float value = fi * step;
            // Whole values print without decimals, and others print with one decimal in the
            // default locale's format.
            String text = value % 1.0f == 0.0f ? String.valueOf((int) value)
                    : String.format("%.1f", value);
            // The 0.35 text-size offset roughly centers the right-aligned label on its line, 8dp
            // left of the plot.
            c.drawText(text + (i > 0 && this.unit.length() > 0 ? this.unit : ""), left - 8.0f * d,
                    this.yLabelPaint.getTextSize() * 0.35f + y, this.yLabelPaint);
        }
        // Grid lines and value labels are drawn even when there are no slots.
        if (this.slots.isEmpty()) {
            return;
        }
        float slotWidth = (right - left) / this.slots.size();
        int size = this.colors.size();
        int labelStep = 1;
        // The series count comes from the number of colors, with a minimum of 1. Bars are capped
        // at 13dp, and a group fills at most 80% of its slot.
        float series = size < 1 ? 1 : size;
        float barWidth = Math.min(13.0f * d, 0.8f * slotWidth / series);
        // Slot labels go on every slot up to 10 slots, on every second up to 20, and on every
        // fifth beyond that.
        if (this.slots.size() > 20) {
            labelStep = 5;
        } else if (this.slots.size() > 10) {
            labelStep = 2;
        }
        int i = 0;
        for (Pair slot : this.slots) {
            int next = i + 1;
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String label = (String) slot.getFirst();
            List slotValues = (List) slot.getSecond();
            float slotLeft = i * slotWidth + left;
            float cx = slotWidth / 2.0f + slotLeft;
            // The bar group is centered on the slot, and bar j spans from groupLeft + j·barWidth
            // to groupLeft + (j+1)·barWidth.
            float groupLeft = cx - barWidth * series / 2.0f;
            int j = 0;
            for (Object o : slotValues) {
                int nextJ = j + 1;
                if (j < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                float v = ((Number) o).floatValue();
                // Zero and negative values draw nothing, while positive ones get at least 2dp of
                // height.
                if (!(v <= 0.0f)) {
                    this.rect.set(j * barWidth + groupLeft, bottom - Math.max((bottom - top) * v / topValue, 2.0f * d),
                            nextJ * barWidth + groupLeft, bottom);
                    // Series indices beyond the colors list are drawn in gray.
                    this.bar.setColor(j >= 0 && j <= CollectionsKt.getLastIndex(this.colors)
                            ? this.colors.get(j) : Color.GRAY);
                    c.drawRect(this.rect, this.bar);
                }
                j = nextJ;
            }
            if (i % labelStep == 0) {
                // With exactly four slots, the label starts 2dp from the slot's left edge instead
                // of being centered.
                if (this.slots.size() == 4) {
                    cx = this.xLabelPaint.measureText(label) / 2.0f + (2.0f * d + slotLeft);
                }
                c.drawText(label, cx, getHeight() - edge, this.xLabelPaint);
            }
            i = next;
        }
    }
}
