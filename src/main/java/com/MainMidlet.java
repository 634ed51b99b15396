/*
 * Creates the game canvas once, shows it and runs it on its own thread, then forwards pause and
 * start events to the canvas.
 */
package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public static MainMidlet instance;
    public static RacerCanvas canvas = null;

    public MainMidlet() {
        instance = this;

        // The static check stops a second canvas and thread from being started if another instance
        // is constructed.
        if (canvas == null) {
            canvas = new RacerCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            // 创建主线程
            // 启动主线程
            new Thread(canvas).start();
        }
    }

    public void destroyApp(boolean arg0) {
    }

    public void pauseApp() {
        canvas.hideNotify();
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startApp() {
        canvas.showNotify();
    }
}
