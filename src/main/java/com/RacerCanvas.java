/*
 * Drives a whole full-screen phone game from one canvas: a game thread started on it runs run(),
 * which repeats at most once per frameInterval milliseconds, calls updateLogic to read keys and
 * advance the screen state machine held in screenState, then repaints. Screen changes go only
 * through switchState, which calls handleState with enter false for the old screen and enter true
 * for the new one, so each screen loads its sprites and texts on entry and frees them on exit.
 * paint draws the current screen from the same static fields, followed by the pause overlay, debug
 * menu, FPS line and log. Key callbacks arrive on the system event thread and only set bits in
 * heldKeys under the class lock; updateLogic turns them into per-frame presses. Race, storage,
 * audio and network work is delegated to RaceScene, GameStorage, GameUtil and SmsLauncher.
 */
package com;

import com.nokia.mid.ui.FullCanvas;
import racing.RaceScene;
import app.sprite.Animator;
import app.sprite.SpriteSet;
import util.GameUtil;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RacerCanvas extends FullCanvas implements Runnable, GameData, LevelThresholds {

	/**
	 * The one font used both to measure text in wrapText and to draw it in paint, so wrapped lines
	 * fit the widths they were wrapped for.
	 */
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Minimum milliseconds between two logic steps in run; at 80 the game advances at most 12.5
	 * steps per second, and every per-frame counter such as popupY, loadProgress or stepCounter
	 * moves at that rate.
	 */
	public static long frameInterval = 80L;
	public static Animator helpSprite;
	public static Animator headerSprite;
	public static Animator badgeSprite;
	public static Animator dialogSprite;
	public static Animator navSprite;
	public static Animator menuSprite;
	public static Animator pointerSprite;
	public static Animator softKeySprite;
	public static Animator counterSprite;
	public static Animator resultSprite;
	public static Animator textPanelSprite;
	public static Animator splashSprite;
	public static Animator mainSprite;
	public static Animator raceSprite;
	public static SpriteSet effectPack;
	public static SpriteSet racerPack;
	public static SpriteSet splashPack;
	public static SpriteSet uiPack;
	/**
	 * Current screen id, which is the switch key in handleState, paint and updateLogic: 0 splash,
	 * 1 music choice, 2 title waiting for a key, 10 main menu, 11 car choice, 12 car menu, 13
	 * world choice, 14 level choice, 16 to 18 scrolling texts, 20 race, 21 pause menu, 30 results,
	 * 31 upgrades, 32 ending animation, 40 sound, 41 to 43 text pages, 52 to 55 purchase offers,
	 * 60 points pages, 61 extra menu, 70 and 71 promotions, 90 network task, 100 loading, 200
	 * exit.
	 */
	public static int screenState;
	/**
	 * Bit set of keys currently down, built from keyCodeToFlag values; keyPressed and keyReleased
	 * change it under the class lock, and updateKeys reads it under the same lock.
	 */
	public static int heldKeys;
	public static boolean[] debugOptions;
	public static int debugCursor;
	/**
	 * Index of the current speaker and text pair in the tutorial dialog row; the text of entry n
	 * is at 2n+1 and its speaker code at 2n.
	 */
	public static int entryIndex;
	/**
	 * Which two-line page of wrappedLines the tutorial dialog shows; page p covers lines
	 * p*linesPerPage up to the next page.
	 */
	public static int linePage;
	public static String[] wrappedLines;
	/**
	 * Lowest value popupY may reach on the scrolling text screens, so scrolling stops once the
	 * text is centred or its last line sits at y 284.
	 */
	public static int scrollMinY;
	/**
	 * Frames per second in thousandths, so 12500 means 12.5; paint prints it as whole part, a dot
	 * and the remainder.
	 */
	public long fps;
	/**
	 * Frames spent in race sub-state 2 since the race began or a step was reset; the value 0
	 * triggers the start-of-race tip and 50 triggers resetTimers.
	 */
	public static int stepCounter;
	/**
	 * Incremented once at the end of every updateLogic call, including while the debug menu is
	 * open, and used modulo frame counts to animate menu and counter sprites.
	 */
	public static int animTick;
	/**
	 * Set when finishing the last level of world 3 wraps progress back to world 0; it routes the
	 * player to the ending text instead of the upgrade shop.
	 */
	public static boolean cycleWrapped;
	public static int scrollOffset;
	/**
	 * Number of text lines shown at once on the help and about pages, textWidth / 19; with
	 * textWidth 147 that is 7.
	 */
	public static int visibleLines;
	public static String[] pageLines;
	/**
	 * Number of consecutive frames with at least one key down, reset to 0 by updateKeys on any
	 * frame with no key held.
	 */
	public static int heldTicks;
	public static Image barImage;
	public static Image digitImage;
	/**
	 * Eight most recent lines passed to logLine, oldest first; drawn over the screen when showLog
	 * is on.
	 */
	public static String[] debugLog;
	/**
	 * Cleared to end the run loop, which then calls MainMidlet.shutdown.
	 */
	public static boolean running;
	public static boolean showDebugMenu;
	/**
	 * Volatile because showNotify and hideNotify write it on the system thread while run reads it
	 * on the game thread; while true, run does no logic or painting and keyPressed ignores keys.
	 */
	public static volatile boolean paused;
	/**
	 * True while the pause overlay is up; updateLogic then skips the screen logic and waits for
	 * the right soft key.
	 */
	public static boolean overlayActive;
	/**
	 * Keys that went down since the previous updateKeys call, derived from heldKeys and
	 * prevKeyFlags.
	 */
	public static int pressedKeys;
	/**
	 * One flag per lap index for the in-race tip shown before the player has finished a race;
	 * reset only by initTables, so each tip shows once per run of the application.
	 */
	public static boolean[] shownTips;
	/**
	 * Screen to return to from an offer or points screen, set by the caller just before switching;
	 * unlike previousState it survives the network screen 90 in between.
	 */
	public static int returnState;
	public static boolean fullMode;
	/**
	 * First-place counts per group of three levels across all three cars, filled when the points
	 * screen opens.
	 */
	public static int[] ownedCounts;
	/**
	 * True when the upgrade shop is reached from a race result and false when it is reached from
	 * the car menu; it decides what the shop's soft keys do.
	 */
	public static boolean bonusMode;
	/**
	 * Extra amount added unchanged into totalPayout and shown on its own result row.
	 */
	public static int bonusBase;
	public static int totalPayout;
	/**
	 * Number shown large on the result screen; a value of 1 shows the badge, lowers basePay least,
	 * and marks the level's first place when confirmed.
	 */
	public static int bonusLevel;
	public static int basePay;
	public static int speedBonus;
	public static int subState;
	public static int comboCount;
	public static int comboBonus;
	/**
	 * Loading counter for screen 100, raised by 1 per frame from 0 to 100.
	 */
	public static int loadProgress;
	public static int menuCount;
	public static int unlockedCount;
	public static int menuCursor;
	public static int subCursor;
	/**
	 * Set to the Graphics only while paint runs and cleared at its end, so it is null outside a
	 * paint call.
	 */
	public static Graphics currentGraphics;
	/**
	 * Network helper created on entering screen 90 and woken and dropped on leaving it; its state
	 * field reads 2 for success and 1 for failure in the paint and logic code.
	 */
	public static SmsLauncher netTask;
	/**
	 * Most of the following int fields and arrays are pixel positions on the 240 by 320 screen,
	 * all assigned in initTables before the first screen is entered.
	 */
	public static int textY;
	public static int gaugeX;
	public static int[] gaugeYs;
	public static int levelBadgeX;
	public static int[] levelBadgeYs;
	public static int upgradeGaugeX;
	public static int[] upgradeGaugeYs;
	public static int debugTextX;
	public static int[] debugRowYs;
	public static int linesPerPage;
	public static int[] countXs;
	public static int[] countYs;
	public static int wrapWidth;
	public static int[] entryXs;
	public static int[] entryYs;
	public static int textWidth;
	public static int textWidthBig;
	public static int listTextX;
	public static int listTextY;
	public static int textX;
	public static int cursorX;
	public static int cursorY;
	public static int noButtonX;
	public static int noButtonY;
	public static int pageHintX;
	public static int pageHintY;
	public static int softKeyX;
	public static int[] softKeyYs;
	public static int costX;
	public static int[] costYs;
	public static int scoreLineY;
	public static int[] sideXs;
	public static int counterRowY;
	public static int ruleY;
	public static int titleY;
	public static int listY;
	public static int numberX;
	public static int numberY;
	public static int badgeX;
	public static int badgeY;
	public static int[] rowXs;
	public static int[] rowYs;
	public static int moneyX;
	public static int moneyY;
	public static int labelWidth;
	public static int infoX;
	public static int infoY;
	public static int payoutY;
	public static int recordLabelX;
	public static int[] recordYs;
	public static int recordBarX;
	public static int recordBarY;
	public static int yesButtonX;
	public static int yesButtonY;
	/**
	 * Screen that was current before the last completed switch; settings, text pages, promotions
	 * and network screens return to it.
	 */
	public static int previousState;
	/**
	 * heldKeys as it was at the previous updateKeys call, used to detect new presses.
	 */
	public static int prevKeyFlags;
	/**
	 * Wrapped description lines for the three upgrades, index matching subCursor 0 to 2 on the
	 * shop screen.
	 */
	public static String[][] upgradeLines;
	public static int shopPage;
	/**
	 * Record value shown on the result screen; if it equals the stored record of the current
	 * level, speedBonus is paid and a blinking pointer is drawn.
	 */
	public static long selectedRecord;
	/**
	 * Running race, created on entering the loading screen and released on entering the main menu,
	 * car menu list or results.
	 */
	public static RaceScene gameSession;
	/**
	 * Step of the network screen: 0 starts a send, odd steps wait for a result and a key, even
	 * steps apply the reward, and 99 leaves.
	 */
	public static int netStep;
	public static boolean showFps;
	public static boolean showLog;
	/**
	 * 0 means screen changes happen at once; any other non-negative value asks switchState to
	 * defer the next change by one frame, and -1 marks that a deferred change is pending while
	 * paint shows a loading message.
	 */
	public static int transitionPhase;
	public static boolean confirmOpen;
	public static int popupY;
	/**
	 * What screen 90 sends: 0 points upload, 1 activation, 2 to 5 hint for world 0 to 3, 6 to 9
	 * help for world 0 to 3, 10 coins, 20 a request from the extra menu.
	 */
	public static int pendingAction;
	/**
	 * Index into volumeLevels, kept between 1 and 5 by the sound screen; the sound sprite action
	 * equals this index while music is on.
	 */
	public static int volumeIndex;
	/**
	 * Target screen saved by a deferred switchState, applied by run on the next frame.
	 */
	public static int pendingState;
	public static long frameStart = 0L;
	/**
	 * Time the last logic step started; run waits until frameInterval has passed since it.
	 */
	public static long lastFrame;
	public static boolean carSwitchEnabled;
	/**
	 * Wrapped text of the current in-race tip, with tipTextY centring it in the 284 pixel area.
	 */
	public static String[] popupLines;
	public static int tipTextY;

	/**
	 * Only resets the input and pause flags; assets and the first screen are set up by initCanvas
	 * when run starts on the game thread.
	 */
	public RacerCanvas(MainMidlet midlet) {
		initDefaults();
	}

	/**
	 * Loads or frees what one screen needs: with enter true it builds that screen's sprites, texts
	 * and counters, with enter false it drops them. switchState calls it for the old screen first
	 * and then the new one while screenState still holds the old id, which some cases test. A
	 * negative state, as at start-up, does nothing.
	 */
	private void handleState(int state, boolean enter) {
		if (state < 0) {
			return;
		}
		switch (state) {
			case 0:
				if (enter) {
					// The splash pack is loaded with false while the packs of the next screen use
					// true, and it is dropped as soon as the splash ends.
					splashPack = SpriteSet.load("/sp.bin", false);
					splashSprite = new Animator(splashPack, 2, true);
					splashSprite.setAction(0);
					splashSprite.setPosition(120, 160);
				} else {
					splashPack = null;
					splashSprite = null;
				}
				return;
			case 1:
				if (enter) {
					// The three shared packs are loaded once here and kept for the whole run;
					// later screens only free and reload their images through releaseAllImages and
					// the sprites built on them.
					uiPack = SpriteSet.load("/ui.bin", true);
					effectPack = SpriteSet.load("/effect.bin", true);
					racerPack = SpriteSet.load("/racer.bin", true);
					mainSprite = new Animator(uiPack, 0, true);
					mainSprite.setAction(0, false);
					mainSprite.setPosition(120, 160);
					// Default volume step 3 of the 1 to 5 range used on the sound screen.
					volumeIndex = 3;
					GameUtil.volume = volumeLevels[volumeIndex];
				} else {
					mainSprite.releaseClipImages();
					mainSprite = null;
				}
				return;
			case 2:
				if (enter) {
					// Digit glyph strip used by drawNumberRow and every drawDigits call, and the
					// bar strip used by drawBar.
					digitImage = GameUtil.loadImage("/number_A.png", true);
					GameUtil.loadImage("/number_B.png", true);
					barImage = GameUtil.loadImage("/xingneng.png", true);
					mainSprite = new Animator(uiPack, 1, true);
					mainSprite.setAction(0, false);
					mainSprite.setPosition(120, 160);
					// Saved progress, upgrades and records are read here, before any menu can read
					// GameStorage.
					GameStorage.loadAll();
					GameUtil.playTrack("Mode2.dot", -1);
				} else {
					mainSprite.releaseClipImages();
					mainSprite = null;
				}
				return;
			case 10:
				if (enter) {
					bonusMode = false;
					// Returning to the main menu ends any race still held, for example after
					// quitting from the pause menu.
					if (gameSession != null) {
						gameSession.release();
						gameSession = null;
					}
					// Seven entries, matching the seven cases handled by the main menu logic.
					menuCount = 7;
					headerSprite = new Animator(uiPack, 17, true);
					headerSprite.setAction(0, false);
					headerSprite.setPosition(120, 160);
					menuSprite = new Animator(uiPack, 2, true);
					menuSprite.setPosition(120, 160);
					menuSprite.setActor(2, true, true, true);
					helpSprite = new Animator(uiPack, 13, true);
					helpSprite.setAction(0, false);
					helpSprite.setPosition(120, 160);
					mainSprite = new Animator(uiPack, 2, true);
					mainSprite.setAction(27, false);
					mainSprite.setPosition(120, 160);
				}
				break;
			case 11:
				if (enter) {
					// Each visit to car choice starts from world 0, level 0, so the later screens
					// compute their position again from saved progress.
					GameStorage.world = 0;
					GameStorage.subLevel = 0;
					GameStorage.bonus = 0;
					mainSprite.setActor(9, true, true, true);
					mainSprite.setAction(0 + GameStorage.stage, false);
				} else if ("N73".equals("L7") || "N73".equals("V600") || "N73".equals("E398")) {
					uiPack.releaseImages(new short[] {5, 6, 7, 8});
				}
				return;
			case 12:
				if (enter) {
					// The reset question is wrapped now so paint only draws it; the menu has three
					// entries: play, upgrades and reset.
					pageLines = wrapText(smallFont, resetConfirmText, labelWidth);
					menuCount = 3;
					subCursor = 0;
					mainSprite.setActor(7, true, true, true);
					menuSprite.setActor(7, true, true, true);
				}
				break;
			case 13:
				if (enter) {
					menuSprite = new Animator(uiPack, 8, true);
					menuSprite.setPosition(120, 160);
					mainSprite = new Animator(uiPack, 8, true);
					mainSprite.setPosition(120, 160);
					menuCount = 4;
					// bonus is the level number 0 to 11 with three levels per world, so level 7
					// puts the cursor on world 2.
					GameStorage.world = GameStorage.bonus / 3;
					// unlockedCount becomes one more than the highest open world, checked from
					// world 3 down; if no world is open it keeps its previous value.
					if (GameStorage.worldsOpen[GameStorage.stage][3]) {
						unlockedCount = 4;
					} else if (GameStorage.worldsOpen[GameStorage.stage][2]) {
						unlockedCount = 3;
					} else if (GameStorage.worldsOpen[GameStorage.stage][1]) {
						unlockedCount = 2;
					} else if (GameStorage.worldsOpen[GameStorage.stage][0]) {
						unlockedCount = 1;
					}
				} else if ("N73".equals("L7") || "N73".equals("V600") || "N73".equals("E398")) {
					uiPack.releaseImages(new short[] {4});
				}
				return;
			case 14:
				if (enter) {
					bonusMode = false;
					if (gameSession != null) {
						gameSession.release();
						gameSession = null;
					}
					headerSprite = new Animator(uiPack, 17, true);
					headerSprite.setAction(0, false);
					headerSprite.setPosition(120, 160);
					menuSprite = new Animator(uiPack, 11, true);
					menuSprite.setPosition(120, 160);
					helpSprite = new Animator(uiPack, 13, true);
					helpSprite.setAction(0, false);
					helpSprite.setPosition(120, 160);
					mainSprite = new Animator(uiPack, 11, true);
					mainSprite.setPosition(120, 160);
					badgeSprite = new Animator(uiPack, 11, true);
					badgeSprite.setAction(8, false);
					menuCount = 3;
					// Reopening the world of the last played level restores its sub-level, any
					// other world starts at its first level; for bonus 7 and world 2 subLevel
					// becomes 1, for world 1 it becomes 0 and bonus becomes 3.
					if (GameStorage.world == GameStorage.bonus / 3) {
						GameStorage.subLevel = GameStorage.bonus % 3;
					} else {
						GameStorage.subLevel = 0;
					}
					GameStorage.bonus = GameStorage.world * 3 + GameStorage.subLevel;
					// As for worlds, unlockedCount is one more than the highest open level of the
					// three in this world.
					if (GameStorage.levelsOpen[GameStorage.stage][GameStorage.world * 3 + 2]) {
						unlockedCount = 3;
					} else if (GameStorage.levelsOpen[GameStorage.stage][GameStorage.world * 3 + 1]) {
						unlockedCount = 2;
					} else if (GameStorage.levelsOpen[GameStorage.stage][GameStorage.world * 3]) {
						unlockedCount = 1;
					}
				}
				break;
			case 16:
				if (enter) {
					// Text starts just below the visible area at y 284 and scrolls up. scrollMinY
					// centres it if it fits: 6 lines of 19 pixels give (284 - 114) / 2 = 85. If
					// centring would put it above y 36, it instead stops with the last line ending
					// at 284: 14 lines give 9, so the stop is 284 - 266 = 18.
					pageLines = wrapText(smallFont, introText, 204);
					popupY = 284;
					scrollMinY = (284 - pageLines.length * 19) / 2;
					if (scrollMinY < 36) {
						scrollMinY = 284 - pageLines.length * 19;
					}
				}
				break;
			case 17:
				if (enter) {
					pageLines = wrapText(smallFont, new String[] {carIntroTexts[GameStorage.stage]}, 204);
					popupY = 284;
					scrollMinY = (284 - pageLines.length * 19) / 2;
					if (scrollMinY < 36) {
						scrollMinY = 284 - pageLines.length * 19;
					}
				}
				break;
			case 18:
				if (enter) {
					headerSprite = new Animator(uiPack, 17, true);
					headerSprite.setAction(0, false);
					headerSprite.setPosition(120, 160);
					pageLines = wrapText(smallFont, new String[] {carEndingTexts[GameStorage.stage]}, 204);
					popupY = 284;
					scrollMinY = (284 - pageLines.length * 19) / 2;
					if (scrollMinY < 36) {
						scrollMinY = 284 - pageLines.length * 19;
					}
				}
				break;
			case 20:
				// Race decorations are built only when coming from the loading screen; coming back
				// from the pause menu keeps the sprites already in place.
				if (enter && screenState == 100) {
					headerSprite = new Animator(uiPack, 17, true);
					headerSprite.setPosition(120, 160);
					headerSprite.setAction(0, false);
					mainSprite = new Animator(uiPack, 2, true);
					mainSprite.setAction(19, false);
					mainSprite.setPosition(120, 160);
					menuSprite = new Animator(uiPack, 2, true);
					menuSprite.setPosition(120, 160);
					menuSprite.setActor(2, true, true, false);
					helpSprite = new Animator(uiPack, 13, true);
					helpSprite.setAction(0, false);
					helpSprite.setPosition(120, 160);
					raceSprite = new Animator(effectPack, 21, true);
					raceSprite.setPosition(120, 160);
					raceSprite.setAction(GameStorage.world, false);
					counterSprite = new Animator(effectPack, 24, true);
					counterSprite.setAction(0, false);
					navSprite = new Animator(effectPack, 27, true);
					// Even level numbers play one race track and odd ones the other; the sound
					// screen repeats this choice when it restarts music.
					if (GameStorage.bonus % 2 == 0) {
						GameUtil.playTrack("Mode3.dot", -1);
					} else {
						GameUtil.playTrack("Mode1.dot", -1);
					}
					stepCounter = 0;
				}
				break;
			case 21:
				if (enter) {
					menuCount = 6;
					subCursor = 0;
					// The pause menu has six entries, matching the six cases handled in
					// updateLogic.
					mainSprite = new Animator(uiPack, 2, false);
					mainSprite.setPosition(120, 160);
					mainSprite.setActor(2, true, true, false);
					mainSprite.setAction(19, false);
				}
				break;
			case 30:
				if (enter) {
					// Marks that the shop that follows was reached from a race result.
					bonusMode = true;
					if (gameSession != null) {
						gameSession.release();
						gameSession = null;
					}
					badgeSprite = new Animator(uiPack, 11, true);
					badgeSprite.setAction(8, false);
					badgeSprite.setPosition(badgeX, badgeY);
					headerSprite = new Animator(uiPack, 17, true);
					headerSprite.setAction(0, false);
					headerSprite.setPosition(120, 160);
					mainSprite = new Animator(uiPack, 16, true);
					mainSprite.setAction(0, false);
					mainSprite.setPosition(120, 160);
					if (fullMode) {
						resultSprite = new Animator(effectPack, 22, true);
						resultSprite.setAction(0, false);
					} else {
						resultSprite = new Animator(effectPack, 23, true);
						resultSprite.setAction(0, false);
					}
					resultSprite.setPosition(120, payoutY);
					pointerSprite = new Animator(uiPack, 16, true);
					pointerSprite.setAction(1, false);
					if (fullMode) {
						// Base pay falls by 100 per step of bonusLevel and grows with the world:
						// bonusLevel 1 in world 2 gives (600 - 100) * 3 = 1500. When fullMode is
						// false the base is 0.
						basePay = (600 - bonusLevel * 100) * (1 + GameStorage.world);
						GameUtil.playTrack("Cut Theme.dot", 1);
					} else {
						basePay = 0;
						GameUtil.playTrack("Out Theme.dot", 1);
					}
					// A record bonus of 300 plus 50 per level number, so level 7 pays 650.
					if (selectedRecord == GameStorage.records[GameStorage.bonus]) {
						speedBonus = 300 + GameStorage.bonus * 50;
					} else {
						speedBonus = 0;
					}
					// Combo pay is 50 per world number per combo: world 2 with 3 combos gives 3 *
					// 50 * 3 = 450.
					if (fullMode && comboCount > 0) {
						comboBonus = (GameStorage.world + 1) * 50 * comboCount;
					} else {
						comboBonus = 0;
					}
					// The total is fixed here and credited only when the player confirms the
					// result screen.
					totalPayout = basePay + speedBonus + bonusBase + comboBonus;
				}
				break;
			case 31:
				if (enter) {
					menuCount = 4;
					// The cursor starts on the fourth entry, the coin offer; the three upgrade
					// descriptions are wrapped once at 170 pixels.
					subCursor = 3;
					mainSprite = new Animator(uiPack, 10, true);
					mainSprite.setPosition(120, 160);
					mainSprite.setAction(3, false);
					menuSprite = new Animator(uiPack, 10, true);
					menuSprite.setPosition(120, 160);
					for (int i = 0; i < 3; ++i) {
						upgradeLines[i] = wrapText(smallFont, new String[] {upgradeTexts[i]}, 170);
					}
				} else if (bonusMode) {
					mainSprite = null;
					menuSprite = null;
				}
				return;
			case 32:
				if (enter) {
					// Uses the mainSprite left by the previous screen and only changes its actor
					// and action to the current car.
					mainSprite.setActor(14, true, true, true);
					mainSprite.setAction(GameStorage.stage, false);
					mainSprite.setPosition(120, 160);
					GameUtil.playTrack("Cut Theme.dot", 1);
				}
				break;
			case 40:
				if (enter) {
					mainSprite.setActor(5, true, true, true);
					if ("Nokia".equals("Samsung")) {
						if (GameUtil.musicOn) {
							mainSprite.setAction(1, false);
						} else {
							mainSprite.setAction(0, false);
						}
					} else if (GameUtil.musicOn) {
						// With music on the sprite action equals volumeIndex, 1 to 5; action 0
						// shows music off.
						mainSprite.setAction(1 + volumeIndex - 1, false);
					} else {
						mainSprite.setAction(0, false);
					}
				}
				break;
			case 41:
				if (enter) {
					pageLines = wrapText(smallFont, helpText, textWidthBig);
					// With textWidth 147 this gives 7 visible lines; text is wrapped to the wider
					// textWidthBig.
					visibleLines = textWidth / 19;
					scrollOffset = 0;
					mainSprite.setActor(4, true, true, true);
				}
				break;
			case 42:
				if (enter) {
					pageLines = wrapText(smallFont, aboutText, textWidthBig);
					visibleLines = textWidth / 19;
					scrollOffset = 0;
					mainSprite.setActor(6, true, true, true);
				}
				break;
			case 43:
				if (enter) {
					// Help and about are joined with one empty string between them; wrapText turns
					// it into a single blank line.
					String[] combined = new String[helpText.length + aboutText.length + 1];
					System.arraycopy(helpText, 0, combined, 0, helpText.length);
					System.arraycopy(new String[] {""}, 0, combined, helpText.length, 1);
					System.arraycopy(aboutText, 0, combined, helpText.length + 1, aboutText.length);
					pageLines = wrapText(smallFont, combined, textWidthBig);
					visibleLines = textWidth / 19;
					scrollOffset = 0;
					mainSprite.setActor(4, true, true, true);
				}
				break;
			case 52:
				if (enter) {
					textPanelSprite = new Animator(uiPack, 18, true);
					textPanelSprite.setAction(0, false);
					textPanelSprite.setPosition(120, 160);
					// The text fits between textX margins, 240 - 2 * 27 = 186 pixels, and is
					// centred vertically in the 284 pixel area.
					if (GameStorage.difficulty == 2) {
						pageLines = wrapText(smallFont, activatedText, 240 - textX * 2);
						textY = (284 - pageLines.length * 19) / 2;
					} else {
						pageLines = wrapText(smallFont, activationText, 240 - textX * 2);
						textY = (284 - pageLines.length * 19) / 2;
					}
				}
				break;
			case 53:
				if (enter) {
					textPanelSprite = new Animator(uiPack, 18, true);
					textPanelSprite.setAction(0, false);
					textPanelSprite.setPosition(120, 160);
					// The message changes once the hint for the current world is owned, and paint
					// then shows only the back label.
					if (GameStorage.hintUsed[GameStorage.world]) {
						pageLines = wrapText(smallFont, new String[] {hintOwnedText[0] + worldNames[GameStorage.world] + hintOwnedText[1]}, 240 - textX * 2);
					} else {
						pageLines = wrapText(smallFont, new String[] {hintOfferText[0] + worldNames[GameStorage.world] + hintOfferText[1]}, 240 - textX * 2);
					}
					textY = (284 - pageLines.length * 19) / 2;
				}
				break;
			case 54:
				if (enter) {
					textPanelSprite = new Animator(uiPack, 18, true);
					textPanelSprite.setAction(0, false);
					textPanelSprite.setPosition(120, 160);
					if (GameStorage.helpSeen[GameStorage.world]) {
						pageLines = wrapText(smallFont, new String[] {helpOwnedText[0] + worldNames[GameStorage.world] + helpOwnedText[1]}, 240 - textX * 2);
					} else {
						pageLines = wrapText(smallFont, new String[] {helpOfferText[0] + worldNames[GameStorage.world] + helpOfferText[1]}, 240 - textX * 2);
					}
					textY = (284 - pageLines.length * 19) / 2;
				}
				break;
			case 55:
				if (enter) {
					textPanelSprite = new Animator(uiPack, 18, true);
					textPanelSprite.setAction(0, false);
					textPanelSprite.setPosition(120, 160);
					pageLines = wrapText(smallFont, coinOfferText, 240 - textX * 2);
					textY = (284 - pageLines.length * 19) / 2;
				}
				break;
			case 60:
				if (enter) {
					textPanelSprite = new Animator(uiPack, 18, true);
					textPanelSprite.setAction(0, false);
					textPanelSprite.setPosition(120, 160);
					counterSprite = new Animator(effectPack, 24, true);
					counterSprite.setAction(2, false);
					// Counts first places per group of three levels over all cars, skipping level
					// 0: levels 1 and 2 fall in group 0, so it holds at most 3 * 2 = 6, while
					// levels 3 to 11 fill groups 1 to 3 with at most 9 each, the limits the rule
					// page prints.
					ownedCounts = new int[] {0, 0, 0, 0};
					for (int car = 0; car < 3; ++car) {
						for (int level = 1; level < 12; ++level) {
							if (GameStorage.firstPlaces[car][level]) {
								++ownedCounts[level / 3];
							}
						}
					}
					// The points screen always opens on its first page.
					shopPage = 0;
					pageLines = wrapText(smallFont, pointsText, 240 - textX * 2);
				}
				break;
			case 61:
				if (enter) {
					bonusMode = false;
					// Five entries; the cursor starts on the fourth.
					menuCount = 5;
					subCursor = 3;
					headerSprite = new Animator(uiPack, 17, true);
					headerSprite.setAction(0, false);
					headerSprite.setPosition(120, 160);
					menuSprite = new Animator(uiPack, 2, true);
					menuSprite.setPosition(120, 160);
					menuSprite.setActor(2, true, true, true);
					helpSprite = new Animator(uiPack, 13, true);
					helpSprite.setAction(0, false);
					helpSprite.setPosition(120, 160);
					mainSprite = new Animator(uiPack, 2, true);
					mainSprite.setAction(27, false);
					mainSprite.setPosition(120, 160);
				}
				break;
			case 70:
				if (enter) {
					textPanelSprite = new Animator(uiPack, 18, true);
					textPanelSprite.setAction(0, false);
					textPanelSprite.setPosition(120, 160);
					pageLines = wrapText(smallFont, worldCupPromoText, 240 - textX * 2);
				}
				break;
			case 71:
				if (enter) {
					textPanelSprite = new Animator(uiPack, 18, true);
					textPanelSprite.setAction(0, false);
					textPanelSprite.setPosition(120, 160);
					pageLines = wrapText(smallFont, castlePromoText, 240 - textX * 2);
				}
				break;
			case 90:
				if (enter) {
					// A new helper for every visit; netStep 0 makes the next logic step start the
					// send chosen by pendingAction.
					netTask = new SmsLauncher();
					netStep = 0;
				} else {
					// Wakes the helper before dropping it.
					netTask.wake();
					netTask = null;
				}
				return;
			case 100:
				if (enter) {
					// All menu images are freed and the menu sprites dropped before the race is
					// built, so memory is free for RaceScene; mainSprite becomes the loading
					// animation.
					uiPack.releaseAllImages();
					effectPack.releaseAllImages();
					headerSprite = null;
					helpSprite = null;
					menuSprite = null;
					softKeySprite = null;
					mainSprite = new Animator(uiPack, 3, true);
					mainSprite.setAction(0, false);
					mainSprite.setPosition(120, 160);
					loadProgress = 0;
					GameUtil.stopAudio();
					gameSession = new RaceScene();
				} else {
					// Only menu images are freed when loading ends; race sprites for screen 20 are
					// built by its enter case after this.
					uiPack.releaseAllImages();
					mainSprite = null;
					softKeySprite = null;
				}
				return;
			case 200:
				if (enter) {
					GameUtil.stopAudio();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Prints the line and keeps it in debugLog; it needs debugLog, so it can only be used after
	 * initTables. While a slot is free the line goes into the first null slot.
	 */
	public static void logLine(String line) {
		System.out.println(line);

		int i;
		for (i = 0; i < debugLog.length; ++i) {
			if (debugLog[i] == null) {
				debugLog[i] = line;
				return;
			}
		}

		// Once all eight slots are used every entry moves up one place, the oldest is lost, and
		// the new line takes the last slot.
		for (i = 0; i < debugLog.length; ++i) {
			if (i == debugLog.length - 1) {
				debugLog[i] = line;
			} else {
				debugLog[i] = debugLog[i + 1];
			}
		}
	}

	/** Draws a framed gauge of width max, filled up to value. */
	private static void drawBar(Graphics g, int value, int max, int x, int y) {
		GameUtil.drawRegion(g, barImage, x, y, 0, 6, 2, 8, 0);

		int i;
		for (i = 0; i < max / 13; ++i) {
			GameUtil.drawRegion(g, barImage, x + 2 + 13 * i, y, 2, 6, 13, 8, 0);
		}

		GameUtil.drawRegion(g, barImage, x + 2 + 13 * (max / 13), y, 2, 6, max - 13 * (max / 13), 8, 0);
		GameUtil.drawRegion(g, barImage, x + 2 + max, y, 15, 6, 2, 8, 0);
		GameUtil.drawRegion(g, barImage, x, y + 1, 0, 0, 2, 6, 0);

		for (i = 0; i < value / 11; ++i) {
			GameUtil.drawRegion(g, barImage, x + 2 + 11 * i, y + 1, 3, 0, 11, 6, 0);
		}

		GameUtil.drawRegion(g, barImage, x + 2 + 11 * (value / 11), y + 1, 3, 0, value - 11 * (value / 11), 6, 0);
		GameUtil.drawRegion(g, barImage, x + 2 + value, y + 1, 15, 0, 2, 6, 0);
	}

	/** Draws number groups with a separator glyph between them; align 0 left, 1 centre, 2 right. */
	public static void drawNumberRow(Graphics g, int x, int y, int[] groups, int groupDigits, int separator, int align) {
		// Each group takes groupDigits 8 pixel digits plus one 8 pixel separator cell; the
		// separator after the last group is not counted. Three groups of two digits give a step of
		// 24 and a width of 3 * 24 - 8 = 64, so centring at x starts the row at x - 32.
		int step = (groupDigits + 1) * 8;
		int totalWidth = groups.length * step - 8;
		int i;
		switch (align) {
			case 0:
				for (i = 0; i < groups.length; ++i) {
					// Groups are drawn first and the separators afterwards in the gaps at the end
					// of each step; the separator glyph is separator + 10 in the digit strip,
					// after the ten digits.
					GameUtil.drawDigits(g, x + i * step, y, digitImage, 8, groups[i], groupDigits, 0, 0);
				}

				for (i = 0; i < groups.length - 1; ++i) {
					GameUtil.drawDigits(g, x + (i + 1) * step - 8, y, digitImage, 8, new int[] {separator + 10}, 0, 0);
				}

				return;
			case 1:
				for (i = 0; i < groups.length; ++i) {
					GameUtil.drawDigits(g, x - totalWidth / 2 + i * step, y, digitImage, 8, groups[i], groupDigits, 0, 0);
				}

				for (i = 0; i < groups.length - 1; ++i) {
					GameUtil.drawDigits(g, x - totalWidth / 2 + (i + 1) * step - 8, y, digitImage, 8, new int[] {separator + 10}, 0, 0);
				}

				return;
			case 2:
				for (i = 0; i < groups.length; ++i) {
					GameUtil.drawDigits(g, x - totalWidth + i * step, y, digitImage, 8, groups[i], groupDigits, 0, 0);
				}

				for (i = 0; i < groups.length - 1; ++i) {
					GameUtil.drawDigits(g, x - totalWidth + (i + 1) * step - 8, y, digitImage, 8, new int[] {separator + 10}, 0, 0);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Called when the canvas leaves the screen: the loop stops, the pause overlay is raised so
	 * play does not continue on return, and keys are cleared so no key stays down while key
	 * releases may be missed.
	 */
	protected final void hideNotify() {
		paused = true;
		pauseGame();
		heldKeys = 0;
		prevKeyFlags = 0;
		GameUtil.pauseAudio();
	}

	/**
	 * Resets only the flags the constructor needs; tables and layout wait for initTables in
	 * initCanvas.
	 */
	private static void initDefaults() {
		running = true;
		overlayActive = false;
		paused = false;
		showDebugMenu = false;
		heldKeys = 0;
		prevKeyFlags = 0;
		pressedKeys = 0;
		heldTicks = 0;
	}

	/**
	 * Runs on the game thread at the start of run; screenState is set to -1 so the first
	 * switchState leaves no screen and enters the splash.
	 */
	private void initCanvas() {
		this.setFullScreenMode(true);
		GameUtil.initAudio((byte) 0);
		GameUtil.soundReady = false;
		screenState = -1;
		initTables();
		switchState(0);
	}

	/**
	 * Sets counters, debug options and all layout coordinates; every screen reads these positions,
	 * so this must run before the first switchState.
	 */
	private static void initTables() {
		stepCounter = 0;
		animTick = 0;
		confirmOpen = false;
		transitionPhase = 0;
		bonusMode = false;
		showFps = false;
		carSwitchEnabled = false;
		debugCursor = 0;
		debugOptions = new boolean[] {false, false, false, false, false};
		debugLog = new String[8];
		upgradeLines = new String[3][];
		shownTips = new boolean[] {false, false, false};
		subState = 0;
		shopPage = 0;
		debugTextX = 45;
		debugRowYs = new int[] {110, 130, 150, 170, 190};
		gaugeX = 137;
		gaugeYs = new int[] {263, 278, 293};
		recordLabelX = 70;
		recordYs = new int[] {253, 275};
		recordBarX = 155;
		recordBarY = 257;
		levelBadgeX = 205;
		levelBadgeYs = new int[] {108, 158, 208};
		payoutY = 60;
		// Result rows: record, base pay, record bonus, bonusBase, combo line and total, all
		// centred on x 170 and 24 pixels apart.
		rowXs = new int[] {170, 170, 170, 170, 170, 170};
		rowYs = new int[] {143, 167, 191, 215, 239, 263};
		cursorX = 110;
		cursorY = 148;
		numberX = 120;
		numberY = 118;
		badgeX = 120;
		badgeY = 22;
		upgradeGaugeX = 77;
		upgradeGaugeYs = new int[] {101, 136, 171};
		moneyX = 116;
		moneyY = 64;
		costX = 120;
		costYs = new int[] {213, 254};
		infoX = 120;
		infoY = 80;
		labelWidth = 120;
		yesButtonX = 70;
		yesButtonY = 230;
		noButtonX = 170;
		noButtonY = yesButtonY;
		listTextX = 18;
		listTextY = 95;
		textWidthBig = 204;
		textWidth = 147;
		pageHintX = 120;
		pageHintY = 247;
		wrapWidth = 138;
		linesPerPage = 2;
		// Tutorial text positions for the two speaker sides; index 0 is chosen for speaker codes
		// starting with c.
		entryXs = new int[] {80, 22};
		entryYs = new int[] {11, 267};
		countXs = new int[] {217, 160};
		countYs = new int[] {50, 306};
		titleY = 60;
		scoreLineY = 200;
		listY = 90;
		sideXs = new int[] {15, 225};
		counterRowY = 150;
		textX = 27;
		ruleY = 150;
		softKeyX = 120;
		softKeyYs = new int[] {141, 161};
	}

	/**
	 * True if any key in the mask is down now; masks often combine an arrow with its digit key,
	 * such as 4097 for up or 2.
	 */
	public static final boolean isKeyHeld(int flags) {
		return (heldKeys & flags) != 0;
	}

	public static final boolean isOverlayActive() {
		return overlayActive;
	}

	/**
	 * True if any key in the mask went down since the previous frame; valid only after updateKeys
	 * in the same updateLogic call.
	 */
	public static final boolean isKeyPressed(int flags) {
		return (pressedKeys & flags) != 0;
	}

	/**
	 * FullCanvas reports arrow, select and soft keys as negative codes, so after Math.abs codes 1
	 * to 4 are up, down, left and right, 5 select, 6 and 7 the left and right soft keys, 11
	 * another function key, 35 hash, 42 star and 48 to 57 the digits 0 to 9. Each gets its own
	 * bit: 1 to 64 for codes 1 to 7, 128 for 11, 256 and 512 for hash and star, and 1024 to 524288
	 * for the digits. Other codes give 0 and are ignored.
	 */
	private static int keyCodeToFlag(int keyCode) {
		switch (keyCode) {
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 4;
			case 4:
				return 8;
			case 5:
				return 16;
			case 6:
				return 32;
			case 7:
				return 64;
			case 11:
				return 128;
			case 35:
				return 256;
			case 42:
				return 512;
			case 48:
				return 1024;
			case 49:
				return 2048;
			case 50:
				return 4096;
			case 51:
				return 8192;
			case 52:
				return 16384;
			case 53:
				return 32768;
			case 54:
				return 65536;
			case 55:
				return 131072;
			case 56:
				return 262144;
			case 57:
				return 524288;
			default:
				return 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		if (paused) {
			return;
		}
		// Math.abs folds negative FullCanvas codes onto the positive ones keyCodeToFlag knows.
		int code = Math.abs(keyCode);
		// Locks the same monitor as the static synchronized updateKeys, so a press never lands
		// between its read and its write of heldKeys.
		synchronized (RacerCanvas.class) {
			heldKeys |= keyCodeToFlag(code);
		}
	}

	protected final void keyReleased(int keyCode) {
		int code = Math.abs(keyCode);
		synchronized (RacerCanvas.class) {
			heldKeys &= ~keyCodeToFlag(code);
		}
	}

	/**
	 * New presses are bits set now that were clear last frame: prevKeyFlags 0b01 and heldKeys 0b11
	 * give pressedKeys 0b10.
	 */
	private static synchronized void updateKeys() {
		pressedKeys = (prevKeyFlags ^ heldKeys) & heldKeys;
		prevKeyFlags = heldKeys;
		if (heldKeys == 0) {
			heldTicks = 0;
		} else {
			++heldTicks;
		}
		// the two soft keys only count once per press
		heldKeys &= ~0x20;
		// The soft key bits are cleared only after prevKeyFlags has stored them, so the next frame
		// does not count them again and isKeyHeld never sees a soft key for more than one frame.
		heldKeys &= ~0x40;
	}

	/** Breaks the texts into lines no wider than maxWidth, keeping a following punctuation mark on the line. */
	private static String[] wrapText(Font font, String[] src, int maxWidth) {
		int lineCount = 0;
		int totalLines = 0;
		int charWidth = font.stringWidth("\u554a");

		int end;
		int srcIndex = 0;
		while (srcIndex < src.length) {
			int start = 0;

			while (true) {
				end = Math.min(src[srcIndex].length(), start + maxWidth / charWidth);
				String piece = src[srcIndex].substring(start, end);
				if (font.stringWidth(piece) < maxWidth) {
					// A line that already reaches the end of its string is kept as is; otherwise
					// end is pushed one past the first too-wide length and then stepped back one.
					if (end < src[srcIndex].length()) {
						for (; font.stringWidth(piece) < maxWidth; piece = src[srcIndex].substring(start, end)) {
							++end;
							if (end > src[srcIndex].length()) {
								break;
							}
						}

						--end;
					}
				} else if (font.stringWidth(piece) > maxWidth) {
					for (; font.stringWidth(piece) > maxWidth; piece = src[srcIndex].substring(start, end)) {
						--end;
					}
				}

				// A comma, period, exclamation mark, question mark or colon right after the break
				// is pulled onto the line even if that makes it slightly wider, so no line starts
				// with one of them.
				if (end + 1 <= src[srcIndex].length() && (src[srcIndex].substring(end, end + 1).equals(",") || src[srcIndex].substring(end, end + 1).equals(".") || src[srcIndex].substring(end, end + 1).equals("!") || src[srcIndex].substring(end, end + 1).equals("?") || src[srcIndex].substring(end, end + 1).equals(":"))) {
					++end;
				}

				++lineCount;
				// Each source string always ends its own line, so separate entries of src never
				// share a line.
				if (end == src[srcIndex].length()) {
					totalLines = lineCount;
					++srcIndex;
					break;
				}

				start = end;
			}
		}

		String[] result = new String[totalLines];
		int lineIdx = 0;

		int lineIndex = 0;
		while (lineIndex < src.length) {
			int start = 0;

			while (true) {
				end = Math.min(src[lineIndex].length(), start + maxWidth / charWidth);
				String piece = src[lineIndex].substring(start, end);
				if (font.stringWidth(piece) < maxWidth) {
					if (end < src[lineIndex].length()) {
						for (; font.stringWidth(piece) < maxWidth; piece = src[lineIndex].substring(start, end)) {
							++end;
							if (end > src[lineIndex].length()) {
								break;
							}
						}

						--end;
					}
				} else if (font.stringWidth(piece) > maxWidth) {
					for (; font.stringWidth(piece) > maxWidth; piece = src[lineIndex].substring(start, end)) {
						--end;
					}
				}

				if (end + 1 <= src[lineIndex].length() && (src[lineIndex].substring(end, end + 1).equals(",") || src[lineIndex].substring(end, end + 1).equals(".") || src[lineIndex].substring(end, end + 1).equals("!") || src[lineIndex].substring(end, end + 1).equals("?") || src[lineIndex].substring(end, end + 1).equals(":"))) {
					++end;
				}

				result[lineIdx] = src[lineIndex].substring(start, end);
				++lineIdx;
				if (end == src[lineIndex].length()) {
					++lineIndex;
					break;
				}

				start = end;
			}
		}

		return result;
	}

	/**
	 * Clears the whole 240 by 320 screen to black every frame and draws only the current screen
	 * from shared state, then the overlays in order: pause notice, debug menu, FPS and log. While
	 * a deferred switch is pending only the loading message is drawn.
	 */
	protected final void paint(Graphics g) {
		currentGraphics = g;
		g.setFont(smallFont);
		g.setColor(0);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		if (transitionPhase == -1) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(16777215);
			g.drawString("\u8f7d\u5165\u4e2d...\u8bf7\u7a0d\u5019", 120, 284, 17);
		} else {
			switch (screenState) {
				case 0:
					if (splashSprite != null) {
						splashSprite.draw(g);
					}
					break;
				case 1:
				case 2:
					mainSprite.draw(g);
					break;
				case 10:
					// Actions 0, 11 and 27 are intro animations; the else branch plays them and
					// swaps in the steady action 26 when they finish, while this branch draws the
					// steady frame and the entries.
					if (mainSprite.getAction() != 0 && mainSprite.getAction() != 11 && mainSprite.getAction() != 27) {
						headerSprite.draw(g);
						mainSprite.setAction(26, false);
						mainSprite.draw(g);

						for (int menuIndex = 0; menuIndex < menuCount; ++menuIndex) {
							if (menuIndex > 0 && menuIndex < 4) {
								// Entries 1 to 3 use actions 28 to 30, and the others use 12 +
								// index, so entries 0, 4, 5 and 6 use 12, 16, 17 and 18; frame 0
								// marks the entry under the cursor.
								menuSprite.setAction(27 + menuIndex, false);
							} else {
								menuSprite.setAction(12 + menuIndex, false);
							}

							if (menuCursor == menuIndex) {
								menuSprite.setFrame(0);
							} else {
								menuSprite.setFrame(1);
							}

							menuSprite.draw(g);
						}
					} else {
						headerSprite.draw(g);
						mainSprite.draw(g);
						if (mainSprite.advance(false)) {
							mainSprite.setAction(26, false);
						}
					}
					break;
				case 11:
					mainSprite.draw(g);
					// Speed is shown as (speed - 180) * 2 / 3 so a speed of 270 fills 60 pixels;
					// the frame width uses the top level of the same table, so the bar shows
					// progress toward the maximum upgrade.
					drawBar(g, (GameData.speedLevels[GameStorage.stage][GameStorage.upgrades[GameStorage.stage][0]] - 180) * 2 / 3, (GameData.speedLevels[GameStorage.stage][GameData.speedLevels[GameStorage.stage].length - 1] - 180) * 2 / 3, gaugeX, gaugeYs[0]);
					drawBar(g, GameData.accelLevels[GameStorage.stage][GameStorage.upgrades[GameStorage.stage][1]], GameData.accelLevels[GameStorage.stage][GameData.accelLevels[GameStorage.stage].length - 1], gaugeX, gaugeYs[1]);
					drawBar(g, GameData.safetyLevels[GameStorage.stage][GameStorage.upgrades[GameStorage.stage][2]] - 20, GameData.safetyLevels[GameStorage.stage][GameData.safetyLevels[GameStorage.stage].length - 1] - 20, gaugeX, gaugeYs[2]);
					break;
				case 12:
					headerSprite.draw(g);
					if (confirmOpen) {
						mainSprite.setAction(3, false);
						mainSprite.draw(g);

						for (int i = 0; i < pageLines.length; ++i) {
							GameUtil.drawText(g, pageLines[i], infoX, infoY + i * 20, 16776960, 140353, 17);
						}

						GameUtil.drawText(g, "\u662f", yesButtonX, yesButtonY, 16776960, 140353, 17);
						GameUtil.drawText(g, "\u5426", noButtonX, noButtonY, 16776960, 140353, 17);
					} else {
						mainSprite.setAction(3, false);
						mainSprite.draw(g);

						for (int menuIndex = 0; menuIndex < menuCount; ++menuIndex) {
							menuSprite.setAction(menuIndex, false);
							if (menuIndex == subCursor) {
								menuSprite.setFrame(0);
							} else {
								menuSprite.setFrame(1);
							}

							menuSprite.draw(g);
						}
					}

					helpSprite.draw(g);
					helpSprite.advance(true);
					break;
				case 13:
					headerSprite.draw(g);
					mainSprite.setAction(12, false);
					mainSprite.draw(g);

					for (int menuIndex = 0; menuIndex < menuCount; ++menuIndex) {
						// Each world has three actions: 3n for the current one, 3n + 1 for open
						// and 3n + 2 for locked. With world 1 current and 3 unlocked, worlds 0 to
						// 3 use actions 1, 3, 7 and 11.
						int action = menuIndex * 3;
						if (menuIndex != GameStorage.world) {
							if (menuIndex < unlockedCount) {
								++action;
							} else {
								action += 2;
							}
						}

						menuSprite.setAction(0 + action, false);
						menuSprite.setFrame(animTick % menuSprite.getFrameCount());
						menuSprite.draw(g);
					}
					break;
				case 14:
					headerSprite.draw(g);
					mainSprite.setAction(7, false);
					mainSprite.draw(g);
					mainSprite.setAction(0 + GameStorage.world, false);
					mainSprite.draw(g);

					for (int menuIndex = 0; menuIndex < menuCount; ++menuIndex) {
						menuSprite.setAction(4 + menuIndex, false);
						// Frame 0 is the chosen level, 1 an open one and 2 a locked one; a badge
						// marks levels with a stored first place.
						if (menuIndex == GameStorage.subLevel) {
							menuSprite.setFrame(0);
						} else if (menuIndex < unlockedCount) {
							menuSprite.setFrame(1);
						} else {
							menuSprite.setFrame(2);
						}

						menuSprite.draw(g);
						if (GameStorage.firstPlaces[GameStorage.stage][GameStorage.world * 3 + menuIndex]) {
							badgeSprite.setAction(8, false);
							badgeSprite.setPosition(levelBadgeX, levelBadgeYs[menuIndex]);
							badgeSprite.draw(g);
						}
					}

					g.setClip(0, 0, 240, 320);
					g.setColor(16776960);
					GameUtil.drawText(g, "\u5f53\u524d\u7eaa\u5f55", recordLabelX, recordYs[0], 16776960, 140353, 17);
					drawNumberRow(g, recordBarX, recordBarY, GameUtil.toDigits(GameStorage.records[GameStorage.bonus], 2), 2, 0, 1);
					// The goal text differs when the required position for this level is 1.
					if (requiredRanks[GameStorage.bonus] == 1) {
						GameUtil.drawText(g, "\u83b7\u5f97\u7b2c" + requiredRanks[GameStorage.bonus] + "\u540d" + "\u8fc7\u5173", 120, recordYs[1], 16776960, 140353, 17);
					} else {
						GameUtil.drawText(g, "\u83b7\u5f97\u524d" + requiredRanks[GameStorage.bonus] + "\u540d" + "\u8fc7\u5173", 120, recordYs[1], 16776960, 140353, 17);
					}
					break;
				case 16:
				case 17:
				case 18:
					headerSprite.draw(g);
					// Clipping to y 36 to 284 hides scrolling lines while they pass under the
					// header or the bottom label area.
					g.setClip(0, 36, 240, 248);
					g.setColor(16777215);

					for (int i = 0; i < pageLines.length; ++i) {
						g.drawString(pageLines[i], 18, popupY + i * 19, 0);
					}

					g.setClip(0, 0, 240, 320);
					g.drawString("\u8df3\u8fc7", 204, 301, 17);
					break;
				case 20:
					gameSession.render();
					switch (subState) {
						case 0:
							raceSprite.draw(g);
							break;
						case 1: {
							// Even entries of the dialog row are speaker codes: a first character
							// c means side 0, anything else side 1, and the rest is the pose
							// number. c2 gives action 2, and a side 1 code with pose 1 gives
							// action 4.
							int side = tutorialDialogs[GameStorage.stage * 4 + GameStorage.world][entryIndex * 2].substring(0, 1).equals("c") ? 0 : 1;
							int pose = Integer.parseInt(tutorialDialogs[GameStorage.stage * 4 + GameStorage.world][entryIndex * 2].substring(1));
							dialogSprite.setAction(side * 3 + pose, false);
							dialogSprite.draw(g);
							g.setClip(0, 0, 240, 320);
							g.setColor(16777215);

							for (int line = linePage * linesPerPage; line < Math.min((linePage + 1) * linesPerPage, wrappedLines.length); ++line) {
								g.drawString(wrappedLines[line], entryXs[side], entryYs[side] + line % linesPerPage * 19, 0);
							}

							counterSprite.setPosition(countXs[side], countYs[side]);
							counterSprite.draw(g);
							counterSprite.advance(true);
							break;
						}
						default:
							break;
					}

					navSprite.setAction(1, false);
					navSprite.setPosition(6, 314);
					navSprite.draw(g);
					navSprite.setAction(0, false);
					navSprite.setPosition(234, 314);
					navSprite.draw(g);
					break;
				case 21:
					// Actions 5 and 19 are the pause menu's opening animations; when one finishes
					// the steady action 10 replaces it.
					if (mainSprite.getAction() != 5 && mainSprite.getAction() != 19) {
						headerSprite.draw(g);
						mainSprite.setAction(10, false);
						mainSprite.draw(g);

						for (int menuIndex = 0; menuIndex < menuCount; ++menuIndex) {
							menuSprite.setAction(20 + menuIndex, false);
							if (subCursor == menuIndex) {
								menuSprite.setFrame(0);
							} else {
								menuSprite.setFrame(1);
							}

							menuSprite.draw(g);
						}
					} else {
						mainSprite.draw(g);
						if (mainSprite.advance(false)) {
							mainSprite.setAction(10, false);
						}
					}

					helpSprite.draw(g);
					helpSprite.advance(true);
					break;
				case 30:
					headerSprite.draw(g);
					mainSprite.draw(g);
					resultSprite.draw(g);
					resultSprite.advance(true);
					if (bonusLevel == 1) {
						badgeSprite.draw(g);
					}

					GameUtil.drawDigits(g, numberX, numberY, digitImage, 8, bonusLevel, 1, 1, 17);
					drawNumberRow(g, rowXs[0], rowYs[0], GameUtil.toDigits(selectedRecord, 2), 2, 0, 1);
					if (selectedRecord == GameStorage.records[GameStorage.bonus] && animTick % 8 < 4) {
						pointerSprite.setPosition(cursorX, cursorY);
						pointerSprite.draw(g);
					}

					GameUtil.drawDigits(g, rowXs[1], rowYs[1], digitImage, 8, basePay, 1, 1, 17);
					GameUtil.drawDigits(g, rowXs[2], rowYs[2], digitImage, 8, speedBonus, 1, 1, 17);
					GameUtil.drawDigits(g, rowXs[3], rowYs[3], digitImage, 8, bonusBase, 1, 1, 17);
					if (fullMode && comboCount > 0) {
						// The combo row is written as amount, glyph 14, count, glyph 15 and
						// product, each glyph 9 pixels wide. World 2 with 3 combos gives 150, 3
						// and 450, so the width is (3 + 1 + 3 + 2) * 9 - 1 = 80 and the row starts
						// 40 pixels left of rowXs[4].
						int rowWidth = (Integer.toString((GameStorage.world + 1) * 50).length() + Integer.toString(comboCount).length() + Integer.toString((GameStorage.world + 1) * 50 * comboCount).length() + 2) * 9 - 1;
						GameUtil.drawDigits(g, rowXs[4] - rowWidth / 2, rowYs[4], digitImage, 8, (GameStorage.world + 1) * 50, 1, 1, 0);
						GameUtil.drawDigits(g, rowXs[4] - rowWidth / 2 + Integer.toString((GameStorage.world + 1) * 50).length() * 9, rowYs[4], digitImage, 8, new int[] {14}, 0, 0);
						GameUtil.drawDigits(g, rowXs[4] - rowWidth / 2 + (Integer.toString((GameStorage.world + 1) * 50).length() + 1) * 9, rowYs[4], digitImage, 8, comboCount, 1, 1, 0);
						GameUtil.drawDigits(g, rowXs[4] - rowWidth / 2 + (Integer.toString((GameStorage.world + 1) * 50).length() + Integer.toString(comboCount).length() + 1) * 9, rowYs[4], digitImage, 8, new int[] {15}, 0, 0);
						GameUtil.drawDigits(g, rowXs[4] - rowWidth / 2 + (Integer.toString((GameStorage.world + 1) * 50).length() + Integer.toString(comboCount).length() + 2) * 9, rowYs[4], digitImage, 8, (GameStorage.world + 1) * 50 * comboCount, 1, 1, 0);
					} else {
						GameUtil.drawDigits(g, rowXs[4], rowYs[4], digitImage, 8, 0, 1, 1, 17);
					}

					GameUtil.drawDigits(g, rowXs[5], rowYs[5], digitImage, 8, totalPayout, 1, 1, 17);
					break;
				case 31:
					// Shop actions 3 to 6 follow the cursor.
					mainSprite.setAction(3 + subCursor, false);
					mainSprite.draw(g);
					GameUtil.drawDigits(g, moneyX, moneyY, digitImage, 8, GameStorage.credits, 1, 1, 17);
					drawBar(g, (GameData.speedLevels[GameStorage.stage][GameStorage.upgrades[GameStorage.stage][0]] - 180) * 2 / 3, (GameData.speedLevels[GameStorage.stage][GameData.speedLevels[GameStorage.stage].length - 1] - 180) * 2 / 3, upgradeGaugeX, upgradeGaugeYs[0]);
					drawBar(g, GameData.accelLevels[GameStorage.stage][GameStorage.upgrades[GameStorage.stage][1]], GameData.accelLevels[GameStorage.stage][GameData.accelLevels[GameStorage.stage].length - 1], upgradeGaugeX, upgradeGaugeYs[1]);
					drawBar(g, GameData.safetyLevels[GameStorage.stage][GameStorage.upgrades[GameStorage.stage][2]] - 20, GameData.safetyLevels[GameStorage.stage][GameData.safetyLevels[GameStorage.stage].length - 1] - 20, upgradeGaugeX, upgradeGaugeYs[2]);
					switch (subCursor) {
						case 0:
							// The cost line appears only below the top level; the price is
							// upgradeCosts at the current level of that upgrade, the same value
							// the purchase logic charges.
							if (GameStorage.upgrades[GameStorage.stage][0] < GameData.speedLevels[GameStorage.stage].length - 1) {
								for (int i = 0; i < upgradeLines[subCursor].length; ++i) {
									GameUtil.drawText(g, upgradeLines[subCursor][i], costX, costYs[0] + i * 19, 16776960, 140353, 17);
								}

								GameUtil.drawText(g, "\u5347\u7ea7\u9700\u8981" + upgradeCosts[GameStorage.upgrades[GameStorage.stage][0]] + "\u91d1\u5e01", costX, costYs[1], 16776960, 140353, 17);
							} else {
								GameUtil.drawText(g, "\u901f\u5ea6\u5df2\u7ecf\u8fbe\u5230\u9876\u7ea7", costX, costYs[0], 16776960, 140353, 17);
							}
							break;
						case 1:
							if (GameStorage.upgrades[GameStorage.stage][1] < GameData.accelLevels[GameStorage.stage].length - 1) {
								for (int i = 0; i < upgradeLines[subCursor].length; ++i) {
									GameUtil.drawText(g, upgradeLines[subCursor][i], costX, costYs[0] + i * 19, 16776960, 140353, 17);
								}

								GameUtil.drawText(g, "\u5347\u7ea7\u9700\u8981" + upgradeCosts[GameStorage.upgrades[GameStorage.stage][1]] + "\u91d1\u5e01", costX, costYs[1], 16776960, 140353, 17);
							} else {
								GameUtil.drawText(g, "\u52a0\u901f\u529b\u5df2\u7ecf\u8fbe\u5230\u9876\u7ea7", costX, costYs[0], 16776960, 140353, 17);
							}
							break;
						case 2:
							if (GameStorage.upgrades[GameStorage.stage][2] < GameData.safetyLevels[GameStorage.stage].length - 1) {
								for (int i = 0; i < upgradeLines[subCursor].length; ++i) {
									GameUtil.drawText(g, upgradeLines[subCursor][i], costX, costYs[0] + i * 19, 16776960, 140353, 17);
								}

								GameUtil.drawText(g, "\u5347\u7ea7\u9700\u8981" + upgradeCosts[GameStorage.upgrades[GameStorage.stage][2]] + "\u91d1\u5e01", costX, costYs[1], 16776960, 140353, 17);
							} else {
								GameUtil.drawText(g, "\u5b89\u5168\u6027\u5df2\u7ecf\u8fbe\u5230\u9876\u7ea7", costX, costYs[0], 16776960, 140353, 17);
							}
							break;
						case 3:
							GameUtil.drawText(g, "\u6fc0\u6d3b", costX, costYs[0], 16776960, 140353, 17);
							GameUtil.drawText(g, "\u7acb\u523b\u83b7\u5f9750000\u91d1\u5e01", costX, costYs[1], 16776960, 140353, 17);
							break;
						default:
							break;
					}

					// Soft key labels depend on the path: from results they show continue and
					// back, from the car menu only back.
					if (bonusMode) {
						if (fullMode) {
							menuSprite.setAction(7, false);
							menuSprite.draw(g);
						} else {
							menuSprite.setAction(10, false);
							menuSprite.draw(g);
						}

						menuSprite.setAction(8, false);
						menuSprite.draw(g);
					} else {
						menuSprite.setAction(9, false);
						menuSprite.draw(g);
					}
					break;
				case 32:
					mainSprite.draw(g);
					mainSprite.advance(true);
					break;
				case 40:
					if (previousState == 10) {
						headerSprite.draw(g);
					}

					mainSprite.draw(g);
					break;
				case 41:
				case 42:
				case 43:
					if (previousState == 10) {
						headerSprite.draw(g);
					}

					mainSprite.draw(g);
					g.setClip(0, 0, 240, 320);
					g.setColor(16777215);

					// Shows visibleLines lines starting at scrollOffset; the page hint appears
					// only if the text is longer than one page.
					for (int line = scrollOffset; line < Math.min(pageLines.length, scrollOffset + visibleLines); ++line) {
						g.drawString(pageLines[line], listTextX, listTextY + (line - scrollOffset) * 19, 0);
					}

					if (pageLines.length > visibleLines) {
						GameUtil.drawText(g, "\u6309\u4e0a\u4e0b\u952e\u7ffb\u9875", pageHintX, pageHintY, 16776960, 140353, 17);
					}
					break;
				case 52:
					textPanelSprite.draw(g);
					g.setClip(0, 0, 240, 320);
					g.setColor(16777215);

					for (int i = 0; i < pageLines.length; ++i) {
						g.drawString(pageLines[i], textX, textY + i * 19, 0);
					}

					// With difficulty 2 the activation offer shows only the back label, matching
					// the logic that then ignores the left soft key.
					if (GameStorage.difficulty == 2) {
						g.drawString("\u8fd4\u56de", 204, 301, 17);
					} else {
						g.drawString("\u8d2d\u4e70", 36, 301, 17);
						g.drawString("\u8fd4\u56de", 204, 301, 17);
					}
					break;
				case 53:
					textPanelSprite.draw(g);
					g.setClip(0, 0, 240, 320);
					g.setColor(16777215);

					for (int i = 0; i < pageLines.length; ++i) {
						g.drawString(pageLines[i], textX, textY + i * 19, 0);
					}

					if (GameStorage.hintUsed[GameStorage.world]) {
						g.drawString("\u8fd4\u56de", 204, 301, 17);
					} else {
						g.drawString("\u8d2d\u4e70", 36, 301, 17);
						g.drawString("\u8fd4\u56de", 204, 301, 17);
					}
					break;
				case 54:
					textPanelSprite.draw(g);
					g.setClip(0, 0, 240, 320);
					g.setColor(16777215);

					for (int i = 0; i < pageLines.length; ++i) {
						g.drawString(pageLines[i], textX, textY + i * 19, 0);
					}

					if (GameStorage.helpSeen[GameStorage.world]) {
						g.drawString("\u8fd4\u56de", 204, 301, 17);
					} else {
						g.drawString("\u8d2d\u4e70", 36, 301, 17);
						g.drawString("\u8fd4\u56de", 204, 301, 17);
					}
					break;
				case 55:
					textPanelSprite.draw(g);
					g.setClip(0, 0, 240, 320);
					g.setColor(16777215);

					for (int i = 0; i < pageLines.length; ++i) {
						g.drawString(pageLines[i], textX, textY + i * 19, 0);
					}

					g.drawString("\u8d2d\u4e70", 36, 301, 17);
					g.drawString("\u8fd4\u56de", 204, 301, 17);
					break;
				case 60:
					textPanelSprite.draw(g);
					g.setClip(0, 0, 240, 320);
					g.setColor(16777215);
					switch (shopPage) {
						case 0:
							g.drawString("QQ\u6e38\u620f\u79ef\u5206", 120, titleY, 17);

							for (int i = 0; i < pageLines.length; ++i) {
								g.drawString(pageLines[i], textX, listY + i * 19, 0);
							}

							// The points page shows the stored score next to the text; page 1
							// shows the number being typed followed by an underscore cursor.
							g.drawString("QQ\u6e38\u620f\u79ef\u5206:" + GameStorage.points, 120, scoreLineY, 17);
							counterSprite.setAction(2, false);
							counterSprite.setPosition(sideXs[1], counterRowY);
							counterSprite.setFrame(animTick % counterSprite.getFrameCount());
							counterSprite.draw(g);
							g.setClip(0, 0, 240, 320);
							g.setColor(16777215);
							g.drawString("\u514d\u8d39\u4e0a\u4f20", 36, 301, 17);
							g.drawString("\u8fd4\u56de", 204, 301, 17);
							break;
						case 1:
							g.drawString("QQ\u6e38\u620f\u79ef\u5206\u4e0a\u4f20", 120, titleY, 17);

							for (int i = 0; i < pageLines.length; ++i) {
								g.drawString(pageLines[i], textX, listY + i * 19, 0);
							}

							g.drawString(GameStorage.qqNumber.toString() + "_", 120, scoreLineY, 17);
							g.drawString("\u786e\u5b9a", 36, 301, 17);
							g.drawString("\u53d6\u6d88", 204, 301, 17);
							break;
						case 2:
							g.drawString("QQ\u624b\u6e38PK\u53f0", 120, titleY, 17);

							for (int i = 0; i < pageLines.length; ++i) {
								g.drawString(pageLines[i], textX, listY + i * 19, 0);
							}

							counterSprite.setAction(1, false);
							counterSprite.setPosition(sideXs[0], counterRowY);
							counterSprite.setFrame(animTick % counterSprite.getFrameCount());
							counterSprite.draw(g);
							counterSprite.setAction(2, false);
							counterSprite.setPosition(sideXs[1], counterRowY);
							counterSprite.setFrame(animTick % counterSprite.getFrameCount());
							counterSprite.draw(g);
							g.setClip(0, 0, 240, 320);
							g.setColor(16777215);
							g.drawString("\u624b\u6e38PK\u53f0", 36, 301, 17);
							g.drawString("\u8fd4\u56de", 204, 301, 17);
							break;
						case 3:
							g.drawString("\u79ef\u5206\u5151\u6362\u89c4\u5219", 120, titleY, 17);

							for (int i = 0; i < pageLines.length; ++i) {
								g.drawString(pageLines[i], textX, listY + i * 19, 0);
							}

							for (int i = 0; i < 4; ++i) {
								// Each rule line shows the group's count against its maximum, 6
								// for the first group and 9 for the others, as worked out when the
								// screen opened.
								g.drawString(ruleLabels[i] + " " + ownedCounts[i] + "/" + (i == 0 ? "6" : "9"), 120, ruleY + i * 19, 17);
							}

							g.drawString(ruleLabels[4] + " " + (ownedCounts[0] + ownedCounts[1] + ownedCounts[2] + ownedCounts[3]) + "*3=" + GameStorage.points, 120, ruleY + 76, 17);
							counterSprite.setAction(1, false);
							counterSprite.setPosition(sideXs[0], counterRowY);
							counterSprite.setFrame(animTick % counterSprite.getFrameCount());
							counterSprite.draw(g);
							g.setClip(0, 0, 240, 320);
							g.setColor(16777215);
							g.drawString("\u8fd4\u56de", 204, 301, 17);
							break;
						default:
							break;
					}
					break;
				case 61:
					if (mainSprite.getAction() != 0 && mainSprite.getAction() != 11 && mainSprite.getAction() != 27) {
						headerSprite.draw(g);
						mainSprite.setAction(26, false);
						mainSprite.draw(g);

						for (int menuIndex = 0; menuIndex < menuCount; ++menuIndex) {
							menuSprite.setAction(31 + menuIndex, false);
							if (subCursor == menuIndex) {
								menuSprite.setFrame(0);
							} else {
								menuSprite.setFrame(1);
							}

							menuSprite.draw(g);
						}
					} else {
						headerSprite.draw(g);
						mainSprite.draw(g);
						// Unlike the main menu, this menu swaps to the steady action two frames
						// before the intro ends, and advances the sprite afterwards.
						if (mainSprite.getFrameIndex() == mainSprite.getFrameCount() - 2) {
							mainSprite.setAction(26, false);
						}

						mainSprite.advance(false);
					}
					break;
				case 70:
					textPanelSprite.draw(g);
					g.setClip(0, 0, 240, 320);
					g.setColor(16777215);
					g.drawString("\u4e16\u754c\u676f\u4e4b\u8def-2009", 120, titleY, 17);

					for (int i = 0; i < pageLines.length; ++i) {
						g.drawString(pageLines[i], textX, listY + i * 19, 0);
					}

					g.drawString("\u4e0b\u8f7d", 36, 301, 17);
					g.drawString("\u8fd4\u56de", 204, 301, 17);
					break;
				case 71:
					textPanelSprite.draw(g);
					g.setClip(0, 0, 240, 320);
					g.setColor(16777215);
					g.drawString("\u5438\u8840\u9b3c\u4e4b\u6076\u9b54\u57ce\u5821", 120, titleY, 17);

					for (int i = 0; i < pageLines.length; ++i) {
						g.drawString(pageLines[i], textX, listY + i * 19, 0);
					}

					g.drawString("\u4e0b\u8f7d", 36, 301, 17);
					g.drawString("\u9000\u51fa\u6e38\u620f", 204, 301, 17);
					break;
				case 90:
					g.setClip(0, 0, 240, 320);
					// Text depends on the request and netTask.state: 2 shows success, 1 failure,
					// and any other value the waiting message; only netStep 1, and 4 for
					// activation, has text.
					switch (pendingAction) {
						case 0:
							switch (netStep) {
								case 1:
									if (netTask.state == 2) {
										g.setColor(16777215);
										g.drawString("\u79ef\u5206\u4e0a\u4f20\u6210\u529f!", 120, 160, 17);
									} else if (netTask.state == 1) {
										g.setColor(16777215);
										g.drawString("\u79ef\u5206\u4e0a\u4f20\u5931\u8d25.", 120, 160, 17);
									} else {
										g.setColor(16777215);
										g.drawString("QQ\u53f7\u7801:" + GameStorage.qqNumber, 120, 122, 17);
										g.drawString("\u79ef\u5206:" + GameStorage.points, 120, 141, 17);
										g.drawString("\u79ef\u5206\u4e0a\u4f20\u4e2d...", 120, 160, 17);
									}
									break;
								default:
									break;
							}
							break;
						case 1:
							switch (netStep) {
								case 1:
									if (netTask.state == 2) {
										g.setColor(16777215);
										g.drawString("[\u7531lp\u6fc0\u6d3b\u5206\u4eab]", 120, 160, 17);
									} else if (netTask.state == 1) {
										g.setColor(16777215);
										g.drawString("\u6fc0\u6d3b\u5931\u8d25.", 120, 160, 17);
									} else {
										g.setColor(16777215);
										g.drawString("\u6fc0\u6d3b\u7b2c\u4e00\u6b21", 120, 141, 17);
										g.drawString("\u6b63\u5728\u6fc0\u6d3b...", 120, 160, 17);
									}
									break;
								case 4:
									if (netTask.state == 2) {
										g.setColor(16777215);
										g.drawString("[\u7531lp\u6fc0\u6d3b\u5206\u4eab]", 120, 160, 17);
									} else if (netTask.state == 1) {
										g.setColor(16777215);
										g.drawString("\u6fc0\u6d3b\u5931\u8d25.", 120, 160, 17);
									} else {
										g.setColor(16777215);
										g.drawString("\u6fc0\u6d3b\u7b2c\u4e8c\u6b21", 120, 141, 17);
										g.drawString("\u6b63\u5728\u6fc0\u6d3b...", 120, 160, 17);
									}
									break;
								default:
									break;
							}
							break;
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
							switch (netStep) {
								case 1:
									if (netTask.state == 2) {
										g.setColor(16777215);
										g.drawString("[\u7531lp\u6fc0\u6d3b\u5206\u4eab]", 120, 160, 17);
									} else if (netTask.state == 1) {
										g.setColor(16777215);
										g.drawString("\u6fc0\u6d3b\u5931\u8d25.", 120, 160, 17);
									} else {
										g.setColor(16777215);
										g.drawString("\u3000", 120, 141, 17);
										g.drawString("\u6b63\u5728\u6fc0\u6d3b...", 120, 160, 17);
									}
									break;
								default:
									break;
							}
							break;
						case 20:
							switch (netStep) {
								case 1:
									if (netTask.state == 2) {
										g.setColor(16777215);
										g.drawString("[\u7531lp\u6fc0\u6d3b\u5206\u4eab]", 120, 160, 17);
									} else if (netTask.state == 1) {
										g.setColor(16777215);
										g.drawString("\u6fc0\u6d3b\u5931\u8d25.", 120, 160, 17);
									} else {
										g.setColor(16777215);
										g.drawString("\u8be5\u6b21\u6fc0\u6d3b\u514d\u8d39", 120, 141, 17);
										g.drawString("\u6b63\u5728\u6fc0\u6d3b...", 120, 160, 17);
									}
									break;
								default:
									break;
							}
							break;
						default:
							break;
					}
					break;
				case 100:
					mainSprite.draw(g);
					break;
				default:
					break;
			}
		}

		// The overlay sprite exists only after updateLogic has created it, so the first paused
		// frame may show no overlay.
		if (isOverlayActive() && softKeySprite != null) {
			softKeySprite.draw(g);
			GameUtil.drawText(g, "\u6309\u53f3\u8f6f\u952e", softKeyX, softKeyYs[0], 16776960, 140353, 17);
			GameUtil.drawText(g, "\u7ee7\u7eed\u6e38\u620f", softKeyX, softKeyYs[1], 16776960, 140353, 17);
		}

		if (showDebugMenu) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(16777215);
			// The debug menu covers the whole screen; a yellow square marks the row under
			// debugCursor.
			g.drawString("\u663e\u793a\u8c03\u8bd5\u4fe1\u606f : " + (debugOptions[0] ? "\u5f00\u542f" : "\u5173\u95ed"), debugTextX, debugRowYs[0], 0);
			g.drawString("\u5f00\u542f\u6240\u6709\u8d5b\u9053 : " + (debugOptions[1] ? "\u5f00\u542f" : "\u5173\u95ed"), debugTextX, debugRowYs[1], 0);
			g.drawString("\u63099\u952e\u5207\u6362\u5f53\u524d\u8d5b\u8f66 : " + (debugOptions[2] ? "\u5f00\u542f" : "\u5173\u95ed"), debugTextX, debugRowYs[2], 0);
			g.drawString("\u663e\u793aFPS\u548c\u5185\u5b58 : " + (debugOptions[3] ? "\u5f00\u542f" : "\u5173\u95ed"), debugTextX, debugRowYs[3], 0);
			g.drawString("\u52a050000\u91d1\u5e01 : " + GameStorage.credits, debugTextX, debugRowYs[4], 0);
			g.setColor(16776960);
			g.fillRect(debugTextX - 18, debugRowYs[debugCursor] + 4, 9, 9);
		}

		if (showFps) {
			g.setClip(0, 0, 240, 320);
			g.setColor(16711680);
			// fps is in thousandths and the remainder is printed without leading zeros.
			g.drawString("FPS:" + fps / 1000L + "." + fps % 1000L, 10, 10, 0);
			g.drawString("SH:320", 10, 30, 0);
			g.drawString("FM:" + Runtime.getRuntime().freeMemory() / 1024L + "k", 10, 50, 0);
		}

		if (showLog) {
			int row = 0;
			g.setClip(0, 0, 240, 320);

			// Each log line is drawn twice, black one pixel down and right, then yellow, so it
			// stays readable over any background.
			for (int i = 0; i < debugLog.length; ++i) {
				if (debugLog[i] != null) {
					g.setColor(0);
					g.drawString(debugLog[i], 1, row * 20 + 1, 0);
					g.setColor(16776960);
					g.drawString(debugLog[i], 0, row * 20, 0);
					++row;
				}
			}
		}

		currentGraphics = null;
	}

	/**
	 * Stores the pause time only if none is stored, so nested pauses keep the first time and the
	 * later resume subtracts the whole pause.
	 */
	private static void pauseGame() {
		overlayActive = true;
		if (gameSession != null && gameSession.pausedTime == 0L) {
			gameSession.pausedTime = System.currentTimeMillis();
		}
	}

	/**
	 * Only a race running in sub-state 2 has its clock moved forward; lastTick gains the paused
	 * length, so 3000 ms paused adds 3000 to lastTick.
	 */
	private static void resumeGame() {
		overlayActive = false;
		if (gameSession != null) {
			switch (screenState) {
				case 20:
					switch (subState) {
						case 2:
							gameSession.lastTick += System.currentTimeMillis() - gameSession.pausedTime;
							gameSession.pausedTime = 0L;
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The logic is paced by time: a step runs only when frameInterval has passed since lastFrame,
	 * and each step calls repaint and serviceRepaints so painting ends before the next step. On
	 * the first step lastFrame is 0, so the elapsed time is large and fps shows about 0.
	 */
	public final void run() {
		this.initCanvas();

		while (running) {
			if (!paused) {
				frameStart = System.currentTimeMillis();
				if (frameStart >= lastFrame + frameInterval) {
					// 1000000 divided by the milliseconds since the last step gives fps in
					// thousandths; 80 ms gives 12500.
					fps = 1000000L / (frameStart - lastFrame);
					lastFrame = System.currentTimeMillis();
					if (!overlayActive) {
						GameUtil.resumeAudio();
					} else {
						GameUtil.pauseAudio();
					}

					try {
						// A deferred switch was asked for on the previous step; paint has shown
						// the loading message once. Leaving the race or the pause menu frees all
						// three packs first.
						if (transitionPhase == -1) {
							switch (screenState) {
								case 20:
								case 21:
									racerPack.releaseAllImages();
									uiPack.releaseAllImages();
									effectPack.releaseAllImages();
									softKeySprite = null;
									break;
								default:
									break;
							}
							switchState(pendingState);
						} else {
							updateLogic();
						}
					} catch (Exception e) {
						logLine(e.toString());
					}

					this.repaint();
					this.serviceRepaints();
				}

				Thread.yield();
			}
		}

		// Reached only after running is cleared.
		MainMidlet.shutdown();
	}

	/**
	 * Unpauses but leaves the overlay up, so the player resumes with the right soft key.
	 */
	protected final void showNotify() {
		paused = false;
		GameUtil.resumeAudio();
	}

	/**
	 * With transitionPhase other than 0 or -1 the switch is deferred: the target goes to
	 * pendingState and run applies it next frame. With 0 or -1 it leaves the old screen, enters
	 * the new one, then records previousState; handleState sees the old id in screenState.
	 * Switching to the current screen only resets transitionPhase.
	 */
	private void switchState(int newState) {
		if (transitionPhase != 0 && transitionPhase != -1) {
			transitionPhase = -1;
			pendingState = newState;
		} else {
			if (newState != screenState) {
				System.out.println("current state:" + screenState + " --> new state:" + newState);
				handleState(screenState, false);
				handleState(newState, true);
				previousState = screenState;
				screenState = newState;
				transitionPhase = 0;
			} else {
				transitionPhase = 0;
			}
		}
	}

	/**
	 * Must begin with updateKeys so pressedKeys covers this frame. The star key opens the debug
	 * menu, which replaces all screen logic until pressed again; otherwise the pause overlay, if
	 * up, blocks the screen logic. Every call ends by adding one to animTick.
	 */
	private void updateLogic() {
		updateKeys();
		int idx;
		if (!showDebugMenu) {
			if (isKeyPressed(512)) {
				showDebugMenu = true;
			}

			if (isOverlayActive()) {
				switch (screenState) {
					// The splash ignores the overlay and continues at once.
					case 0:
						resumeGame();
						break;
					default:
						if (softKeySprite == null) {
							softKeySprite = new Animator(uiPack, 15, true);
							softKeySprite.setAction(0, false);
							softKeySprite.setPosition(120, 160);
						}

						if (isKeyPressed(64)) {
							resumeGame();
						}
						break;
				}
			} else {
				switch (screenState) {
					case 0:
						if (splashSprite.advance(false)) {
							switchState(1);
						}
						break;
					case 1:
						// The music choice is read only after the first action finishes: left soft
						// turns music on, right soft off, and either starts action 1, whose end
						// moves on to the title.
						if (mainSprite.getAction() == 0 && mainSprite.advance(false)) {
							if (isKeyPressed(32)) {
								GameUtil.musicOn = true;
								mainSprite.setAction(1, false);
							} else if (isKeyPressed(64)) {
								GameUtil.musicOn = false;
								mainSprite.setAction(1, false);
							}
						}

						if (mainSprite.getAction() == 1 && mainSprite.advance(false)) {
							switchState(2);
						}
						break;
					case 2:
						// Mask 1048575 has all 20 key bits, so any mapped key leaves the title
						// once its animation has finished.
						if (mainSprite.advance(false) && isKeyPressed(1048575)) {
							menuCursor = 0;
							switchState(10);
						}
						break;
					case 10:
						if (mainSprite.getAction() != 0 && mainSprite.getAction() != 11 && mainSprite.getAction() != 27) {
							// 4097 is up or 2, 262146 down or 8, 32784 select or 5; the cursor
							// wraps at both ends.
							if (isKeyPressed(4097)) {
								--menuCursor;
								if (menuCursor < 0) {
									menuCursor = menuCount - 1;
								}
							} else if (isKeyPressed(262146)) {
								++menuCursor;
								if (menuCursor > menuCount - 1) {
									menuCursor = 0;
								}
							} else if (isKeyPressed(32) || isKeyPressed(32784)) {
								switch (menuCursor) {
									case 0:
										// A negative stage sends the player through the intro text
										// first and sets stage 0 on the way.
										if (GameStorage.stage >= 0) {
											switchState(11);
										} else {
											GameStorage.stage = 0;
											switchState(16);
										}
										break;
									case 1:
										returnState = screenState;
										switchState(61);
										break;
									case 2:
										try {
											// platformRequest asks the device to open a web page;
											// a failed request is only printed.
											MainMidlet.instance.platformRequest("http://sms-portal.example/sms/guide.php?id=YOUR_APP_ID&from=YOUR_CHANNEL_ID");
										} catch (ConnectionNotFoundException e) {
											e.printStackTrace();
										}

										if ("N73".equals("N7370") || "N73".equals("N6230i") || "N73".equals("N7260") || "N73".equals("N6101")) {
											switchState(200);
										}
										break;
									case 3:
										try {
											MainMidlet.instance.platformRequest("http://sms-portal.example/sms/more.php?id=YOUR_APP_ID&from=YOUR_CHANNEL_ID");
										} catch (ConnectionNotFoundException e) {
											e.printStackTrace();
										}

										if ("N73".equals("N7370") || "N73".equals("N6230i") || "N73".equals("N7260") || "N73".equals("N6101")) {
											switchState(200);
										}
										break;
									case 4:
										switchState(40);
										break;
									case 5:
										switchState(43);
										break;
									case 6:
										// Clearing running ends run, which then shuts the
										// application down.
										running = false;
										break;
									default:
										break;
								}
							}
						}
						break;
					case 11:
						// 16388 is left or 4 and 65544 right or 6; the car index wraps across 0 to
						// 2.
						if (isKeyPressed(16388)) {
							GameStorage.stage--;
							if (GameStorage.stage < 0) {
								GameStorage.stage = 2;
							}

							mainSprite.setAction(0 + GameStorage.stage, false);
						} else if (isKeyPressed(65544)) {
							GameStorage.stage++;
							if (GameStorage.stage > 2) {
								GameStorage.stage = 0;
							}

							mainSprite.setAction(0 + GameStorage.stage, false);
						} else if (!isKeyPressed(32) && !isKeyPressed(32784)) {
							if (isKeyPressed(64) || isKeyPressed(128)) {
								switchState(10);
							}
						} else {
							// Car 0 is always playable; cars 1 and 2 need difficulty 2, or the
							// activation offer opens with this screen as the return point. A car
							// without its first world open shows its introduction text instead of
							// its menu.
							switch (GameStorage.stage) {
								case 0:
									if (GameStorage.worldsOpen[GameStorage.stage][0]) {
										switchState(12);
									} else {
										switchState(17);
									}
									break;
								case 1:
									if (GameStorage.difficulty == 2) {
										if (GameStorage.worldsOpen[GameStorage.stage][0]) {
											switchState(12);
										} else {
											switchState(17);
										}
									} else {
										returnState = screenState;
										switchState(52);
									}
									break;
								case 2:
									if (GameStorage.difficulty == 2) {
										if (GameStorage.worldsOpen[GameStorage.stage][0]) {
											switchState(12);
										} else {
											switchState(17);
										}
									} else {
										returnState = screenState;
										switchState(52);
									}
									break;
								default:
									break;
							}
						}

						mainSprite.advance(true);
						break;
					case 12:
						// Confirming the reset clears tutorials, worlds and levels of the current
						// car only and saves at once; right soft closes the question.
						if (confirmOpen) {
							if (isKeyPressed(32)) {
								confirmOpen = false;

								for (idx = 0; idx < 4; ++idx) {
									GameStorage.tutorialSeen[GameStorage.stage][idx] = false;
								}

								for (idx = 0; idx < 4; ++idx) {
									GameStorage.worldsOpen[GameStorage.stage][idx] = false;
								}

								for (idx = 0; idx < 12; ++idx) {
									GameStorage.levelsOpen[GameStorage.stage][idx] = false;
								}

								GameStorage.saveProgress();
								switchState(10);
							} else if (isKeyPressed(64)) {
								confirmOpen = false;
							}
						} else if (isKeyPressed(4097)) {
							--subCursor;
							if (subCursor < 0) {
								subCursor = menuCount - 1;
							}
						} else if (isKeyPressed(262146)) {
							++subCursor;
							if (subCursor > menuCount - 1) {
								subCursor = 0;
							}
						} else if (isKeyPressed(32) || isKeyPressed(32784)) {
							switch (subCursor) {
								case 0:
									// bonus becomes the last open level, one before the first
									// closed index: with levels 0 to 4 open it becomes 4, so world
									// 1 and subLevel 1. If all twelve are open the loop finds no
									// closed level and bonus stays 0.
									GameStorage.bonus = 0;

									for (idx = 0; idx < 12; ++idx) {
										if (!GameStorage.levelsOpen[GameStorage.stage][idx]) {
											GameStorage.bonus = idx - 1;
											break;
										}
									}

									GameStorage.world = GameStorage.bonus / 3;
									GameStorage.subLevel = GameStorage.bonus % 3;
									switchState(13);
									break;
								case 1:
									switchState(31);
									break;
								case 2:
									confirmOpen = true;
									break;
								default:
									break;
							}
						} else if (isKeyPressed(64) || isKeyPressed(128)) {
							switchState(11);
						}
						break;
					case 13:
						// Up moves to the next world and down to the previous one, wrapping within
						// the unlocked count.
						if (isKeyPressed(4097)) {
							GameStorage.world++;
							if (GameStorage.world > unlockedCount - 1) {
								GameStorage.world = 0;
							}
						} else if (isKeyPressed(262146)) {
							GameStorage.world--;
							if (GameStorage.world < 0) {
								GameStorage.world = unlockedCount - 1;
							}
						} else if (isKeyPressed(32) || isKeyPressed(32784)) {
							switchState(14);
						} else if (isKeyPressed(64) || isKeyPressed(128)) {
							switchState(11);
						}
						break;
					case 14:
						if (isKeyPressed(4097)) {
							GameStorage.subLevel--;
							if (GameStorage.subLevel < 0) {
								GameStorage.subLevel = unlockedCount - 1;
							}

							GameStorage.bonus = GameStorage.world * 3 + GameStorage.subLevel;
						} else if (isKeyPressed(262146)) {
							GameStorage.subLevel++;
							if (GameStorage.subLevel > unlockedCount - 1) {
								GameStorage.subLevel = 0;
							}

							GameStorage.bonus = GameStorage.world * 3 + GameStorage.subLevel;
						} else if (isKeyPressed(32) || isKeyPressed(32784)) {
							// After the first finished race, a player whose difficulty is not 2
							// sees the activation offer before each race instead of loading it.
							if (GameStorage.gameStarted && GameStorage.difficulty != 2) {
								returnState = screenState;
								switchState(52);
							} else {
								switchState(100);
							}
						} else if (isKeyPressed(64) || isKeyPressed(128)) {
							switchState(13);
						}
						break;
					case 16:
						// Right soft skips the text; select, up or down held scroll 7 more pixels
						// per frame on top of the steady 1.
						if (isKeyPressed(64)) {
							switchState(11);
						} else if (isKeyHeld(32784) || isKeyHeld(4097) || isKeyHeld(262146)) {
							popupY -= 7;
						}

						--popupY;
						if (popupY < scrollMinY) {
							popupY = scrollMinY;
						}
						break;
					case 17:
						if (isKeyPressed(64)) {
							// Skipping a car's introduction opens its first world and level before
							// world choice.
							GameStorage.worldsOpen[GameStorage.stage][0] = true;
							GameStorage.levelsOpen[GameStorage.stage][0] = true;
							switchState(13);
						} else if (isKeyHeld(32784) || isKeyHeld(4097) || isKeyHeld(262146)) {
							popupY -= 7;
						}

						--popupY;
						if (popupY < scrollMinY) {
							popupY = scrollMinY;
						}
						break;
					case 18:
						if (isKeyPressed(64)) {
							switchState(32);
						} else if (isKeyHeld(32784) || isKeyHeld(4097) || isKeyHeld(262146)) {
							popupY -= 7;
						}

						--popupY;
						if (popupY < scrollMinY) {
							popupY = scrollMinY;
						}
						break;
					case 20:
						// Left soft opens the pause menu after freezing the race clock; right soft
						// raises the overlay. Each ends this frame's race logic.
						if (isKeyPressed(32)) {
							if (gameSession != null && gameSession.pausedTime == 0L) {
								gameSession.pausedTime = System.currentTimeMillis();
							}

							switchState(21);
							break;
						}

						if (isKeyPressed(64)) {
							pauseGame();
							break;
						}

						if (!isOverlayActive()) {
							switch (subState) {
								case 0:
									gameSession.update();
									// When the start animation ends the race runs at once if this
									// world's tutorial was seen; otherwise the first dialog entry
									// is wrapped and shown.
									if (raceSprite.advance(false)) {
										if (GameStorage.tutorialSeen[GameStorage.stage][GameStorage.world]) {
											stepCounter = 0;
											subState = 2;
										} else {
											entryIndex = 0;
											linePage = 0;
											wrappedLines = wrapText(smallFont, new String[] {tutorialDialogs[GameStorage.stage * 4 + GameStorage.world][entryIndex * 2 + 1]}, wrapWidth);
											dialogSprite = new Animator(effectPack, 20, true);
											dialogSprite.setPosition(120, 160);
											subState = 1;
										}
									}
									break;
								case 1:
									gameSession.update();
									if (isKeyPressed(32784)) {
										// Select pages through the current entry; on its last page
										// it moves to the next entry. The last page is (lines - 1)
										// / 2, so three lines end on page 1. A row of 6 strings
										// holds 3 entries, and entry 2 meets 4 >= 6 - 2, so the
										// tutorial is marked seen and the race starts.
										if (linePage == (wrappedLines.length - 1) / linesPerPage) {
											if (entryIndex * 2 >= tutorialDialogs[GameStorage.stage * 4 + GameStorage.world].length - 2) {
												GameStorage.tutorialSeen[GameStorage.stage][GameStorage.world] = true;
												dialogSprite.releaseClipImages();
												stepCounter = 0;
												subState = 2;
												break;
											}

											++entryIndex;
											wrappedLines = wrapText(smallFont, new String[] {tutorialDialogs[GameStorage.stage * 4 + GameStorage.world][entryIndex * 2 + 1]}, wrapWidth);
											linePage = 0;
											break;
										}

										++linePage;
									}
									break;
								case 2:
									gameSession.update();
									// Tips are checked in order and at most one opens per frame.
									// The first applies before any race has been finished: when
									// the player car's node serial is 0, the tip for the current
									// lap opens once via the offer screen.
									if (!GameStorage.gameStarted && GameStorage.difficulty != 2 && gameSession.playerCar.node.serial == 0) {
										if (!shownTips[gameSession.playerCar.lapIndex]) {
											returnState = screenState;
											switchState(52);
											shownTips[gameSession.playerCar.lapIndex] = true;
											if (gameSession != null && gameSession.pausedTime == 0L) {
												gameSession.pausedTime = System.currentTimeMillis();
											}
										}
									} else if (stepCounter == 0 && !GameStorage.achievements[9]) {
										subState = 3;
										popupLines = wrapText(smallFont, new String[] {tipTexts[9]}, 204);
										tipTextY = (284 - popupLines.length * 19) / 2;
										if (gameSession != null && gameSession.pausedTime == 0L) {
											gameSession.pausedTime = System.currentTimeMillis();
										}
									} else if (gameSession.playerCar.itemSlot >= 0 && !GameStorage.achievements[gameSession.playerCar.itemSlot]) {
										subState = 3;
										GameStorage.achievements[gameSession.playerCar.itemSlot] = true;
										popupLines = wrapText(smallFont, new String[] {tipTexts[gameSession.playerCar.itemSlot]}, 204);
										tipTextY = (284 - popupLines.length * 19) / 2;
										if (gameSession != null && gameSession.pausedTime == 0L) {
											gameSession.pausedTime = System.currentTimeMillis();
										}
									} else if (gameSession.playerCar.speed > 4000 && !GameStorage.achievements[5]) {
										subState = 3;
										GameStorage.achievements[5] = true;
										popupLines = wrapText(smallFont, new String[] {tipTexts[5]}, 204);
										tipTextY = (284 - popupLines.length * 19) / 2;
										if (gameSession != null && gameSession.pausedTime == 0L) {
											gameSession.pausedTime = System.currentTimeMillis();
										}
									} else if (!GameStorage.achievements[6] && (bonusBase > 0 || comboCount > 0)) {
										subState = 3;
										GameStorage.achievements[6] = true;
										popupLines = wrapText(smallFont, new String[] {tipTexts[6]}, 204);
										tipTextY = (284 - popupLines.length * 19) / 2;
										if (gameSession != null && gameSession.pausedTime == 0L) {
											gameSession.pausedTime = System.currentTimeMillis();
										}
									} else if (!GameStorage.achievements[7] && gameSession.playerCar.rivalIndex >= 0) {
										subState = 3;
										GameStorage.achievements[7] = true;
										popupLines = wrapText(smallFont, new String[] {tipTexts[7]}, 204);
										tipTextY = (284 - popupLines.length * 19) / 2;
										if (gameSession != null && gameSession.pausedTime == 0L) {
											gameSession.pausedTime = System.currentTimeMillis();
										}
									} else if (!GameStorage.achievements[8] && GameStorage.bonus >= 1 && gameSession.playerCar.node.serial > 10) {
										subState = 3;
										GameStorage.achievements[8] = true;
										popupLines = wrapText(smallFont, new String[] {tipTexts[8]}, 204);
										tipTextY = (284 - popupLines.length * 19) / 2;
										if (gameSession != null && gameSession.pausedTime == 0L) {
											gameSession.pausedTime = System.currentTimeMillis();
										}
									}

									// The race timers are reset once, on the fiftieth frame of
									// driving.
									if (stepCounter == 50) {
										gameSession.resetTimers();
									}

									++stepCounter;
									break;
								case 3:
									// Closing a tip moves lastTick forward by the paused time, so
									// a 3000 ms tip does not count toward the race time.
									if (isKeyPressed(32784)) {
										subState = 2;
										if (gameSession != null && gameSession.pausedTime != 0L) {
											gameSession.lastTick += System.currentTimeMillis() - gameSession.pausedTime;
											gameSession.pausedTime = 0L;
										}
									}
									break;
								case 4:
									gameSession.update();
									// After the race any key records that a race was finished,
									// saves and stops music. transitionPhase 1 defers the switch
									// to results by one frame, so the loading message is shown
									// while race images are freed.
									if (isKeyPressed(1048575)) {
										GameStorage.gameStarted = true;
										GameStorage.savePlayer();
										GameUtil.stopAudio();
										transitionPhase = 1;
										switchState(30);
									}
									break;
								default:
									break;
							}
						}
						break;
					case 21:
						if (mainSprite.getAction() != 5 && mainSprite.getAction() != 19) {
							if (isKeyPressed(4097)) {
								--subCursor;
								if (subCursor < 0) {
									subCursor = menuCount - 1;
								}
							} else if (isKeyPressed(262146)) {
								++subCursor;
								if (subCursor > menuCount - 1) {
									subCursor = 0;
								}
							} else if (isKeyPressed(32) || isKeyPressed(32784)) {
								switch (subCursor) {
									case 0:
										// Resuming moves the race clock forward by the time spent
										// in this menu.
										if (gameSession != null) {
											gameSession.lastTick += System.currentTimeMillis() - gameSession.pausedTime;
											gameSession.pausedTime = 0L;
										}

										switchState(20);
										break;
									case 1:
										returnState = screenState;
										switchState(53);
										break;
									case 2:
										returnState = screenState;
										switchState(54);
										break;
									case 3:
										switchState(40);
										break;
									case 4:
										switchState(43);
										break;
									case 5:
										GameUtil.stopAudio();
										GameUtil.playTrack("Mode2.dot", -1);
										// Quitting defers the switch, so run frees the race images
										// before the main menu loads.
										transitionPhase = 1;
										switchState(10);
										break;
									default:
										break;
								}
							} else if (isKeyPressed(64) || isKeyPressed(128)) {
								if (gameSession != null) {
									gameSession.lastTick += System.currentTimeMillis() - gameSession.pausedTime;
									gameSession.pausedTime = 0L;
								}

								switchState(20);
							}
						}
						break;
					case 30:
						if (isKeyPressed(32) || isKeyPressed(32784)) {
							cycleWrapped = false;
							// Confirming credits totalPayout. With fullMode true the level is also
							// completed: a first place is stored, and the next level opens.
							// subLevel past 2 opens the next world; world past 3 wraps to 0, and
							// that wrap leads to the ending text instead of the shop. From world
							// 3, level 2 the next position is world 0, level 0.
							if (fullMode) {
								if (!GameStorage.firstPlaces[GameStorage.stage][GameStorage.bonus] && bonusLevel == 1) {
									GameStorage.firstPlaces[GameStorage.stage][GameStorage.bonus] = true;
								}

								GameStorage.credits += totalPayout;
								GameStorage.subLevel++;
								if (GameStorage.subLevel > 2) {
									GameStorage.world++;
									if (GameStorage.world > 3) {
										GameStorage.world = 0;
										cycleWrapped = true;
									}

									GameStorage.subLevel = 0;
									GameStorage.worldsOpen[GameStorage.stage][GameStorage.world] = true;
								}

								GameStorage.bonus = GameStorage.world * 3 + GameStorage.subLevel;
								GameStorage.levelsOpen[GameStorage.stage][GameStorage.bonus] = true;
								GameStorage.savePlayer();
								GameStorage.saveProgress();
								GameStorage.saveRecords();
								if (cycleWrapped) {
									cycleWrapped = false;
									switchState(18);
								} else {
									switchState(31);
								}
							} else {
								// With fullMode false only the payout is kept; the hint or help
								// offer for this world may follow before the shop.
								GameStorage.credits += totalPayout;
								if (!GameStorage.hintUsed[GameStorage.world] && GameStorage.difficulty == 2) {
									returnState = screenState;
									switchState(53);
								} else if (!GameStorage.helpSeen[GameStorage.world] && GameStorage.difficulty == 2) {
									returnState = screenState;
									switchState(54);
								} else {
									switchState(31);
								}
							}
						}
						break;
					case 31:
						if (isKeyPressed(4097)) {
							--subCursor;
							if (subCursor < 0) {
								subCursor = menuCount - 1;
							}
						} else if (isKeyPressed(262146)) {
							++subCursor;
							if (subCursor > menuCount - 1) {
								subCursor = 0;
							}
						} else if (isKeyPressed(32784)) {
							switch (subCursor) {
								case 0:
									// An upgrade is bought only below its top level and only if
									// the credits cover the price at its current level; the level
									// then rises by one.
									if (GameStorage.upgrades[GameStorage.stage][0] < GameData.speedLevels[GameStorage.stage].length - 1 && GameStorage.credits >= upgradeCosts[GameStorage.upgrades[GameStorage.stage][0]]) {
										GameStorage.credits -= upgradeCosts[GameStorage.upgrades[GameStorage.stage][0]];
										GameStorage.upgrades[GameStorage.stage][0]++;
									}
									break;
								case 1:
									if (GameStorage.upgrades[GameStorage.stage][1] < GameData.accelLevels[GameStorage.stage].length - 1 && GameStorage.credits >= upgradeCosts[GameStorage.upgrades[GameStorage.stage][1]]) {
										GameStorage.credits -= upgradeCosts[GameStorage.upgrades[GameStorage.stage][1]];
										GameStorage.upgrades[GameStorage.stage][1]++;
									}
									break;
								case 2:
									if (GameStorage.upgrades[GameStorage.stage][2] < GameData.safetyLevels[GameStorage.stage].length - 1 && GameStorage.credits >= upgradeCosts[GameStorage.upgrades[GameStorage.stage][2]]) {
										GameStorage.credits -= upgradeCosts[GameStorage.upgrades[GameStorage.stage][2]];
										GameStorage.upgrades[GameStorage.stage][2]++;
									}
									break;
								case 3:
									returnState = screenState;
									switchState(55);
									break;
								default:
									break;
							}
						} else if (isKeyPressed(32)) {
							// Left soft continues only when the shop came from results. After a
							// completed level whose next level number is 1, a player without
							// difficulty 2 is sent to the activation offer; everyone else goes to
							// level choice with menu music.
							if (bonusMode) {
								GameStorage.savePlayer();
								GameStorage.saveProgress();
								if (fullMode) {
									if (GameStorage.bonus == 1) {
										if (GameStorage.difficulty == 2) {
											GameUtil.stopAudio();
											GameUtil.playTrack("Mode2.dot", -1);
											switchState(14);
										} else {
											returnState = screenState;
											switchState(52);
										}
									} else {
										GameUtil.stopAudio();
										GameUtil.playTrack("Mode2.dot", -1);
										switchState(14);
									}
								} else {
									GameUtil.stopAudio();
									GameUtil.playTrack("Mode2.dot", -1);
									switchState(14);
								}
							}
						} else if (isKeyPressed(64) || isKeyPressed(128)) {
							// Right soft saves and leaves: to the main menu after a result,
							// otherwise back to the car menu.
							GameStorage.savePlayer();
							GameStorage.saveProgress();
							if (bonusMode) {
								GameUtil.stopAudio();
								GameUtil.playTrack("Mode2.dot", -1);
								switchState(10);
							} else {
								switchState(12);
							}
						}
						break;
					case 32:
						if (isKeyPressed(32784)) {
							GameUtil.stopAudio();
							GameUtil.playTrack("Mode2.dot", -1);
							switchState(10);
						}
						break;
					case 40:
						if ("Nokia".equals("Samsung")) {
							if (isKeyPressed(4097)) {
								GameUtil.musicOn = true;
								GameUtil.playTrack("Mode2.dot", -1);
								GameUtil.volume = volumeLevels[volumeIndex];
								if (previousState == 21) {
									if (GameStorage.bonus % 2 == 0) {
										GameUtil.playTrack("Mode3.dot", -1);
									} else {
										GameUtil.playTrack("Mode1.dot", -1);
									}
								} else {
									GameUtil.playTrack("Mode2.dot", -1);
								}

								mainSprite.setAction(1, false);
							} else if (isKeyPressed(262146)) {
								GameUtil.stopAudio();
								GameUtil.musicOn = false;
								mainSprite.setAction(0, false);
							} else if (isKeyPressed(32) || isKeyPressed(32784) || isKeyPressed(64) || isKeyPressed(128)) {
								switchState(previousState);
							}
						} else if (isKeyPressed(16388)) {
							// Left and right change the volume only while music is on, within
							// steps 1 to 5, and restart the track that was playing: a race track
							// when coming from the pause menu, chosen by the parity of the level
							// number as on race start.
							if (GameUtil.musicOn && volumeIndex > 1) {
								--volumeIndex;
								GameUtil.volume = volumeLevels[volumeIndex];
								if (previousState == 21) {
									if (GameStorage.bonus % 2 == 0) {
										GameUtil.playTrack("Mode3.dot", -1);
									} else {
										GameUtil.playTrack("Mode1.dot", -1);
									}
								} else {
									GameUtil.playTrack("Mode2.dot", -1);
								}

								mainSprite.setAction(1 + volumeIndex - 1, false);
							}
						} else if (isKeyPressed(65544)) {
							if (GameUtil.musicOn && volumeIndex < 5) {
								++volumeIndex;
								GameUtil.volume = volumeLevels[volumeIndex];
								if (previousState == 21) {
									if (GameStorage.bonus % 2 == 0) {
										GameUtil.playTrack("Mode3.dot", -1);
									} else {
										GameUtil.playTrack("Mode1.dot", -1);
									}
								} else {
									GameUtil.playTrack("Mode2.dot", -1);
								}

								mainSprite.setAction(1 + volumeIndex - 1, false);
							}
						} else if (isKeyPressed(4097)) {
							GameUtil.musicOn = true;
							GameUtil.playTrack("Mode2.dot", -1);
							GameUtil.volume = volumeLevels[volumeIndex];
							if (previousState == 21) {
								if (GameStorage.bonus % 2 == 0) {
									GameUtil.playTrack("Mode3.dot", -1);
								} else {
									GameUtil.playTrack("Mode1.dot", -1);
								}
							} else {
								GameUtil.playTrack("Mode2.dot", -1);
							}

							mainSprite.setAction(1 + volumeIndex - 1, false);
						} else if (isKeyPressed(262146)) {
							GameUtil.stopAudio();
							GameUtil.musicOn = false;
							mainSprite.setAction(0, false);
						} else if (isKeyPressed(32) || isKeyPressed(32784) || isKeyPressed(64) || isKeyPressed(128)) {
							switchState(previousState);
						}
						break;
					case 41:
					case 42:
					case 43:
						// Up and down scroll one line per frame while held; the offset stays
						// between 0 and the line count minus visibleLines.
						if (isKeyPressed(4097) || isKeyHeld(4097)) {
							if (scrollOffset > 0) {
								--scrollOffset;
							}
						} else if (isKeyPressed(262146) || isKeyHeld(262146)) {
							if (scrollOffset < pageLines.length - visibleLines) {
								++scrollOffset;
							}
						} else if (isKeyPressed(32) || isKeyPressed(32784) || isKeyPressed(64) || isKeyPressed(128)) {
							switchState(previousState);
						}
						break;
					case 52:
						// With difficulty 2 only back works; otherwise left soft starts activation
						// through screen 90, and back returns to returnState and moves the race
						// clock forward by the paused time.
						if (GameStorage.difficulty == 2) {
							if (isKeyPressed(64)) {
								switchState(returnState);
								if (gameSession != null) {
									gameSession.lastTick += System.currentTimeMillis() - gameSession.pausedTime;
									gameSession.pausedTime = 0L;
								}
							}
						} else if (isKeyPressed(32)) {
							pendingAction = 1;
							switchState(90);
						} else if (isKeyPressed(64)) {
							switchState(returnState);
							if (gameSession != null) {
								gameSession.lastTick += System.currentTimeMillis() - gameSession.pausedTime;
								gameSession.pausedTime = 0L;
							}
						}
						break;
					case 53:
						if (GameStorage.hintUsed[GameStorage.world]) {
							if (isKeyPressed(64)) {
								// Backing out of an offer opened from results goes to the shop
								// instead of to the result screen again.
								if (returnState == 30) {
									switchState(31);
								} else {
									switchState(returnState);
								}
							}
						} else if (isKeyPressed(32)) {
							// The request code carries the world: 2 + world for hints here, 6 +
							// world for help below.
							pendingAction = 2 + GameStorage.world;
							switchState(90);
						} else if (isKeyPressed(64)) {
							if (returnState == 30) {
								switchState(31);
							} else {
								switchState(returnState);
							}
						}
						break;
					case 54:
						if (GameStorage.helpSeen[GameStorage.world]) {
							if (isKeyPressed(64)) {
								if (returnState == 30) {
									switchState(31);
								} else {
									switchState(returnState);
								}
							}
						} else if (isKeyPressed(32)) {
							pendingAction = 6 + GameStorage.world;
							switchState(90);
						} else if (isKeyPressed(64)) {
							if (returnState == 30) {
								switchState(31);
							} else {
								switchState(returnState);
							}
						}
						break;
					case 55:
						if (isKeyPressed(32)) {
							pendingAction = 10;
							switchState(90);
						} else if (isKeyPressed(64)) {
							switchState(returnState);
						}
						break;
					case 60:
						switch (shopPage) {
							case 0:
								// Page 0: left soft opens number entry, right arrow moves to page
								// 2; back goes to the ending, the shop or the main menu depending
								// on where the points pages were opened.
								if (isKeyPressed(32)) {
									shopPage = 1;
									pageLines = wrapText(smallFont, uploadText, 240 - textX * 2);
								} else if (isKeyPressed(64)) {
									if (returnState == 30) {
										if (cycleWrapped) {
											cycleWrapped = false;
											switchState(18);
										} else {
											switchState(31);
										}
									} else {
										switchState(10);
									}
								} else if (isKeyPressed(65544)) {
									shopPage = 2;
									pageLines = wrapText(smallFont, arenaText, 240 - textX * 2);
								}
								break;
							case 1:
								if (isKeyPressed(32)) {
									// An empty number becomes 0 before upload; shopPage is reset
									// after the switch, and entering screen 60 again resets it as
									// well.
									if (GameStorage.qqNumber.length() == 0) {
										GameStorage.qqNumber.append("0");
									}

									pendingAction = 0;
									switchState(90);
									shopPage = 0;
								} else if (isKeyPressed(64)) {
									shopPage = 0;
									pageLines = wrapText(smallFont, pointsText, 240 - textX * 2);
								} else if (isKeyPressed(1024)) {
									GameStorage.qqNumber.append("0");
								} else if (isKeyPressed(2048)) {
									GameStorage.qqNumber.append("1");
								} else if (isKeyPressed(4096)) {
									GameStorage.qqNumber.append("2");
								} else if (isKeyPressed(8192)) {
									GameStorage.qqNumber.append("3");
								} else if (isKeyPressed(16384)) {
									GameStorage.qqNumber.append("4");
								} else if (isKeyPressed(32768)) {
									GameStorage.qqNumber.append("5");
								} else if (isKeyPressed(65536)) {
									GameStorage.qqNumber.append("6");
								} else if (isKeyPressed(131072)) {
									GameStorage.qqNumber.append("7");
								} else if (isKeyPressed(262144)) {
									GameStorage.qqNumber.append("8");
								} else if (isKeyPressed(524288)) {
									GameStorage.qqNumber.append("9");
								} else if ((isKeyPressed(4) || isKeyHeld(4)) && GameStorage.qqNumber.length() > 0) {
									GameStorage.qqNumber.deleteCharAt(GameStorage.qqNumber.length() - 1);
								}

								if (GameStorage.qqNumber.length() > 13) {
									GameStorage.qqNumber.deleteCharAt(GameStorage.qqNumber.length() - 1);
								}
								break;
							case 2:
								if (isKeyPressed(32)) {
									try {
										MainMidlet.instance.platformRequest("http://games-portal.example/g/s?aid=g_arenaIndex&cid=gamefile");
									} catch (ConnectionNotFoundException e) {
										e.printStackTrace();
									}

									if ("N73".equals("N7370") || "N73".equals("N6230i") || "N73".equals("N7260") || "N73".equals("N6101")) {
										switchState(200);
									}
								} else if (isKeyPressed(64)) {
									if (returnState == 30) {
										if (cycleWrapped) {
											cycleWrapped = false;
											switchState(18);
										} else {
											switchState(31);
										}
									} else {
										switchState(10);
									}
								} else if (isKeyPressed(16388)) {
									shopPage = 0;
									pageLines = wrapText(smallFont, pointsText, 240 - textX * 2);
								} else if (isKeyPressed(65544)) {
									shopPage = 3;
									pageLines = wrapText(smallFont, rulesText, 240 - textX * 2);
								}
								break;
							case 3:
								if (isKeyPressed(64)) {
									if (returnState == 30) {
										if (cycleWrapped) {
											cycleWrapped = false;
											switchState(18);
										} else {
											switchState(31);
										}
									} else {
										switchState(10);
									}
								} else if (isKeyPressed(16388)) {
									shopPage = 2;
									pageLines = wrapText(smallFont, arenaText, 240 - textX * 2);
								}
								break;
							default:
								break;
						}
						break;
					case 61:
						if (mainSprite.getAction() != 0 && mainSprite.getAction() != 11 && mainSprite.getAction() != 27) {
							if (isKeyPressed(4097)) {
								--subCursor;
								if (subCursor < 0) {
									subCursor = menuCount - 1;
								}
							} else if (isKeyPressed(262146)) {
								++subCursor;
								if (subCursor > menuCount - 1) {
									subCursor = 0;
								}
							} else if (isKeyPressed(32) || isKeyPressed(32784)) {
								// Any entry starts request 20; its parameter is the entry number
								// plus one.
								returnState = screenState;
								pendingAction = 20;
								switchState(90);
							} else if (isKeyPressed(64)) {
								returnState = screenState;
								switchState(10);
							}
						}
						break;
					case 70:
						if (isKeyPressed(32)) {
							try {
								MainMidlet.instance.platformRequest("http://download-portal.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=YOUR_RESOURCE_ID_1&chargeMethod=S&feeType=F&brand=Nokia&series=N73");
							} catch (ConnectionNotFoundException e) {
								e.printStackTrace();
							}

							if ("N73".equals("N7370") || "N73".equals("N6230i") || "N73".equals("N7260") || "N73".equals("N6101")) {
								switchState(200);
							}
						} else if (isKeyPressed(64)) {
							switchState(previousState);
						}
						break;
					case 71:
						if (isKeyPressed(32)) {
							try {
								MainMidlet.instance.platformRequest("http://download-portal.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=YOUR_RESOURCE_ID_2&chargeMethod=S&feeType=F&brand=Nokia&series=N73");
							} catch (ConnectionNotFoundException e) {
								e.printStackTrace();
							}

							if ("N73".equals("N7370") || "N73".equals("N6230i") || "N73".equals("N7260") || "N73".equals("N6101")) {
								switchState(200);
							}
						} else if (isKeyPressed(64)) {
							// Right soft on this promotion exits the game through screen 200.
							switchState(200);
						}
						break;
					case 90:
						// Each request runs in steps: step 0 starts the send with netTask.state
						// cleared, step 1 waits for state 2 or 1 and then for select, a soft key
						// or code 11, the next step stores the reward and saves, and step 99
						// returns to the screen that opened screen 90.
						switch (pendingAction) {
							case 0:
								switch (netStep) {
									case 0:
										netTask.state = 0;
										SmsLauncher.setParams(2, 91, pendingAction, 0, 0);
										netTask.launch();
										netStep = 1;
										break;
									case 1:
										if ((netTask.state == 2 || netTask.state == 1) && (isKeyPressed(32) || isKeyPressed(64) || isKeyPressed(32784) || isKeyPressed(128))) {
											netStep = 99;
										}
										break;
									case 99:
										switchState(previousState);
										break;
									default:
										break;
								}
								break;
							case 1:
								switch (netStep) {
									case 0:
										// Activation needs two successful sends: difficulty 0
										// starts with the first, difficulty 1 skips to the second,
										// and difficulty 2 leaves at once. After the first success
										// difficulty 1 is saved, so a later attempt starts at the
										// second send.
										if (GameStorage.difficulty == 2) {
											netStep = 99;
										} else if (GameStorage.difficulty == 1) {
											netStep = 3;
										} else {
											netTask.state = 0;
											SmsLauncher.setParams(2, 92, 1, 0, 0);
											netTask.launch();
											netStep = 1;
										}
										break;
									case 1:
										if (netTask.state == 2) {
											if (isKeyPressed(32) || isKeyPressed(64) || isKeyPressed(32784) || isKeyPressed(128)) {
												netStep = 2;
											}
										} else if (netTask.state == 1 && (isKeyPressed(32) || isKeyPressed(64) || isKeyPressed(32784) || isKeyPressed(128))) {
											netStep = 99;
										}
										break;
									case 2:
										GameStorage.difficulty = 1;
										GameStorage.savePlayer();
										netStep = 3;
										break;
									case 3:
										netTask.state = 0;
										SmsLauncher.setParams(2, 92, 1, 0, 0);
										netTask.launch();
										netStep = 4;
										break;
									case 4:
										if (netTask.state == 2) {
											if (isKeyPressed(32) || isKeyPressed(64) || isKeyPressed(32784) || isKeyPressed(128)) {
												netStep = 5;
											}
										} else if (netTask.state == 1 && (isKeyPressed(32) || isKeyPressed(64) || isKeyPressed(32784) || isKeyPressed(128))) {
											netStep = 99;
										}
										break;
									case 5:
										// The second success sets difficulty 2 and gives the hint
										// and help of world 0.
										GameStorage.difficulty = 2;
										GameStorage.hintUsed[0] = true;
										GameStorage.helpSeen[0] = true;
										GameStorage.savePlayer();
										netStep = 99;
										break;
									case 99:
										switchState(previousState);
										break;
									default:
										break;
								}
								break;
							case 2:
							case 3:
							case 4:
							case 5:
								switch (netStep) {
									case 0:
										// A hint already owned for this world ends the request
										// without sending.
										if (GameStorage.hintUsed[GameStorage.world]) {
											netStep = 99;
										} else {
											netTask.state = 0;
											SmsLauncher.setParams(2, 93, pendingAction, 0, 0);
											netTask.launch();
											netStep = 1;
										}
										break;
									case 1:
										if (netTask.state == 2) {
											if (isKeyPressed(32) || isKeyPressed(64) || isKeyPressed(32784) || isKeyPressed(128)) {
												netStep = 2;
											}
										} else if (netTask.state == 1 && (isKeyPressed(32) || isKeyPressed(64) || isKeyPressed(32784) || isKeyPressed(128))) {
											netStep = 99;
										}
										break;
									case 2:
										GameStorage.hintUsed[GameStorage.world] = true;
										GameStorage.savePlayer();
										netStep = 99;
										break;
									case 99:
										switchState(previousState);
										break;
									default:
										break;
								}
								break;
							case 6:
							case 7:
							case 8:
							case 9:
								switch (netStep) {
									case 0:
										if (GameStorage.helpSeen[GameStorage.world]) {
											netStep = 99;
										} else {
											netTask.state = 0;
											SmsLauncher.setParams(2, 93, pendingAction, 0, 0);
											netTask.launch();
											netStep = 1;
										}
										break;
									case 1:
										if (netTask.state == 2) {
											if (isKeyPressed(32) || isKeyPressed(64) || isKeyPressed(32784) || isKeyPressed(128)) {
												netStep = 2;
											}
										} else if (netTask.state == 1 && (isKeyPressed(32) || isKeyPressed(64) || isKeyPressed(32784) || isKeyPressed(128))) {
											netStep = 99;
										}
										break;
									case 2:
										GameStorage.helpSeen[GameStorage.world] = true;
										GameStorage.savePlayer();
										netStep = 99;
										break;
									case 99:
										switchState(previousState);
										break;
									default:
										break;
								}
								break;
							case 10:
								switch (netStep) {
									case 0:
										netTask.state = 0;
										SmsLauncher.setParams(2, 94, 10, 0, 0);
										netTask.launch();
										netStep = 1;
										break;
									case 1:
										if (netTask.state == 2) {
											if (isKeyPressed(32) || isKeyPressed(64) || isKeyPressed(32784) || isKeyPressed(128)) {
												netStep = 2;
											}
										} else if (netTask.state == 1 && (isKeyPressed(32) || isKeyPressed(64) || isKeyPressed(32784) || isKeyPressed(128))) {
											netStep = 99;
										}
										break;
									case 2:
										GameStorage.credits += 50000;
										GameStorage.savePlayer();
										netStep = 99;
										break;
									case 99:
										switchState(previousState);
										break;
									default:
										break;
								}
								break;
							case 20:
								switch (netStep) {
									case 0:
										netTask.state = 0;
										SmsLauncher.setParams(2, 95, 20, 0, subCursor + 1);
										netTask.launch();
										netStep = 1;
										break;
									case 1:
										// This request leaves on a key press whatever
										// netTask.state is.
										if (isKeyPressed(32) || isKeyPressed(64) || isKeyPressed(32784) || isKeyPressed(128)) {
											netStep = 99;
										}
										break;
									case 99:
										switchState(previousState);
										break;
									default:
										break;
								}
								break;
							default:
								break;
						}
						break;
					case 100:
						// Loading takes 100 frames; the sprite shows the frame in proportion, so
						// progress 50 of an 8-frame sprite shows frame 4, and the race loads in
						// matching steps.
						if (loadProgress < 100) {
							++loadProgress;
							mainSprite.setFrameIfChanged(loadProgress * mainSprite.getFrameCount() / 100);
							gameSession.advanceLoad(loadProgress);
						}

						if (loadProgress >= 100) {
							switchState(20);
						}
						break;
					case 200:
						running = false;
						break;
					default:
						break;
				}

				// Runs after every screen's logic, overlay or not, but not while the debug menu is
				// open.
				GameUtil.update();
			}
		} else if (isKeyPressed(4097)) {
			--debugCursor;
			if (debugCursor < 0) {
				debugCursor = debugOptions.length - 1;
			}
		} else if (isKeyPressed(262146)) {
			++debugCursor;
			if (debugCursor > debugOptions.length - 1) {
				debugCursor = 0;
			}
		} else if (isKeyPressed(32784)) {
			switch (debugCursor) {
				case 0:
					debugOptions[0] = !debugOptions[0];
					showLog = !showLog;
					break;
				case 1:
					debugOptions[1] = true;

					// Opens every level and world of all three cars; this row only sets its flag
					// and never clears it.
					for (int car = 0; car < 3; ++car) {
						for (idx = 0; idx < 12; ++idx) {
							GameStorage.levelsOpen[car][idx] = true;
						}

						for (idx = 0; idx < 4; ++idx) {
							GameStorage.worldsOpen[car][idx] = true;
						}
					}
					break;
				case 2:
					debugOptions[2] = !debugOptions[2];
					carSwitchEnabled = !carSwitchEnabled;
					break;
				case 3:
					debugOptions[3] = !debugOptions[3];
					showFps = !showFps;
					break;
				case 4:
					GameStorage.credits += 50000;
					break;
				default:
					break;
			}
		} else if (isKeyPressed(512)) {
			showDebugMenu = false;
		}

		++animTick;
	}

}
