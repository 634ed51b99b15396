/*
 * Builds and starts a worker from the eight values that setParams stores, passing the running
 * MIDlet and this launcher. Other code can set state through setState and wake a thread waiting on
 * this object.
 */
package com;

import java.util.Vector;

public final class SmsLauncher {

    public SmsLauncher() {
        new Vector(5, 1);
        gameWorker = null;
        state = 0;
    }

    public final void setState(int newState) {
        if (newState == 0) {
            // An argument of 0 maps to state 2; any other value maps to 1.
            state = 2;
        } else {
            state = 1;
        }
    }

    public final synchronized void wake() {
        notify();
    }

    public final void launch() {

        gameWorker = new cn.com.sina.sms.b(MainMidlet.instance, this, params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7]);
        gameWorker.start();
        gameWorker = null;
    }
    cn.com.sina.sms.b gameWorker;
    public int state;
    public static int params[] = new int[8];

    // Fills the argument block handed to the SMS sender in launch()
    static void setParams(int provider, int x, int y, int z, int a) {
        params[0] = provider;
        params[1] = 90;
        params[2] = 103140;
        params[3] = 381;
        params[4] = y;
        params[5] = z;
        params[6] = a;
        params[7] = x;
    }
}
