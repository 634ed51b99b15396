/*
 * Plays whole menu paths by key press and checks the saved game that results: race payouts and
 * unlocks, upgrade prices and their top level, purchases that fail until the payment class's paid
 * flag is set, and data that survives a restart. Each test starts its own emulated phone, and the
 * @After method stops it, so tests share no running game. The helpers toShop, activate and
 * debugCoins drive the menus by key and wait on state numbers, so each must be called from the
 * screen it expects. The shop checks rely on debugCoins leaving 50000 credits.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Results, the upgrade shop, purchases over SMS and saves. */
public class ProgressTest {

    /**
     * stop() dereferences this, so every test must assign it on its first line.
     */
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * world indexes the boolean array read from GameStorage, so a world past its length throws.
     */
    private boolean flag(String name, int world) {
        return ((boolean[]) phone.get("com.GameStorage", name))[world];
    }

    /** From the main menu of a new game to the upgrade shop of the car menu. */
    private void toShop() {
        // pressUntil is given two target states and its result is compared with the first, which
        // handles a screen that may or may not appear: reaching 16 means RIGHT_SOFT back to 11
        // before going on.
        if (phone.pressUntil(Phone.FIRE, 16, 11) == 16) {
            phone.pressUntil(Phone.RIGHT_SOFT, 11);
        }
        // Reaching 17 instead of 12 takes the longer way back through 13 and 11, after which FIRE
        // reaches 12.
        if (phone.pressUntil(Phone.FIRE, 17, 12) == 17) {
            phone.pressUntil(Phone.RIGHT_SOFT, 13);
            phone.pressUntil(Phone.RIGHT_SOFT, 11);
            phone.pressUntil(Phone.FIRE, 12);
        }
        // From 12, DOWN and FIRE open the upgrade shop, state 31.
        phone.press(Phone.DOWN);
        phone.pressUntil(Phone.FIRE, 31);
    }

    private void debugCoins() {
        // Star, four DOWNs, FIRE, star; the tests that call this then expect 50000 credits, for
        // example 50000 - 800 after one upgrade.
        phone.press(Phone.STAR);
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.press(Phone.STAR);
    }

    /** Activation from the car select, as the SMS stand-in answers. */
    private void activate() {
        // The same optional state-16 branch as in toShop.
        if (phone.pressUntil(Phone.FIRE, 16, 11) == 16) {
            phone.pressUntil(Phone.RIGHT_SOFT, 11);
        }
        // RIGHT and FIRE reach 52, and the round trip through 90 and back to 52 is the purchase;
        // its outcome depends on whether the paid flag was set before the call.
        phone.press(Phone.RIGHT);
        phone.pressUntil(Phone.FIRE, 52);
        phone.pressUntil(Phone.LEFT_SOFT, 90);
        phone.pressUntil(Phone.FIRE, 52);
        // RIGHT_SOFT, LEFT and RIGHT_SOFT lead back to state 10 before menuShown is checked.
        phone.pressUntil(Phone.RIGHT_SOFT, 11);
        phone.press(Phone.LEFT);
        phone.pressUntil(Phone.RIGHT_SOFT, 10);
        phone.menuShown();
    }

    @Test
    public void passingARacePaysAndUnlocksTheNextLevel() {
        phone = Phone.start().toMenu();
        // The paid flag is set before activating, so the race runs with fullMode on, which the
        // payout check asserts.
        phone.set("cn.com.sina.sms.b", "paid", true);
        activate();
        toShop();
        debugCoins();
        // Eight presses, DOWN at i == 4 and FIRE otherwise; credits are read only after all of
        // them, so the payout check starts from the final balance.
        phone.press(Phone.DOWN);
        for (int i = 0; i < 8; i++) {
            phone.press(i == 4 ? Phone.DOWN : Phone.FIRE);
        }
        int credits = phone.storage("credits");
        phone.pressUntil(Phone.RIGHT_SOFT, 12);
        phone.toRace();
        // Drives until subState 4; only a rank below 3 fits the payout formula below.
        phone.drive(() -> phone.subState() == 4);
        int rank = phone.playerInt("rank");
        long time = (Long) Phone.of(phone.player(), "finishTime");
        assertTrue("rank " + rank, rank < 3);
        phone.drive(() -> phone.state() == 30);
        assertTrue((Boolean) phone.get("com.RacerCanvas", "fullMode"));
        int payout = (Integer) phone.get("com.RacerCanvas", "totalPayout");
        // 500 less 100 per rank place, plus 300, plus bonusBase, plus 50 per combo; rank 1 with
        // bonusBase 20 and 2 combos gives 500 - 100 + 300 + 20 + 100 = 820.
        assertEquals(500 - rank * 100 + 300 + (Integer) phone.get("com.RacerCanvas", "bonusBase")
                + 50 * (Integer) phone.get("com.RacerCanvas", "comboCount"), payout);
        phone.pressUntil(Phone.FIRE, 31);
        // The payout is added to the credits read before the race, the finish time becomes record
        // 0, and level 1 of world 0 opens.
        assertEquals(credits + payout, phone.storage("credits"));
        assertEquals(time, ((int[]) phone.get("com.GameStorage", "records"))[0]);
        assertEquals(1, phone.storage("bonus"));
        assertTrue(((boolean[][]) phone.get("com.GameStorage", "levelsOpen"))[0][1]);
        phone.pressUntil(Phone.LEFT_SOFT, 14);
        assertEquals(2, phone.get("com.RacerCanvas", "unlockedCount"));
    }

