/*
 * Drives the game in a headless emulator through Phone to check car select, the story pages, the
 * car menu, and world and level select. Each test starts a fresh game at the main menu. It presses
 * keys until a given screen number comes up, then reads the game's static fields to check cursors
 * and unlocked slots. Screens seen here: 10 main menu, 16 story, 11 car select, 12 car menu, 13
 * world select and 14 level select.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Car select, the story pages, the car menu and the world and level select. */
public class CarTest {

    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * A boolean table in GameStorage, indexed by car and then slot, such as worldsOpen[0][0] for
     * the first car's first world.
     */
    private boolean[][] slots(String name) {
        return (boolean[][]) phone.get("com.GameStorage", name);
    }

    @Test
    public void carSelectCyclesThreeCarsAndLockedOnesAskForActivation() {
        phone = Phone.start().toMenu();
        phone.pressUntil(Phone.FIRE, 16);
        // From the story to car select; LEFT from the first car wraps to stage 2, the last of
        // three.
        phone.pressUntil(Phone.RIGHT_SOFT, 11);
        phone.press(Phone.LEFT);
        assertEquals(2, phone.storage("stage"));
        // On a fresh game, car 2 leads to screen 52 instead of the story, and RIGHT_SOFT backs out
        // of it.
        phone.pressUntil(Phone.FIRE, 52);
        phone.pressUntil(Phone.RIGHT_SOFT, 11);
        // RIGHT from stage 2 wraps around to 0.
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.storage("stage"));
        phone.press(Phone.RIGHT);
        phone.pressUntil(Phone.FIRE, 52);
        phone.pressUntil(Phone.RIGHT_SOFT, 11);
        // Stage 1 also leads to 52; back on stage 0, whose story was already seen, FIRE now
        // reaches 17.
        phone.press(Phone.LEFT);
        phone.pressUntil(Phone.FIRE, 17);
        assertEquals(0, phone.storage("stage"));
    }

    @Test
    public void storyPagesScrollUpToTheirEndAndSkip() {
        phone = Phone.start().toMenu();
        phone.pressUntil(Phone.FIRE, 16);
        int top = (Integer) phone.get("com.RacerCanvas", "popupY");
        // popupY falls over five steps with no key pressed, so the pages scroll on their own.
        phone.ticks(5);
        assertTrue((Integer) phone.get("com.RacerCanvas", "popupY") < top);
        int end = (Integer) phone.get("com.RacerCanvas", "scrollMinY");
        // Sixty steps of FIRE run past the end, yet popupY stops exactly at scrollMinY.
        phone.hold(Phone.FIRE, 60);
        assertEquals(end, phone.get("com.RacerCanvas", "popupY"));
        // Leaving the story opens the first car's first world and level.
        phone.pressUntil(Phone.RIGHT_SOFT, 11);
        phone.pressUntil(Phone.FIRE, 17);
        phone.pressUntil(Phone.RIGHT_SOFT, 13);
        assertTrue(slots("worldsOpen")[0][0]);
        assertTrue(slots("levelsOpen")[0][0]);
    }

    @Test
    public void carMenuContinuesOpensTheShopAndResetsOnlyWhenConfirmed() {
        phone = Phone.start().toMenu();
        phone.pressUntil(Phone.FIRE, 16);
        phone.pressUntil(Phone.RIGHT_SOFT, 11);
        phone.pressUntil(Phone.FIRE, 17);
        phone.pressUntil(Phone.RIGHT_SOFT, 13);
        // With progress saved, FIRE on the car now goes to the car menu, 12, instead of the story.
        phone.pressUntil(Phone.RIGHT_SOFT, 11);
        phone.pressUntil(Phone.FIRE, 12);
        phone.pressUntil(Phone.FIRE, 13);
        phone.pressUntil(Phone.RIGHT_SOFT, 11);
        phone.pressUntil(Phone.FIRE, 12);
        // Car menu entry 1 opens screen 31, and RIGHT_SOFT returns to 12.
        phone.press(Phone.DOWN);
        phone.pressUntil(Phone.FIRE, 31);
        phone.pressUntil(Phone.RIGHT_SOFT, 12);
        phone.press(Phone.UP);
        assertEquals(2, phone.get("com.RacerCanvas", "subCursor"));
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.get("com.RacerCanvas", "confirmOpen"));
        // Declining closes the dialog and keeps the first world open.
        phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) phone.get("com.RacerCanvas", "confirmOpen"));
        assertTrue(slots("worldsOpen")[0][0]);
        // Confirmed with LEFT_SOFT, the reset clears the car's first world and level and ends on
        // the main menu.
        phone.press(Phone.FIRE);
        phone.pressUntil(Phone.LEFT_SOFT, 10);
        assertFalse(slots("worldsOpen")[0][0]);
        assertFalse(slots("levelsOpen")[0][0]);
    }

    @Test
    public void worldAndLevelSelectOfferWhatIsUnlocked() {
        phone = Phone.start().toMenu();
        phone.pressUntil(Phone.FIRE, 16);
        phone.pressUntil(Phone.RIGHT_SOFT, 11);
        phone.pressUntil(Phone.FIRE, 17);
        phone.pressUntil(Phone.RIGHT_SOFT, 13);
        // Only world 0 is open, so UP stays on it.
        assertEquals(1, phone.get("com.RacerCanvas", "unlockedCount"));
        phone.press(Phone.UP);
        assertEquals(0, phone.storage("world"));
        phone.pressUntil(Phone.FIRE, 14);
        assertEquals(1, phone.get("com.RacerCanvas", "unlockedCount"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.storage("subLevel"));
        phone.pressUntil(Phone.RIGHT_SOFT, 13);
        phone.pressUntil(Phone.RIGHT_SOFT, 11);

        // STAR opens the debug menu, whose second entry opens every level; STAR then closes it.
        phone.press(Phone.STAR);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.STAR);
        phone.pressUntil(Phone.FIRE, 12);
        phone.pressUntil(Phone.FIRE, 13);
        // All four worlds are open now, and two UP presses land on world 2.
        assertEquals(4, phone.get("com.RacerCanvas", "unlockedCount"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(2, phone.storage("world"));
        phone.pressUntil(Phone.FIRE, 14);
        // Three levels per world; DOWN picks level 1, and bonus becomes 7, which is 2 * 3 + 1.
        assertEquals(3, phone.get("com.RacerCanvas", "unlockedCount"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.storage("subLevel"));
        assertEquals(7, phone.storage("bonus"));
        // FIRE goes on to screen 100, the step Phone.toRace also passes before a race.
        phone.pressUntil(Phone.FIRE, 100);
    }
}
