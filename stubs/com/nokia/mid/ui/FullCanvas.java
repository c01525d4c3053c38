/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.FullCanvas), which no registry serves.
 * Only what the game uses: a Canvas that covers the whole screen, on the MIDP 2.0 call
 * that does the same on any device.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub defines none of its soft key constants.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
