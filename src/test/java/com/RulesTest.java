/*
 * Checks single rules by calling the game's own methods through reflection on one race that
 * @BeforeClass starts and then pauses through the host, so the race loop does not move the objects
 * under test. phone, race and cars are static and shared by every test, and JUnit fixes no order,
 * so each test first writes the fields it relies on, and some reset what they changed. node and
 * place put a car on the track by walking the draw queue from its head; i, l, vec and math cast or
 * forward reflective calls.
 */
package com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import javax.microedition.lcdui.Image;

import util.RandomUtil;

/** The game's rules, on the objects of a race that the host has paused. */
public class RulesTest {

    private static Phone phone;
    private static Object race;
    private static Object[] cars;

    @BeforeClass
    public static void startARace() {
        phone = Phone.start().toMenu().toRace();
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        race = phone.race();
        cars = (Object[]) Phone.of(race, "cars");
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    private static int i(Object object, String field) {
        return (Integer) Phone.of(object, field);
    }

    private static long l(Object object, String field) {
        return (Long) Phone.of(object, field);
    }

    private static Object vec(long x, long y, long z) {
        return phone.make("racing.Vec3", x, y, z);
    }

    /** The node n steps after the track's first. */
    private static Object node(int n) {
        // getParent gives the following node, so node(n) is n steps along; the lap test uses
        // node(0)'s getChild as the node before the line.
        Object node = phone.get("racing.DrawQueue", "head");
        for (int k = 0; k < n; k++) {
            node = phone.call(node, "getParent");
        }
        return node;
    }

    private static void place(Object car, Object node) {
        // Node, next node and position are set together, so later calls see a car whose place
        // agrees with its nodes.
        Phone.put(car, "node", node);
        Phone.put(car, "nextNode", phone.call(node, "getParent"));
        phone.call(Phone.of(car, "position"), "copyFrom", phone.call(node, "getMid"));
    }

    @Test
    public void storageWritesAndReadsBackEveryRecord() {
        // One distinct value per field is written and all three record groups saved; credits and
        // bonus are then zeroed, so loadAll must bring them back.
        phone.set("com.GameStorage", "gameStarted", true);
        phone.set("com.GameStorage", "difficulty", 2);
        phone.set("com.GameStorage", "secondItemSlot", false);
        ((boolean[]) phone.get("com.GameStorage", "helpSeen"))[3] = true;
        phone.set("com.GameStorage", "points", 7);
        phone.set("com.GameStorage", "credits", 123456);
        ((int[][]) phone.get("com.GameStorage", "upgrades"))[2][1] = 3;
        ((boolean[][]) phone.get("com.GameStorage", "firstPlaces"))[2][11] = true;
        ((boolean[]) phone.get("com.GameStorage", "achievements"))[9] = true;
        ((int[]) phone.get("com.GameStorage", "records"))[11] = 98765;
        phone.set("com.GameStorage", "stage", 2);
        phone.set("com.GameStorage", "world", 3);
        phone.set("com.GameStorage", "subLevel", 1);
        phone.set("com.GameStorage", "bonus", 10);
        ((boolean[][]) phone.get("com.GameStorage", "tutorialSeen"))[2][3] = true;
        ((boolean[][]) phone.get("com.GameStorage", "worldsOpen"))[1][2] = true;
        ((boolean[][]) phone.get("com.GameStorage", "levelsOpen"))[2][11] = true;
        phone.call("com.GameStorage", "savePlayer");
        phone.call("com.GameStorage", "saveProgress");
        phone.call("com.GameStorage", "saveRecords");
        phone.set("com.GameStorage", "credits", 0);
        phone.set("com.GameStorage", "bonus", 0);
        phone.call("com.GameStorage", "loadAll");

        assertTrue((Boolean) phone.get("com.GameStorage", "gameStarted"));
        assertEquals(2, phone.storage("difficulty"));
        assertFalse((Boolean) phone.get("com.GameStorage", "secondItemSlot"));
        assertArrayEquals(new boolean[] {false, false, false, true}, (boolean[]) phone.get("com.GameStorage", "helpSeen"));
        assertEquals(7, phone.storage("points"));
        assertEquals(123456, phone.storage("credits"));
        assertEquals(3, ((int[][]) phone.get("com.GameStorage", "upgrades"))[2][1]);
        assertTrue(((boolean[][]) phone.get("com.GameStorage", "firstPlaces"))[2][11]);
        assertTrue(((boolean[]) phone.get("com.GameStorage", "achievements"))[9]);
        assertEquals(98765, ((int[]) phone.get("com.GameStorage", "records"))[11]);
        assertEquals(2, phone.storage("stage"));
        assertEquals(3, phone.storage("world"));
        assertEquals(1, phone.storage("subLevel"));
        assertEquals(10, phone.storage("bonus"));
        assertTrue(((boolean[][]) phone.get("com.GameStorage", "tutorialSeen"))[2][3]);
        assertTrue(((boolean[][]) phone.get("com.GameStorage", "worldsOpen"))[1][2]);
        // worldsOpen[1][2] was set but [2][1] must stay false, which catches swapped indices in
        // saving or loading.
        assertFalse(((boolean[][]) phone.get("com.GameStorage", "worldsOpen"))[2][1]);
        assertTrue(((boolean[][]) phone.get("com.GameStorage", "levelsOpen"))[2][11]);
        // The shared GameStorage is put back for the other tests.
        phone.set("com.GameStorage", "secondItemSlot", true);
        phone.set("com.GameStorage", "stage", 0);
        phone.set("com.GameStorage", "world", 0);
        phone.set("com.GameStorage", "bonus", 0);
    }

    @Test
    public void ranksGoByProgressAndFinishedCarsKeepTheirPlace() {
        // The first 4 keys are ranked by descending value, ties in index order: 9 is rank 0, the
        // first 5 rank 1, the second 5 rank 2, 1 rank 3; the 100 past the count is left as it was.
        int[] keys = {5, 9, 5, 1, 100};
        phone.call("util.GameUtil", "toRanks", keys, 4);
        assertArrayEquals(new int[] {1, 0, 2, 3, 100}, keys);

        // Car 2 is finished at rank 0 and keeps it; the rest go by lap, then by node: car 4 on lap
        // 1 is next, then cars 5, 3, 1 and 0 on nodes 15, 13, 11 and 10, giving {5, 4, 0, 3, 1,
        // 2}.
        for (int k = 0; k < cars.length; k++) {
            Phone.put(cars[k], "finished", k == 2);
            Phone.put(cars[k], "rank", k == 2 ? 0 : 5);
            Phone.put(cars[k], "lapIndex", k == 4 ? 1 : 0);
            place(cars[k], node(10 + k));
        }
        phone.call(race, "updateRanks");
        int[] ranks = new int[cars.length];
        for (int k = 0; k < cars.length; k++) {
            ranks[k] = i(cars[k], "rank");
        }
        assertArrayEquals(new int[] {5, 4, 0, 3, 1, 2}, ranks);
    }

    @Test
    public void lapsCountAtTheLineAndOnlyABetterTimeIsARecord() {
        int laps = ((int[]) phone.get("com.GameData", "lapCounts"))[0];
        int[] records = (int[]) phone.get("com.GameStorage", "records");
        // Record 0 is cleared, so the first finish below sets it.
        records[0] = 0;
        Object last = phone.call(node(0), "getChild");
        Object player = cars[5];
        Phone.put(player, "isPlayer", true);
        Phone.put(player, "finished", false);
        Phone.put(player, "lapIndex", 0);
        Phone.put(player, "lapStart", 0L);
        // At node 3, advanceLap counts nothing; on the node before the line, lapIndex rises and
        // lapTimes[0] is raceTime minus lapStart, 20000 - 0.
        place(player, node(3));
        Phone.put(race, "raceTime", 20000L);
        phone.call(player, "advanceLap");
        assertEquals(0, i(player, "lapIndex"));
        place(player, last);
        phone.call(player, "advanceLap");
        assertEquals(1, i(player, "lapIndex"));
        assertEquals(20000L, ((long[]) Phone.of(player, "lapTimes"))[0]);
        // On the last lap the crossing finishes the car at raceTime 50000, and that time becomes
        // record 0.
        Phone.put(player, "lapIndex", laps - 1);
        place(player, last);
        Phone.put(race, "raceTime", 50000L);
        phone.call(player, "advanceLap");
        assertTrue((Boolean) Phone.of(player, "finished"));
        assertEquals(50000L, l(player, "finishTime"));
        assertEquals(50000, records[0]);

        // A second player car finishing at 60000 leaves the record at 50000; its isPlayer is
        // cleared afterwards because the cars are shared.
        Object slower = cars[0];
        Phone.put(slower, "isPlayer", true);
        Phone.put(slower, "finished", false);
        Phone.put(slower, "lapIndex", laps - 1);
        place(slower, last);
        Phone.put(race, "raceTime", 60000L);
        phone.call(slower, "advanceLap");
        assertTrue((Boolean) Phone.of(slower, "finished"));
        assertEquals(50000, records[0]);
        Phone.put(slower, "isPlayer", false);
    }

    @Test
    public void itemsWorkOnTheirTargetsAndAShieldBlocksThem() {
        // Rank equals index, timers are cleared and cars sit on nodes 5 to 10, so the user, car 3,
        // has cars 0 to 2 ahead and cars 4 and 5 behind.
        for (int k = 0; k < cars.length; k++) {
            Phone.put(cars[k], "rank", k);
            Phone.put(cars[k], "shieldTimer", 0);
            Phone.put(cars[k], "lightningTimer", 0);
            Phone.put(cars[k], "stunTimer", 0);
            Phone.put(cars[k], "airborne", false);
            place(cars[k], node(5 + k));
        }
        Object user = cars[3];
        Object target = cars[2];
        // Item 0 gives 150 steps of shield and, with no second item waiting, empties the slot to
        // -1.
        Phone.put(user, "itemSlot", 0);
        Phone.put(user, "itemSlot2", -1);
        phone.call(user, "useItem");
        assertEquals(150, i(user, "shieldTimer"));
        assertEquals(-1, i(user, "itemSlot"));

        // Item 1 takes the gauge from 3000 to 6000, and a second use from 6000 to 10000.
        Phone.put(user, "gauge", 3000);
        Phone.put(user, "itemSlot", 1);
        phone.call(user, "useItem");
        assertEquals(6000, i(user, "gauge"));
        Phone.put(user, "itemSlot", 1);
        phone.call(user, "useItem");
        assertEquals(10000, i(user, "gauge"));

        // Item 2 hits the car at rivalIndex 2; at speed 0 its stun is (120 - power) / 4 + 5, so
        // power 80 gives 15.
        Phone.put(user, "itemSlot", 2);
        Phone.put(user, "rivalIndex", 2);
        Phone.put(target, "speed", 0);
        phone.call(user, "useItem");
        assertTrue((Boolean) Phone.of(target, "airborne"));
        assertEquals((120 - i(target, "power")) / 4 + 5, i(target, "stunTimer"));
        // a car hit while standing still comes down again
        for (int k = 0; k < 30; k++) {
            phone.call(target, "applyControl", 0);
        }
        assertFalse((Boolean) Phone.of(target, "airborne"));
        Phone.put(target, "airborne", false);
        Phone.put(target, "stunTimer", 0);
        // Behind a 100-step shield the same hit does not lift the car; the shield drops to 25 and
        // the user gets eventCode 1.
        Phone.put(target, "shieldTimer", 100);
        Phone.put(user, "itemSlot", 2);
        phone.call(user, "useItem");
        assertFalse((Boolean) Phone.of(target, "airborne"));
        assertEquals(25, i(target, "shieldTimer"));
        assertEquals(1, i(user, "eventCode"));

        // Item 3 strikes cars 0 and 1, ranked ahead of the user; the target's shield goes from 25
        // to 0 while its lightningTimer stays 0, and car 4 behind is untouched.
        Phone.put(user, "itemSlot", 3);
        phone.call(user, "useItem");
        assertTrue(i(cars[0], "lightningTimer") > 0);
        assertTrue(i(cars[1], "lightningTimer") > 0);
        assertEquals(0, i(target, "lightningTimer"));
        assertEquals(0, i(target, "shieldTimer"));
        assertEquals(0, i(cars[4], "lightningTimer"));

        // Item 4 puts trackItem among the models of the user's section; a car at the same position
        // then gets a stun and event 10, and the item leaves the section.
        Phone.put(user, "itemSlot", 4);
        phone.call(user, "useItem");
        Object banana = Phone.of(user, "trackItem");
        Object section = ((Object[]) Phone.of(race, "sections"))[(Integer) phone.call(Phone.of(user, "node"), "getIndex")];
        assertTrue(java.util.Arrays.asList((Object[]) phone.call(section, "getModels")).contains(banana));
        Object victim = cars[4];
        place(victim, Phone.of(user, "node"));
        phone.call(Phone.of(victim, "position"), "copyFrom", Phone.of(user, "position"));
        phone.call(victim, "applyRoadEffects", Phone.of(victim, "node"));
        assertTrue(i(victim, "stunTimer") > 0);
        assertEquals(10, i(victim, "event"));
        assertFalse(java.util.Arrays.asList((Object[]) phone.call(section, "getModels")).contains(banana));
    }

    @Test
    public void aCarTakesTheCoinsAndItemBoxesItDrivesOver() {
        // bonusBase, gauge and both slots start empty, so the totals below count only these
        // pickups.
        Object car = cars[4];
        Phone.put(car, "isPlayer", true);
        Phone.put(car, "rank", 0);
        Phone.put(car, "gauge", 0);
        Phone.put(car, "itemSlot", -1);
        Phone.put(car, "itemSlot2", -1);
        phone.set("com.RacerCanvas", "bonusBase", 0);
        int coins = 0;
        int boxes = 0;
        // n steps by 2, so only nodes 21 and 23 are used.
        for (int n = 21; n <= 23; n += 2) {
            Object node = node(n);
            Object section = ((Object[]) Phone.of(race, "sections"))[(Integer) phone.call(node, "getIndex")];
            Object[] models = (Object[]) phone.call(section, "getModels");
            // an object of a kind the track loader does not know leaves its slot empty
            Object[] withEmptySlot = java.util.Arrays.copyOf(models, models.length + 1);
            phone.call(section, "setModels", (Object) withEmptySlot);
            phone.call(race, "tickObjects");
            // Models with id 31 count as coins and 32 as boxes; any still at frameIndex 0 is
            // driven over, and each must end at frameIndex -100.
            for (Object model : models) {
                if (i(model, "id") == 31 || i(model, "id") == 32) {
                    if (i(model, "frameIndex") == 0) {
                        place(car, node);
                        phone.call(Phone.of(car, "position"), "copyFrom", Phone.of(model, "position"));
                        phone.call(car, "applyRoadEffects", node);
                    }
                    assertEquals(-100, i(model, "frameIndex"));
                    coins += i(model, "id") == 31 ? 1 : 0;
                    boxes += i(model, "id") == 32 ? 1 : 0;
                }
            }
            // The unpadded array goes back, so later tests see the section unchanged.
            phone.call(section, "setModels", (Object) models);
        }
        Phone.put(car, "isPlayer", false);
        assertTrue(coins > 0 && boxes > 0);
        // Each coin adds 10 to bonusBase and 50 to the gauge, so 3 coins give 30 and 150; a box
        // fills itemSlot.
        assertEquals(10 * coins, (int) (Integer) phone.get("com.RacerCanvas", "bonusBase"));
        assertEquals(50 * coins, i(car, "gauge"));
        assertTrue(i(car, "itemSlot") >= 0);
    }

    @Test
    public void nitroLastsFortyStepsAndThenGivesBackTheCarsSpeed() {
        Object car = cars[0];
        place(car, node(30));
        Phone.put(car, "speed", 0);
        Phone.put(car, "gauge", 10000);
        Phone.put(car, "nitroTimer", 0);
        int maxSpeed = i(car, "maxSpeed");
        // The boost lifts maxSpeed by half; after 40 updates nitroTimer is 0, maxSpeed is
        // restored, and the gauge has lost 75 per step: 10000 - 40 * 75 = 7000.
        phone.call(car, "activateBoost");
        assertEquals(maxSpeed * 3 / 2, i(car, "maxSpeed"));
        for (int k = 0; k < 40; k++) {
            phone.call(car, "update");
        }
        assertEquals(0, i(car, "nitroTimer"));
        assertEquals(maxSpeed, i(car, "maxSpeed"));
        assertEquals(10000 - 40 * 75, i(car, "gauge"));
    }

    @Test
    public void aCarDrivingIntoTheWallIsPushedBackAlongIt() {
        Object car = cars[1];
        Object node = node(12);
        place(car, node);
        // The car stands 10 along the node and faces the left edge, whose heading toWall runs from
        // the node's end point to its start point.
        phone.call(Phone.of(car, "position"), "copyFrom", phone.call(node, "lerpAt", 10));
        Object left = phone.call(node, "getStart");
        Object nextLeft = phone.call(phone.call(node, "getParent"), "getStart");
        int toWall = (Integer) phone.call("racing.MathUtil", "angleOf", vec(l(left, "x") - l(phone.call(node, "getEnd"), "x"), 0,
                l(left, "z") - l(phone.call(node, "getEnd"), "z")));
        Phone.put(car, "trackPos", toWall);
        Phone.put(car, "lanePos", toWall);
        Phone.put(car, "speed", 150000);
        Phone.put(car, "stunTimer", 0);
        Phone.put(car, "lightningTimer", 0);
        Phone.put(car, "airborne", false);
        // One step at speed 150000 must set hitLeft and cut more than 10000 of speed.
        phone.call(car, "applyControl", 2);
        assertTrue((Boolean) Phone.of(car, "hitLeft"));
        assertTrue(i(car, "speed") < 150000 - 10000);
        Object position = Phone.of(car, "position");
        // Cross products against the left edge, from start to the next start: side for the car and
        // road for the mid point; the same sign means the car stayed on the road side.
        long wallX = l(nextLeft, "x") - l(left, "x");
        long wallZ = l(nextLeft, "z") - l(left, "z");
        long side = wallX * (l(position, "z") - l(left, "z")) - wallZ * (l(position, "x") - l(left, "x"));
        Object mid = phone.call(node, "getMid");
        long road = wallX * (l(mid, "z") - l(left, "z")) - wallZ * (l(mid, "x") - l(left, "x"));
        assertTrue(side * road > 0);
    }

    private static Object triangle(long z0, long z1, long z2) {
        // Vertex order matters here: swapping the first two vertices below makes clipPolygon queue
        // nothing.
        Object triangle = phone.make("racing.Primitive", 3);
        Object[] points = (Object[]) Phone.of(triangle, "vertices");
        phone.call(points[0], "set", -100L, 0L, z0);
        phone.call(points[1], "set", 100L, 0L, z1);
        phone.call(points[2], "set", 0L, 100L, z2);
        return triangle;
    }

    @Test
    public void rendererClipsPolygonsAtTheViewPlaneAndDropsThoseBehind() {
        Object renderer = phone.make("racing.Renderer");
        phone.call(renderer, "setPosition", vec(0, 0, 0));
        // Each case gives three vertex z values and the polygon count expected with the renderer
        // at the origin: all -500 gives 1, all +500 gives 0, two in front gives 2, one in front
        // gives 1; each queued vertex needs z at most -64.
        long[][] cases = {{-500, -500, -500, 1}, {500, 500, 500, 0}, {-500, -500, 500, 2}, {-500, 500, 500, 1}};
        for (long[] c : cases) {
            phone.call(renderer, "reset");
            phone.call(renderer, "clipPolygon", triangle(c[0], c[1], c[2]));
            int count = i(renderer, "polygonCount");
            assertEquals(c[3], count);
            Object[] queued = (Object[]) Phone.of(renderer, "polygons");
            for (int k = 0; k < count; k++) {
                for (Object point : (Object[]) Phone.of(queued[k], "vertices")) {
                    assertTrue(l(point, "z") <= -64);
                }
            }
        }
        // Same z values as the first case, but swapping the first two x values reverses the vertex
        // order, and nothing is queued.
        Object away = triangle(-500, -500, -500);
        Object[] points = (Object[]) Phone.of(away, "vertices");
        phone.call(points[0], "set", 100L, 0L, -500L);
        phone.call(points[1], "set", -100L, 0L, -500L);
        phone.call(renderer, "reset");
        phone.call(renderer, "clipPolygon", away);
        assertEquals(0, i(renderer, "polygonCount"));
    }

    private static int math(String method, Object... args) {
        return (Integer) phone.call("racing.MathUtil", method, args);
    }

    @Test
    public void mathUtilAnglesFollowTheHeadingConvention() {
        // Heading 0 is along -z and rises toward -x, so (-1000, 0, -1000) is 45 and +z is 180;
        // atan2Deg of (0, 0) gives -1.
        assertEquals(0, math("angleOf", vec(0, 0, -1000)));
        assertEquals(45, math("angleOf", vec(-1000, 0, -1000)));
        assertEquals(135, math("angleOf", vec(-1000, 0, 1000)));
        assertEquals(180, math("angleOf", vec(0, 0, 1000)));
        assertEquals(225, math("angleOf", vec(1000, 0, 1000)));
        assertEquals(315, math("angleOf", vec(1000, 0, -1000)));
        assertEquals(-1, math("atan2Deg", 0L, 0L));
        // normalizeDeg wraps into 0..359, and angleBetween takes the short way across 0 (350 to 10
        // is 20); sinDeg, cosDeg and asinDegrees use 65536 as 1, so 32768 is one half and its arc
        // sine is 30.
        assertEquals(330, math("normalizeDeg", -30));
        assertEquals(0, math("normalizeDeg", -360));
        assertEquals(20, math("angleBetween", 350, 10));
        assertTrue((Boolean) phone.call("racing.MathUtil", "isAngleGreater", 10, 350));
        assertFalse((Boolean) phone.call("racing.MathUtil", "isAngleGreater", 350, 10));
        assertTrue((Boolean) phone.call("racing.MathUtil", "isCyclicOrder", 2, 0, 1));
        assertFalse((Boolean) phone.call("racing.MathUtil", "isCyclicOrder", 2, 1, 0));
        assertEquals(65536, math("sinDeg", 450));
        assertEquals(-65536, math("cosDeg", -180));
        assertEquals(30, math("asinDegrees", 32768L));
        assertEquals(1000L, phone.call("racing.MathUtil", "sqrt", 1000000L));
    }

    @Test
    public void aNewSpriteStartsAtItsFirstFrameAndAPartlyLoadedSpriteSetIsReleased() throws Exception {
        Object sprite = phone.make("app.sprite.Animator", phone.get("com.RacerCanvas", "effectPack"), 13, false);
        // A fresh Animator after one draw and one advance(true) still reports frame 0.
        phone.call(sprite, "draw", Image.createImage(240, 320).getGraphics());
        phone.call(sprite, "advance", true);
        assertEquals(0, phone.call(sprite, "getFrameIndex"));

        // a load that fails after the first of two actors leaves the second slot empty
        Object set = phone.call("app.sprite.SpriteSet", "load", "/sp.bin", false);
        Object[] actors = (Object[]) java.lang.reflect.Array.newInstance(
                Class.forName("app.sprite.Actor", true, phone.midlet.getClass().getClassLoader()), 2);
        actors[0] = ((Object[]) Phone.of(set, "actors"))[0];
        Phone.put(set, "actors", actors);
        // clear must cope with the null second slot and leave actors null.
        phone.call(set, "clear");
        assertNull(Phone.of(set, "actors"));
    }

    @Test
    public void randomUtilGivesZeroForNoChoicesAndStaysInRange() {
        // Zero and negative bounds give 0; otherwise results fall in 0..n-1, checked over 100
        // draws with n = 6.
        assertEquals(0, RandomUtil.nextInt(0));
        assertEquals(0, RandomUtil.nextInt(-3));
        for (int k = 0; k < 100; k++) {
            int n = RandomUtil.nextInt(6);
            assertTrue(n >= 0 && n < 6);
        }
    }
}
