/*
 * Stand-in for Nokia's UI API, which no package registry serves: a small working replacement with
 * only the members this game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    /**
     * Returns the direct drawing side of a MIDP graphics context.
     */
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
