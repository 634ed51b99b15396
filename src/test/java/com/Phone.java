package com;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode in this JVM, as the phone starts it: presses
 * keys through the display and reads the game's state through the MIDlet's class loader.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

    final MIDlet midlet;
    private final DisplayAccess display;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the game in a new emulator, with record stores in memory. */
    static Phone start() {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "com.MainMidlet"});
        return started();
    }

    /** Stops this game's loop and starts the game again in the same emulator and record stores. */
    Phone restart() {
        set("com.RacerCanvas", "running", false);
        waitFor("the old game to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    private static Phone started() {
        long end = System.currentTimeMillis() + 20000;
        MIDlet m;
        while ((m = MIDletBridge.getCurrentMIDlet()) == null || !m.getClass().getName().equals("com.MainMidlet")
                || MIDletBridge.getMIDletAccess(m).getDisplayAccess() == null) {
            sleep(end);
        }
        Phone phone = new Phone(m);
        phone.waitFor("the splash", () -> phone.state() == 0);
        phone.set("com.RacerCanvas", "frameInterval", 1L);
        return phone;
    }

    /** Ends the game loop. */
    void stop() {
        set("com.RacerCanvas", "running", false);
    }

    private static void sleep(long end) {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("the game did not start");
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Field field(String className, String name) {
        try {
            Field f = Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of one of the game's classes. */
    Object get(String className, String name) {
        try {
            return field(className, name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of an object of the game. */
    static Object of(Object object, String name) {
        try {
            Class<?> c = object.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(object);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String className, String name, Object value) {
        try {
            field(className, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    int state() {
        return (Integer) get("com.RacerCanvas", "screenState");
    }

    int storage(String name) {
        return (Integer) get("com.GameStorage", name);
    }

    int tick() {
        return (Integer) get("com.RacerCanvas", "animTick");
    }

    void waitFor(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + state() + ")");
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets n steps of the game pass. */
    void ticks(int n) {
        int start = tick();
        waitFor(n + " steps", () -> tick() - start >= n);
    }

    /** Holds a key for one step of the game. */
    void press(int key) {
        display.keyPressed(key);
        ticks(2);
        display.keyReleased(key);
        ticks(1);
    }

    void hold(int key, int steps) {
        display.keyPressed(key);
        ticks(steps);
        display.keyReleased(key);
    }

    /** Presses the key until the game reaches the screen. */
    void pressUntil(int key, int screen) {
        for (int i = 0; i < 200 && state() != screen; i++) {
            press(key);
        }
        if (state() != screen) {
            throw new AssertionError("screen " + state() + ", not " + screen);
        }
    }
}
