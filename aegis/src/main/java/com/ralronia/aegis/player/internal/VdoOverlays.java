/*
 * Draws up to three watermark strings over the view and moves each one to a random spot inside the
 * padded area at a fixed interval. setWms builds one slot per WmInfo, and updateSlotPaints sets
 * each slot's paint and measures its width and font bottom. The randomizer runnable then places
 * the slots, redraws, and posts itself again every wmIntervalMs. onDraw only paints each filled
 * slot at its stored x and y. The scheduled flag keeps one runnable pending, and cleanUp stops it
 * and empties the slots.
 */
package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

public class VdoOverlays extends View {

    /**
     * One watermark's settings copied from a WmInfo, plus the measured sizes that repositionSlots
     * uses as bounds; x and y stay 0 until the first randomizer run.
     */
    private static class WatermarkSlot {

        private int x = 0, y = 0, dimensionDp, alpha, intervalMs, color;
        /**
         * pixelSize is the text size in px, textBottom is the font's extent below the baseline,
         * and textWidth is the measured width of text.
         */
        private float pixelSize, textBottom, textWidth;
        private TextPaint paint;
        private String text;

        private WatermarkSlot(WmInfo wmInfo) {
            paint = new TextPaint();
            paint.setFlags(TextPaint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.LEFT);
            text = wmInfo.text;
            color = wmInfo.color;
            alpha = wmInfo.alpha;
            dimensionDp = wmInfo.dimensionDp;
            intervalMs = wmInfo.intervalMs;
        }
    }

    /**
     * Fixed length of slots; setWms ignores any WmInfo entries past this count.
     */
    private final int maxWms = 3;

    private int wmColor = Color.RED;
    private float wmDimensionPx = 0;
    private TextPaint wmPaint;
    private String wmString;
    private WatermarkSlot[] slots;

    private float rightInset, bottomInset;
    private int maxX = 0;
    private int maxY = 0;

    private int wmAlpha = 200;

    /**
     * positioned makes updateBounds compute only once until it is cleared, and scheduled records
     * whether a randomizer post is pending.
     */
    private boolean positioned = false;
    private boolean scheduled = false;
    private int wmIntervalMs = 10000;

    public VdoOverlays(Context context) {
        super(context);
        init(null, 0);
    }

    public VdoOverlays(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public VdoOverlays(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The array must exist before updateSlotPaints walks it; all entries are null here, so
        // that call changes nothing yet.
        slots = new WatermarkSlot[maxWms];
        wmString = "";

        wmPaint = new TextPaint();
        wmPaint.setFlags(TextPaint.ANTI_ALIAS_FLAG);
        wmPaint.setTextAlign(Paint.Align.LEFT);

        updateSlotPaints();
    }

    private void updateSlotPaints() {
        for (WatermarkSlot slot : slots) {
            if (slot != null) {
                // Converts dp to px for the current density, e.g. 16 dp at density 2.0 gives 32
                // px.
                slot.pixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, slot.dimensionDp,
                        getResources().getDisplayMetrics());
                log("VdoOverlays", "dim in px = " + slot.pixelSize);
                slot.paint.setTextSize(slot.pixelSize);
                slot.paint.setColor(slot.color);
                slot.paint.setAlpha(slot.alpha);
                slot.textWidth = slot.paint.measureText(slot.text);
                Paint.FontMetrics fm = slot.paint.getFontMetrics();
                // bottom is positive, so subtracting it from the lower bound keeps descenders
                // inside the view.
                slot.textBottom = fm.bottom;
                log("VdoOverlays", String.format("top = %f, bottom = %f, ascent = %f, descent = %f, leading = %f",
                        fm.top, fm.bottom, fm.ascent, fm.descent, fm.leading));
            }
        }
    }

