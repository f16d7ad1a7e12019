/*
 * Stand-in for the phone's own com.nokia.mid.ui.FullCanvas (Nokia UI API), which no registry
 * serves: a Canvas that takes the whole screen, nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
