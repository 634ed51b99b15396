/*
 * Checks the start-up path, the main menu and the screens it opens, the sound settings, scrolling
 * help, the debug menu and a pause from the host, each in a new headless game through Phone. The
 * main menu is screen 10, and its cursor runs over seven entries, 0 to 6. Entries 1, 4 and 5 open
 * screens 61, 40 and 43, and entry 6 ends the MIDlet. Tests read static fields by reflection after
 * each key press.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the main menu and the screens it opens. */
public class MenuTest {

    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void startGoesFromSplashThroughMusicPromptAndTitleToMainMenu() {
        phone = Phone.start();
        // Screen 1 is the music prompt; LEFT_SOFT answers it with music on and moves to screen 2.
        phone.waitFor("the music prompt", () -> phone.state() == 1);
        phone.pressUntil(Phone.LEFT_SOFT, 2);
        assertTrue((Boolean) phone.get("util.GameUtil", "musicOn"));
        phone.pressUntil(Phone.FIRE, 10);
        phone.stop();

        // A new game answered with RIGHT_SOFT, as toMenu does, starts with music off.
        phone = Phone.start().toMenu();
        assertFalse((Boolean) phone.get("util.GameUtil", "musicOn"));
    }

    @Test
    public void mainMenuEntriesOpenTheirScreensAndExitEnds() {
        phone = Phone.start().toMenu();
        // UP from entry 0 wraps to the last entry, 6.
        phone.press(Phone.UP);
        assertEquals(6, phone.get("com.RacerCanvas", "menuCursor"));
        // Two DOWN presses wrap through 0 to entry 1, which opens 61.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.pressUntil(Phone.FIRE, 61);
        phone.pressUntil(Phone.RIGHT_SOFT, 10);
        // Keys count only after the menu's opening animation, so each return waits for it.
        phone.menuShown();
        // Entries 2 and 3, picked in turn, stay on screen 10.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(10, phone.state());
        phone.press(Phone.DOWN);
        phone.pressUntil(Phone.FIRE, 40);
        phone.pressUntil(Phone.RIGHT_SOFT, 10);
        phone.menuShown();
        phone.press(Phone.DOWN);
        phone.pressUntil(Phone.FIRE, 43);
        phone.pressUntil(Phone.RIGHT_SOFT, 10);
        phone.menuShown();
        // Entry 6 uses down, not press, because press waits for game steps that stop once the
        // MIDlet ends.
        phone.press(Phone.DOWN);
        phone.down(Phone.FIRE);
        phone.waitFor("the exit", () -> phone.get("com.MainMidlet", "instance") == null);
        assertTrue(MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    public void soundSettingsTurnMusicOnAndOffAndSetFiveVolumes() {
        phone = Phone.start().toMenu();
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.pressUntil(Phone.FIRE, 40);
        // LEFT and RIGHT step volumeIndex, while UP turns music on and DOWN turns it off.
        phone.press(Phone.LEFT);
        assertEquals(3, phone.get("com.RacerCanvas", "volumeIndex"));
        phone.press(Phone.UP);
        assertTrue((Boolean) phone.get("util.GameUtil", "musicOn"));
        // Index 2 gives volume 30. Five RIGHT presses from there end at 5 with volume 90, so 5 is
        // the top.
        phone.press(Phone.LEFT);
        assertEquals(30, phone.get("util.GameUtil", "volume"));
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(5, phone.get("com.RacerCanvas", "volumeIndex"));
        assertEquals(90, phone.get("util.GameUtil", "volume"));
        phone.press(Phone.DOWN);
        assertFalse((Boolean) phone.get("util.GameUtil", "musicOn"));
        phone.pressUntil(Phone.LEFT_SOFT, 10);
        phone.menuShown();
    }

    @Test
    public void helpAndAboutScrollToTheLastPage() {
        phone = Phone.start().toMenu();
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        phone.pressUntil(Phone.FIRE, 43);
        // The last offset equals the number of lines that do not fit: the total lines minus the
        // visible ones.
        int last = ((String[]) phone.get("com.RacerCanvas", "pageLines")).length - (Integer) phone.get("com.RacerCanvas", "visibleLines");
        assertTrue(last > 0);
        // Holding DOWN without release keeps the page scrolling while the test waits.
        phone.down(Phone.DOWN);
        phone.waitFor("the last page", () -> (Integer) phone.get("com.RacerCanvas", "scrollOffset") == last);
        // Ten more held steps must not scroll past the last page.
        phone.hold(Phone.DOWN, 10);
        assertEquals(last, phone.get("com.RacerCanvas", "scrollOffset"));
        phone.press(Phone.UP);
        assertTrue((Integer) phone.get("com.RacerCanvas", "scrollOffset") < last);
        phone.pressUntil(Phone.RIGHT_SOFT, 10);
        phone.menuShown();
    }

    @Test
    public void debugMenuTogglesItsOptions() {
        phone = Phone.start().toMenu();
        phone.press(Phone.STAR);
        assertTrue((Boolean) phone.get("com.RacerCanvas", "showDebugMenu"));
        phone.press(Phone.FIRE);
        // Each debug entry toggles or grants one thing: the log, every level of every car, car
        // switching, the frame rate and 50000 credits.
        assertTrue((Boolean) phone.get("com.RacerCanvas", "showLog"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(((boolean[][]) phone.get("com.GameStorage", "levelsOpen"))[2][11]);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.get("com.RacerCanvas", "carSwitchEnabled"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.get("com.RacerCanvas", "showFps"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(50000, phone.storage("credits"));
        phone.press(Phone.STAR);
        assertFalse((Boolean) phone.get("com.RacerCanvas", "showDebugMenu"));
        // DOWN presses inside the debug menu left menuCursor at 0, so this first DOWN gives 1.
        phone.press(Phone.DOWN);
        assertEquals(1, phone.get("com.RacerCanvas", "menuCursor"));
    }

    @Test
    public void hostPauseStopsTheGameUntilResumedAndTheRightSoftKey() throws Exception {
        phone = Phone.start().toMenu();
        // After pauseApp, animTick stays the same over 100 ms of wall time, so the loop has
        // stopped.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        int tick = phone.tick();
        Thread.sleep(100);
        assertEquals(tick, phone.tick());
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        phone.ticks(3);
        // After startApp, an overlay is up and takes DOWN without moving the cursor; RIGHT_SOFT
        // closes it, and the menu takes keys again.
        assertTrue((Boolean) phone.get("com.RacerCanvas", "overlayActive"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get("com.RacerCanvas", "menuCursor"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) phone.get("com.RacerCanvas", "overlayActive"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.get("com.RacerCanvas", "menuCursor"));
    }
}
