/*
 * Carries one watermark's settings into VdoOverlays slots.
 */
package com.ralronia.aegis.player.internal;

public class WmInfo {
    int alpha = 0, dimensionDp, intervalMs, color;
    String text;

    public WmInfo(String wmString, int wmColor, double wmAlpha, int wmDimensionDp, int reRandomizationTimeMs)
    {
        text = wmString;
        color = wmColor;
        // Out-of-range alpha leaves 0, fully transparent; 1.0 gives 255.
        if (wmAlpha >= 0 && wmAlpha <= 1.0) {
            alpha = (int)(wmAlpha * 255);
        }
        dimensionDp = wmDimensionDp;
        intervalMs = reRandomizationTimeMs;
    }
}