    @Test
    public void upgradesCostCoinsAndStopAtTheTopLevel() {
        phone = Phone.start().toMenu();
        toShop();
        phone.press(Phone.DOWN);
        // The first row starts at subCursor 0, and with no credits yet FIRE buys nothing.
        assertEquals(0, phone.get("com.RacerCanvas", "subCursor"));
        phone.press(Phone.FIRE);
        int[][] upgrades = (int[][]) phone.get("com.GameStorage", "upgrades");
        assertEquals(0, upgrades[0][0]);
        debugCoins();
        // Five FIREs buy only four levels: 800 + 1600 + 3200 + 6400 = 12000, and the fifth press
        // at the top level leaves credits unchanged.
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.FIRE);
        }
        assertEquals(4, upgrades[0][0]);
        assertEquals(50000 - 800 - 1600 - 3200 - 6400, phone.storage("credits"));
        // The next upgrade's first level costs 800 again, so credits end at 50000 - 12000 - 800 =
        // 37200.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(1, upgrades[0][1]);
        assertEquals(50000 - 12000 - 800, phone.storage("credits"));
    }

    @Test
    public void purchasesFailUnpaidAndAreGrantedWhenPaid() throws Exception {
        phone = Phone.start().toMenu();
        // Makes the purchase round trip through 90 from screen 61 without the paid flag, then
        // returns to the menu.
        phone.press(Phone.DOWN);
        phone.pressUntil(Phone.FIRE, 61);
        phone.pressUntil(Phone.FIRE, 90);
        phone.pressUntil(Phone.FIRE, 61);
        phone.pressUntil(Phone.RIGHT_SOFT, 10);
        phone.menuShown();
        phone.press(Phone.UP);
        activate();
        // Unpaid activation leaves difficulty at 0, and the unpaid shop purchase below leaves
        // credits at 0.
        assertEquals(0, phone.storage("difficulty"));
        toShop();
        phone.pressUntil(Phone.FIRE, 55);
        phone.pressUntil(Phone.LEFT_SOFT, 90);
        phone.pressUntil(Phone.FIRE, 55);
        assertEquals(0, phone.storage("credits"));
        phone.pressUntil(Phone.RIGHT_SOFT, 31);
        phone.pressUntil(Phone.RIGHT_SOFT, 12);
        phone.pressUntil(Phone.FIRE, 13);
        phone.pressUntil(Phone.FIRE, 14);
        phone.pressUntil(Phone.FIRE, 100);
        phone.waitFor("the race", () -> phone.state() == 20);
        phone.pressUntil(Phone.LEFT_SOFT, 21);
        phone.menuShown(10);
        phone.press(Phone.DOWN);
        phone.pressUntil(Phone.FIRE, 53);
        phone.pressUntil(Phone.LEFT_SOFT, 90);
        phone.pressUntil(Phone.FIRE, 53);
        // Unpaid, the purchase on pause screen 53 leaves hintUsed false for world 0.
        assertFalse(flag("hintUsed", 0));

        // From here on, the same round trip sets hintUsed, screen 54 sets helpSeen, and the shop
        // grants 50000 credits.
        phone.set("cn.com.sina.sms.b", "paid", true);
        phone.pressUntil(Phone.LEFT_SOFT, 90);
        phone.pressUntil(Phone.FIRE, 53);
        assertTrue(flag("hintUsed", 0));
        phone.pressUntil(Phone.RIGHT_SOFT, 21);
        phone.menuShown(10);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.pressUntil(Phone.FIRE, 54);
        phone.pressUntil(Phone.LEFT_SOFT, 90);
        phone.pressUntil(Phone.FIRE, 54);
        assertTrue(flag("helpSeen", 0));
        phone.pressUntil(Phone.RIGHT_SOFT, 21);
        phone.menuShown(10);
        phone.pressUntil(Phone.FIRE, 20);
        phone.drive(() -> phone.state() == 52);
        // raceTime is read on reaching screen 52, so the time spent buying can be measured against
        // it.
        long time = (Long) Phone.of(phone.race(), "raceTime");
        phone.pressUntil(Phone.LEFT_SOFT, 90);
        phone.pressUntil(Phone.FIRE, 52);
        assertEquals(2, phone.storage("difficulty"));
        // After a 500 ms wait, raceTime must have grown by less than 400 and pausedTime must be 0,
        // so time off the race screen is not counted.
        Thread.sleep(500);
        phone.pressUntil(Phone.RIGHT_SOFT, 20);
        phone.ticks(3);
        assertEquals(0L, Phone.of(phone.race(), "pausedTime"));
        assertTrue((Long) Phone.of(phone.race(), "raceTime") < time + 400);
        phone.pressUntil(Phone.LEFT_SOFT, 21);
        phone.menuShown(10);
        phone.press(Phone.UP);
        phone.pressUntil(Phone.FIRE, 10);
        phone.menuShown();
        toShop();
        phone.pressUntil(Phone.FIRE, 55);
        phone.pressUntil(Phone.LEFT_SOFT, 90);
        phone.pressUntil(Phone.FIRE, 55);
        assertEquals(50000, phone.storage("credits"));
    }

    @Test
    public void playerProgressAndRecordsSurviveARestart() {
        phone = Phone.start().toMenu();
        toShop();
        debugCoins();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.pressUntil(Phone.RIGHT_SOFT, 12);
        // One 800 upgrade is bought before restart builds a new phone, so credits of 49200,
        // upgrade level 1 and world 0 open must all come from saved data.
        phone = phone.restart().toMenu();
        assertEquals(50000 - 800, phone.storage("credits"));
        assertEquals(1, ((int[][]) phone.get("com.GameStorage", "upgrades"))[0][0]);
        assertTrue(((boolean[][]) phone.get("com.GameStorage", "worldsOpen"))[0][0]);
        assertEquals(0, phone.storage("stage"));
    }
}
