/*
 * Drives races by emulated keypad and checks what a race does: six cars, steering, braking and
 * nitro, every car lapping, the host's pauseApp and startApp, the pause menu and its screens, and
 * the screen that follows the first finished race. Each test starts its own phone, and stop() ends
 * it afterwards.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import javax.microedition.lcdui.Image;

/** The race, its pause and the trial that follows the first race. */
public class RaceTest {

    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void raceWithSixCarsRunsToTheFinishWithSteeringBrakeNitroCoinsAndItems() {
        phone = Phone.start().toMenu().toRace();
        Object[] cars = (Object[]) Phone.of(phone.race(), "cars");
        assertEquals(6, cars.length);
        phone.drive(() -> phone.playerInt("speed") > 30000);
        // The lambdas get a value before (a) and after (b) the key; (b - a + 540) % 360 - 180 is
        // the signed turn in -180..179, so wrapping counts: 350 to 10 gives (10 - 350 + 540) % 360
        // - 180 = 20. RIGHT must lower trackPos and LEFT raise it.
        assertTrue(phone.controls(Phone.RIGHT, 3, "trackPos", (a, b) -> (b - a + 540) % 360 - 180 < 0));
        assertTrue(phone.controls(Phone.LEFT, 3, "trackPos", (a, b) -> (b - a + 540) % 360 - 180 > 0));
        assertTrue(phone.controls(Phone.DOWN, 3, "speed", (a, b) -> b < a));
        // Waits for at least 2000 of gauge and no running nitro, so UP starts a fresh boost that
        // lifts maxSpeed by half, for example 40000 to 60000.
        phone.drive(() -> phone.playerInt("gauge") >= 2000 && phone.playerInt("nitroTimer") == 0);
        assertTrue(phone.controls(Phone.UP, 1, "maxSpeed", (a, b) -> b == a * 3 / 2 && phone.playerInt("nitroTimer") > 0));
        phone.nitro = false;

        phone.drive(() -> phone.subState() == 4);
        assertTrue((Boolean) Phone.of(phone.player(), "finished"));
        // Every car, not just the player, must have passed at least one lap.
        for (Object car : cars) {
            assertTrue((Integer) Phone.of(car, "lapIndex") > 0);
        }
        assertTrue(phone.itemsUsed > 0);
        phone.driveToFinish();
    }

    @Test
    public void pauseFreezesTheRaceAndThePauseMenuResumesBuysAndQuits() throws Exception {
        phone = Phone.start().toMenu().toRace();
        phone.drive(() -> phone.subState() == 3);
        // The sleep lets the game react to the host's pause before the HUD is drawn by hand into
        // an off-screen 240 by 320 image.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        Thread.sleep(100);
        Image screen = Image.createImage(240, 320);
        phone.call(phone.race(), "drawHud", screen.getGraphics());
        int[] frame = new int[240];
        // The row 4 pixels above tipTextY must be yellow across all 240 pixels, with alpha masked
        // off.
        screen.getRGB(frame, 0, 240, 0, (Integer) phone.get("com.RacerCanvas", "tipTextY") - 4, 240, 1);
        for (int pixel : frame) {
            assertEquals("the tip's frame", 0xFFFF00, pixel & 0xFFFFFF);
        }
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        phone.press(Phone.RIGHT_SOFT);
        phone.drive(() -> phone.subState() == 2 && (Integer) phone.get("com.RacerCanvas", "stepCounter") > 80);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue((Boolean) phone.get("com.RacerCanvas", "overlayActive"));
        // raceTime must stay still through 500 ms in the overlay, then grow after resuming, by
        // less than 400, so the paused time is not added.
        long time = (Long) Phone.of(phone.race(), "raceTime");
        Thread.sleep(500);
        assertEquals(time, Phone.of(phone.race(), "raceTime"));
        phone.press(Phone.RIGHT_SOFT);
        phone.ticks(3);
        long resumed = (Long) Phone.of(phone.race(), "raceTime");
        assertTrue(resumed > time && resumed < time + 400);

        // Visits pause screens 53 and 54, resumes to 20, pauses again and quits to main menu state
        // 10.
        phone.pressUntil(Phone.LEFT_SOFT, 21);
        phone.menuShown(10);
        phone.press(Phone.DOWN);
        phone.pressUntil(Phone.FIRE, 53);
        phone.pressUntil(Phone.RIGHT_SOFT, 21);
        phone.menuShown(10);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.pressUntil(Phone.FIRE, 54);
        phone.pressUntil(Phone.RIGHT_SOFT, 21);
        phone.menuShown(10);
        phone.pressUntil(Phone.FIRE, 20);
        phone.pressUntil(Phone.LEFT_SOFT, 21);
        phone.menuShown(10);
        phone.press(Phone.UP);
        phone.pressUntil(Phone.FIRE, 10);
    }

    @Test
    public void afterTheFirstRaceTheTrialAsksForActivationBeforeTheNext() {
        phone = Phone.start().toMenu().toRace();
        phone.driveToFinish();
        // State 14 may come up before screen 52, so FIRE passes it only when it is shown.
        assertTrue((Boolean) phone.get("com.GameStorage", "gameStarted"));
        phone.pressUntil(Phone.FIRE, 31);
        phone.press(Phone.LEFT_SOFT);
        if (phone.state() == 14) {
            phone.press(Phone.FIRE);
        }
        assertEquals(52, phone.state());
    }
}
