/*
 * Stand-in for Nokia's UI API, which no package registry serves: a small working replacement with
 * only the members this game calls. It draws through MIDP 2.0's drawRGB, so alpha is kept.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws 4444 ARGB pixels at (x, y). The manipulation is a sum of the flips above and a
     * counter-clockwise rotation of 0, 90, 180 or 270 degrees; the flips are applied first.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        boolean turned = rotation == 90 || rotation == 270;
        int outWidth = turned ? height : width;
        int outHeight = turned ? width : height;
        int[] out = new int[outWidth * outHeight];
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                int p = pixels[offset + sy * scanlength + sx] & 0xffff;
                int argb = ((p >> 12 & 15) * 17) << 24 | ((p >> 8 & 15) * 17) << 16 | ((p >> 4 & 15) * 17) << 8
                        | (p & 15) * 17;
                if (!transparency) {
                    argb |= 0xff000000;
                }
                int fx = flipH ? width - 1 - sx : sx;
                int fy = flipV ? height - 1 - sy : sy;
                int ox;
                int oy;
                if (rotation == 90) {
                    ox = fy;
                    oy = width - 1 - fx;
                } else if (rotation == 180) {
                    ox = width - 1 - fx;
                    oy = height - 1 - fy;
                } else if (rotation == 270) {
                    ox = height - 1 - fy;
                    oy = fx;
                } else {
                    ox = fx;
                    oy = fy;
                }
                out[oy * outWidth + ox] = argb;
            }
        }
        blit(out, outWidth, outHeight, x, y);
    }

    /**
     * Fills a polygon with an ARGB colour, blending by its alpha. A pixel is filled when its centre
     * lies inside the polygon by the even-odd rule.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        int width = maxX - minX;
        int height = maxY - minY;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] out = new int[width * height];
        for (int row = 0; row < height; row++) {
            // Doubled coordinates keep the pixel centre (2x + 1) on whole numbers.
            int cy = 2 * (minY + row) + 1;
            for (int column = 0; column < width; column++) {
                int cx = 2 * (minX + column) + 1;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    int xi = 2 * xPoints[xOffset + i];
                    int yi = 2 * yPoints[yOffset + i];
                    int xj = 2 * xPoints[xOffset + j];
                    int yj = 2 * yPoints[yOffset + j];
                    if ((yi > cy) != (yj > cy)
                            && (long) cx * (yj - yi) < (long) (xj - xi) * (cy - yi) + (long) xi * (yj - yi) == (yj > yi)) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    out[row * width + column] = argbColor;
                }
            }
        }
        blit(out, width, height, minX, minY);
    }

    // The host's drawRGB writes past the screen's edge, so the pixels are cut to the clip first.
    private void blit(int[] argb, int width, int height, int x, int y) {
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        if (right > left && bottom > top) {
            graphics.drawRGB(argb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, true);
        }
    }
}