    /**
     * The flag is set only after postDelayed returns, so a failed post leaves a later call free to
     * try again.
     */
    private void scheduleRandomize() {
        if (!scheduled) {
            log("VdoOverlays", "starting randomization");
            try {
                postDelayed(randomizer, wmIntervalMs);
                scheduled = true;
            } catch (Exception  ex) {
                log("VdoOverlays", Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Removing the callback ends the self-reposting loop, and the fresh array leaves onDraw
     * nothing to draw; clearing both flags lets the next setWms recompute bounds and reschedule.
     */
    public void cleanUp() {
        log("VdoOverlays", "overlays cleanUp");
        removeCallbacks(randomizer);
        slots = new WatermarkSlot[maxWms];
        positioned = false;
        scheduled = false;
    }

    public void setWmAlpha(double alpha) {
        if (alpha >= 0.0 && alpha <= 1.0) {
            // 0.5 gives 127, since the cast drops the fraction of 127.5; values outside 0 to 1
            // leave the old alpha.
            wmAlpha = (int) (alpha * 255);
        }
        updateSlotPaints();
        invalidate();
    }

    public void setWmInterval(int timeMs) {
        // The post already pending keeps its old delay, so a new value applies from the next
        // repost.
        wmIntervalMs = timeMs;
    }

    private Runnable randomizer = new Runnable() {
        @Override
        public void run() {
            repositionSlots();
            try {
                // Posting this same runnable again makes a loop that runs until removeCallbacks
                // removes it.
                postDelayed(this, wmIntervalMs);
            } catch (Exception  ex) {
                log("VdoOverlays", Log.getStackTraceString(ex));
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        // Draw the watermark text.
        for (WatermarkSlot slot : slots) {
            if (slot != null) {
                // The y coordinate is the text baseline, not its top.
                canvas.drawText(slot.text, slot.x, slot.y, slot.paint);
            }
        }

    }

    private void updateBounds() {
        if (positioned) {
            return;
        }

        maxX = (int) (getWidth() - getPaddingRight() - rightInset);
        log("padding", "bottom = " + getPaddingBottom());
        maxY = (int) (getHeight() - getPaddingBottom() - bottomInset);
        positioned = true;
    }

    private void repositionSlots() {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        for (WatermarkSlot slot : slots) {
            if (slot != null) {
                int minX = paddingLeft;
                // With width 1000, no padding and textWidth 200, x falls in 1 to 799, so the text
                // ends inside the right edge.
                int maxX = (int) (paddingLeft + contentWidth - slot.textWidth);
                slot.x = randomOffset(minX, maxX);
                // Adding pixelSize keeps the baseline at least one text height below the top
                // padding, so the glyphs above it stay visible.
                int minY = (int) (paddingTop + slot.pixelSize);
                int maxY = (int) (paddingTop + contentHeight - slot.textBottom);
                slot.y = randomOffset(minY, maxY);
            }
        }
        invalidate();
    }

    /**
     * For a distance of at least 2 the result lies strictly between min and max, e.g. (0, 10)
     * gives 1 to 9. A smaller or negative distance, as with text wider than the view, returns min
     * + 1.
     */
    private int randomOffset(int min, int max) {
        int result;
        int distance = max - min;
        if (distance < 2) {
            result = min + 1;
        } else {
            result = min + (int) ((max - min - 1) * Math.random()) + 1;
        }
        return result;
    }

    public void setWms(WmInfo[] wmInfos) {
        log("VdoOverlays", "setting wms");
        if (wmInfos == null) {
            return;
        }

        // Slots past wmInfos.length keep whatever they held before this call.
        for (int i = 0; i < maxWms && i < wmInfos.length; i++) {
            slots[i] = new WatermarkSlot(wmInfos[i]);
        }
        updateSlotPaints();

        // Cleared so that updateBounds recomputes the field bounds for the new slots.
        positioned = false;
        updateBounds();

        // The pending randomizer is removed and the flag cleared, so scheduleRandomize posts a
        // single one again.
        removeCallbacks(randomizer);
        scheduled = false;
        scheduleRandomize();
    }

    public String getWmString() {
        return wmString;
    }

    public void setWmString(String wmString) {
        this.wmString = wmString;
        updateSlotPaints();
    }

    public int getWmColor() {
        return wmColor;
    }

    public void setWmColor(int color) {
        wmColor = color;
        updateSlotPaints();
    }

    public int getWmDimensionDp() {
        // Adding 0.5 rounds to the nearest dp, e.g. 33 px at density 2.0 gives 16.5 + 0.5, which
        // becomes 17.
        return (int) (wmDimensionPx / getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setWmDimensionDp(int dimensionDp) {
        wmDimensionPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimensionDp,
                getResources().getDisplayMetrics());
        log("VdoOverlays", "dim in px = " + wmDimensionPx);
        updateSlotPaints();
        invalidate();
    }

    private static void log(String tag, String txt) {
        VdoUtils.Logd(tag, txt);
    }

}
