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

    /**
     * The emulator's negative codes for the game keys; 42 is the character code of '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

    final MIDlet midlet;
    private final DisplayAccess display;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the game in a new emulator, with record stores in memory. */
    static Phone start() {
        // The same 240 by 320 size as GameUtil's screen.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "com.MainMidlet"});
        return started();
    }

    /** Stops this game's loop and starts the game again in the same emulator and record stores. */
    Phone restart() {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    private static Phone started() {
        long end = System.currentTimeMillis() + 20000;
        MIDlet m;
        // Another MIDlet, such as the launcher, may be current first, and the display comes later.
        while ((m = MIDletBridge.getCurrentMIDlet()) == null || !m.getClass().getName().equals("com.MainMidlet")
                || MIDletBridge.getMIDletAccess(m).getDisplayAccess() == null) {
            sleep(end);
        }
        Phone phone = new Phone(m);
        end = System.currentTimeMillis() + 10000;
        // Screen 0 shows that the game's loop has run.
        while (phone.state() != 0) {
            if (System.currentTimeMillis() > end) {
                // now and then MicroEmulator finds no picture for the game's thread, which the MIDlet starts
                // before startApp makes it the current MIDlet, and the thread ends: start the game once more
                ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
                return started();
            }
            // Long.MAX_VALUE keeps sleep from throwing; the 10-second limit above ends the wait
            // instead.
            sleep(Long.MAX_VALUE);
        }
        phone.set("com.RacerCanvas", "frameInterval", 5L);
        return phone;
    }

    /** Ends the game loop and waits until the game has left the emulator. */
    void stop() {
        set("com.RacerCanvas", "running", false);
        waitFor("the end of the game", () -> get("com.MainMidlet", "instance") == null);
        waitFor("the emulator's launcher", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != midlet);
    }

    private static void sleep(long end) {
        // Throws once the deadline has passed; otherwise waits 5 ms.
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
            // The MIDlet's own class loader is needed: this test's loader would give other copies
            // of the classes, with statics of their own.
            return declared(Class.forName(className, true, midlet.getClass().getClassLoader()), name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of one of the game's classes. */
    Object get(String className, String name) {
        try {
            // A null target, so only static fields.
            return field(className, name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of an object of the game, declared in its class or a superclass. */
    private static Field declared(Class<?> c, String name) throws NoSuchFieldException {
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // Walks up the superclasses and throws the last NoSuchFieldException once none is
                // left.
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Reads a field of an object of the game, like put.
     */
    static Object of(Object object, String name) {
        try {
            return declared(object.getClass(), name).get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of an object of the game. */
    static void put(Object object, String name, Object value) {
        try {
            declared(object.getClass(), name).set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of an object of the game, or a static one when the target is a class name. */
    Object call(Object target, String name, Object... args) {
        try {
            // A String target always means a class name, so methods of String objects cannot be
            // called.
            Class<?> c = target instanceof String
                    ? Class.forName((String) target, true, midlet.getClass().getClassLoader()) : target.getClass();
            for (; c != null; c = c.getSuperclass()) {
                for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                    // Matches by name and count of arguments only, so the first such method found
                    // is called.
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    }
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates an object of one of the game's classes. */
    Object make(String className, Object... args) {
        try {
            Class<?> c = Class.forName(className, true, midlet.getClass().getClassLoader());
            for (java.lang.reflect.Constructor<?> k : c.getDeclaredConstructors()) {
                // The first constructor with that count of arguments wins.
                if (k.getParameterCount() == args.length) {
                    k.setAccessible(true);
                    return k.newInstance(args);
                }
            }
            throw new AssertionError("no constructor of " + className);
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
        // Counts from the step now, so n steps must pass after the call.
        int start = tick();
        waitFor(n + " steps", () -> tick() - start >= n);
    }

    /** Holds a key for one step of the game. */
    void press(int key) {
        display.keyPressed(key);
        // Down across two steps, so at least one whole step sees it; one more after release, so
        // the next press is seen apart.
        ticks(2);
        display.keyReleased(key);
        ticks(1);
    }

    /** Presses a key and does not wait for the game. */
    void down(int key) {
        // Stays down until a keyReleased for it.
        display.keyPressed(key);
    }

    void hold(int key, int steps) {
        // Key 0 only lets the steps pass.
        if (key != 0) {
            display.keyPressed(key);
        }
        ticks(steps);
        if (key != 0) {
            display.keyReleased(key);
        }
    }

    /** From the splash, with music off, to the main menu. */
    Phone toMenu() {
        waitFor("the music prompt", () -> state() == 1);
        pressUntil(RIGHT_SOFT, 2);
        pressUntil(FIRE, 10);
        return menuShown();
    }

    /** Waits for the end of a menu's opening animation, as keys count only after it. */
    Phone menuShown() {
        return menuShown(26);
    }

    Phone menuShown(int action) {
        waitFor("the menu", () -> (Integer) call(get("com.RacerCanvas", "mainSprite"), "getAction") == action);
        return this;
    }

    /** From the main menu or the car menu, with the first car, to the first race. */
    Phone toRace() {
        // The screen reached decides whether a page must first be left with the right soft key.
        if (state() == 10 && pressUntil(FIRE, 16, 11) == 16) {
            pressUntil(RIGHT_SOFT, 11);
        }
        if (state() == 11 && pressUntil(FIRE, 17, 12) == 17) {
            pressUntil(RIGHT_SOFT, 13);
        }
        pressUntil(FIRE, 13);
        pressUntil(FIRE, 14);
        pressUntil(FIRE, 100);
        // Screen 100 comes first; the race itself is screen 20.
        waitFor("the race", () -> state() == 20);
        return this;
    }

    Object race() {
        return get("com.RacerCanvas", "gameSession");
    }

    Object player() {
        return of(race(), "playerCar");
    }

    int playerInt(String name) {
        return (Integer) of(player(), name);
    }

    int subState() {
        return (Integer) get("com.RacerCanvas", "subState");
    }

    /** Items the player has used while driving. */
    int itemsUsed;

    /** Whether the driver uses nitro: at nitro speed a car may pass over an item box. */
    boolean nitro = true;

    /**
     * Drives the player's car until the condition holds: steers toward the middle of the track
     * ahead and uses nitro and items; passes the tutorial, the tips, the trial's prompts and the finish.
     */
    void drive(java.util.function.BooleanSupplier until) {
        // A whole race may take up to 2 minutes.
        long end = System.currentTimeMillis() + 120000;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the race did not get there (screen " + state() + ")");
            }
            int sub = subState();
            if (state() == 52) {
                press(RIGHT_SOFT);
            } else if (state() != 20 || sub == 1 || sub == 3 || sub == 4) {
                press(FIRE);
            } else {
                Object car = player();
                Object ahead = call(call(call(of(car, "node"), "getParent"), "getParent"), "getMid");
                Object position = of(car, "position");
                long dx = (Long) of(ahead, "x") - (Long) of(position, "x");
                long dz = (Long) of(ahead, "z") - (Long) of(position, "z");
                int turn = (int) Math.round(Math.toDegrees(Math.atan2(-dx, -dz))) - (Integer) of(car, "trackPos");
                // Brings the difference to -180..179 degrees: 350 becomes -10.
                turn = (turn + 540) % 360 - 180;
                // Nitro only when the gauge holds 4000 and no nitro is running.
                if (nitro && (Integer) of(car, "gauge") >= 4000 && (Integer) of(car, "nitroTimer") == 0) {
                    press(UP);
                } else if ((Integer) of(car, "itemSlot") >= 0) {
                    itemsUsed++;
                    press(FIRE);
                } else {
                    // Turns of 4 degrees or less hold no key, so the car does not weave.
                    hold(turn > 4 ? LEFT : turn < -4 ? RIGHT : 0, 1);
                }
            }
        }
    }

    void driveToFinish() {
        // Screen 30 ends the drive.
        drive(() -> state() == 30);
    }

    /**
     * Holds a key in the race while no prompt is shown and nothing stops the car, and tells whether
     * the check holds for a field of the player's car before and after; the race's own events (a ram,
     * a wall) may cross a try, so it tries up to five times.
     */
    boolean controls(int key, int steps, String field, java.util.function.BiPredicate<Integer, Integer> check) {
        // A try counts only when the race is still on after the hold; one cut off by a prompt is
        // made again.
        for (int tries = 0; tries < 5; ) {
            // Waits until no prompt shows and the car is neither stunned nor struck.
            drive(() -> state() == 20 && subState() == 2 && playerInt("stunTimer") == 0 && playerInt("lightningTimer") == 0);
            int before = playerInt(field);
            hold(key, steps);
            if (state() == 20 && subState() == 2) {
                if (check.test(before, playerInt(field))) {
                    return true;
                }
                tries++;
            }
        }
        return false;
    }

    /** Presses the key until the game reaches one of the screens, and gives that screen. */
    int pressUntil(int key, int... screens) {
        // Checks before each press, so a game already on one of the screens gets no press.
        for (int i = 0; i < 200; i++) {
            for (int screen : screens) {
                if (state() == screen) {
                    return screen;
                }
            }
            press(key);
        }
        throw new AssertionError("screen " + state() + ", not " + java.util.Arrays.toString(screens));
    }
}
