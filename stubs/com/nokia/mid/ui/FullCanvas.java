/*
 * Stand-in for com.nokia.mid.ui.FullCanvas from Nokia's UI API, which belongs to the phone and
 * which no registry serves. It is a plain Canvas that puts itself in full-screen mode, and
 * nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Gives the game a Canvas that turns on full-screen mode and nothing else; unlike Nokia's class,
 * it declares none of its soft-key or arrow key constants.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
