/*
 * Stand-in for Nokia's UI API, which no package registry serves: a small working replacement with
 * only the members this game calls. A FullCanvas is a Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
