/*
 * Runs one race from loading to finish. advanceLoad calls the loaders in stage order. loadTrack
 * reads the binary track into sections, each holding one segment and its roadside models.
 * initTrack, initCamera, initUI and createCars then build traversal state, camera, HUD and cars
 * from that data. Each frame, update advances every car, turns car events into timed messages,
 * re-ranks the field, moves the chase camera and queues nearby geometry. render then draws sky,
 * ground, background, that queue and the HUD. Both read and write shared static state in
 * RacerCanvas (subState, stepCounter, fullMode, bonusLevel) and in GameStorage (world, bonus).
 */
package racing;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.sprite.Animator;
import com.GameData;
import com.GameStorage;
import com.RacerCanvas;
import util.GameUtil;
import util.RandomUtil;

/** Main racing scene: track, cars, camera, HUD, and race flow. */
public final class RaceScene {
    /**
     * Each car's current rank, indexed by car index, copied from RaceCar.rank at the end of every
     * updateRanks call.
     */
    public int[] carPositions;
    /**
     * Scratch for updateRanks: filled with progress keys for running cars, then rewritten in place
     * by GameUtil.toRanks and read back as rank offsets.
     */
    public int[] sortKeys;
    /**
     * Maps each slot of sortKeys back to the index of the car that produced it, so ranks can be
     * written to the right car after sorting.
     */
    public int[] sortOrder;


    /**
     * The two item-slot icons; drawHud uses action 5 for an empty slot and action 6 for a locked
     * second slot.
     */
    public Animator[] skillIcons;
    public Animator boostIcon;
    public Animator speedGauge;
    public Animator popupSprite;
    /**
     * Plays the start banner during the countdown, then is switched to actor 22 or 23 by
     * checkFinish to show the race result.
     */
    public Animator startBanner;
    public Animator lapCounter;

    public RaceCar[] cars;
    public Renderer renderer;
    /**
     * Height added above the viewed car for both the camera eye and its look-at target; taken from
     * cameraDistances.
     */
    public int cameraDistance;
    /**
     * The three selectable camera heights; distanceIndex picks one and also picks the matching
     * entry of speedThresholds.
     */
    private final int[] cameraDistances;
    public Vec3 cameraEye;
    public Vec3 cameraTarget;

    public int carCount;

    /**
     * Section index of currentSegment; collectRenderables culls models to the ten sections
     * starting here.
     */
    public int currentSection;
    /**
     * Segment four getChild steps from the viewed car's node, set by followCar; collectRenderables
     * starts its getParent walk here.
     */
    public Limb currentSegment;

    public Image trackMap;
    public Image backgroundImage;

    public String messageText;
    /**
     * Frames left before messageText is cleared; drawHud decrements it every frame, including
     * frames where the text is not drawn.
     */
    public int messageTimer;
    /**
     * 1 draws the message in pure red (0xFF0000); any other value uses the world's message color.
     */
    public int messageHighlight;

    /**
     * Minimap pixel coordinates, indexed by segment serial, so a car's dot is read as
     * mapX[node.serial].
     */
    public int[] mapX;
    public int[] mapY;
    public int mapMargin;
    /**
     * World units per minimap pixel; initParams sets it to 300.
     */
    public int mapScale;

    public Limb cameraSegment;

    public long pausedTime;
    /**
     * Subtracted from wall-clock elapsed time when update computes raceTime; resetTimers zeroes
     * it.
     */
    public long lastTick;

    public RaceCar playerCar;
    /**
     * Index into both cameraDistances and speedThresholds; initCamera starts it at 1 and
     * cycleCameraDistance wraps it.
     */
    private int distanceIndex;

    /**
     * Grid slot of the player's car; createCars derives it from RacerCanvas.bonusLevel.
     */
    public int playerIndex;

    /**
     * HUD layout coordinates for a 240 by 320 screen, all assigned in initParams before the UI is
     * drawn.
     */
    public static int popupX;
    public static int popupY;
    public static int iconX;
    public static int[] iconYs;
    public static int statsX;
    public static int statsY;
    public static int lapX;
    public static int lapY;
    public static int minimapX;
    public static int minimapY;
    public static int boostX;
    public static int boostY;
    public static int rankX;
    public static int positionY;
    public static int gaugeX;
    public static int gaugeY;
    public static int timeX;
    public static int timeY;
    public static int hintX;
    public static int hintY;

    /**
     * Elapsed race milliseconds, advanced by update only in subState 2 once stepCounter reaches
     * 50.
     */
    public long raceTime;
    public long startTime;
    /**
     * Horizontal gap the chase camera settles at behind the car, one per camera height, indexed by
     * distanceIndex.
     */
    private final int[] speedThresholds;
    /**
     * Car followed by the camera and shown on the HUD; starts at the player and cycles through all
     * cars when car switching is enabled.
     */
    public int viewCarIndex;
    /**
     * One entry per track section, in file order; built by loadTrack and indexed by segment index
     * elsewhere.
     */
    public DrawQueue[] sections;
    /**
     * Reused temporary vector, shared by loadTrack for object positions and by followCar for the
     * camera-to-car offset.
     */
    private Vec3 scratchVector = new Vec3();
    /**
     * Fills the fixed camera height and follow-gap tables; everything else is set up by the
     * advanceLoad stages.
     */
    public RaceScene() {
        cameraDistances = new int[]{200, 340, 500};
        speedThresholds = new int[]{340, 560, 750};
        new Vector2();
        new Vector2();
        new Vector2();
    }

    /** Handles the player's finish state, pass check, and finish banner setup. */
    private void checkFinish() {
        // Only acts after the player's car has finished. update calls this only in subState 2, and
        // this moves subState to 4, so the result is set up once.
        if (playerCar.finished) {
            RacerCanvas.subState = 4;
            RacerCanvas.selectedRecord = playerCar.finishTime;
            // Stored one-based. createCars turns it back into playerIndex = bonusLevel - 1, so the
            // next race's grid slot follows this finish.
            RacerCanvas.bonusLevel = playerCar.rank + 1;
            // A pass needs a zero-based rank below the stage's required rank. For example, a
            // requirement of 3 passes ranks 0, 1 and 2, which are the top three places.
            if (playerCar.rank < GameData.requiredRanks[GameStorage.bonus]) {
                RacerCanvas.fullMode = true;
            } else {
                RacerCanvas.fullMode = false;
            }
            if ("N73".equals("L7") || "N73".equals("V600") || "N73".equals("E398")) {
                // no banner animation on these devices
            } else if (RacerCanvas.fullMode) {
                // Clip images of the current actor are released before switching actors, so only
                // the result banner's images stay loaded.
                startBanner.releaseClipImages();
                startBanner.setActor(22, true, true, true);
                startBanner.setAction(0, false);
            } else {
                startBanner.releaseClipImages();
                startBanner.setActor(23, true, true, true);
                startBanner.setAction(0, false);
            }
        }
    }

    /** Builds a minimap image by projecting all track centerline points. */
    private void buildMinimap() {
        // Walks the segment chain from DrawQueue.head by getParent, one step per node. Entry i
        // ends up holding the point of the segment reached after i steps.
        mapX = new int[DrawQueue.count];
        mapY = new int[DrawQueue.count];
        Limb segment = DrawQueue.head;
        // The bounding box is seeded from the first midpoint, so an all-equal track still gives a
        // valid minimum and maximum.
        int minX = (int) segment.getMid().x;
        int maxX = (int) segment.getMid().x;
        // The track lies on the ground plane, so world z becomes the map's vertical axis.
        int minY = (int) segment.getMid().z;
        int maxY = (int) segment.getMid().z;
        for (int i = 0; i < DrawQueue.count; i++) {
            mapX[i] = (int) segment.getMid().x;
            mapY[i] = (int) segment.getMid().z;
            if (mapX[i] < minX) {
                minX = mapX[i];
            }
            if (mapX[i] > maxX) {
                maxX = mapX[i];
            }
            if (mapY[i] < minY) {
                minY = mapY[i];
            }
            if (mapY[i] > maxY) {
                maxY = mapY[i];
            }
            segment = segment.getParent();
        }
        for (int i = 0; i < DrawQueue.count; i++) {
            // Shifts to the bounding-box origin, scales down and pads. For example x = 9000 with
            // minX = 3000 and mapScale = 300 gives 20 + 4 = 24.
            mapX[i] = (mapX[i] - minX) / mapScale + mapMargin;
            mapY[i] = (mapY[i] - minY) / mapScale + mapMargin;
        }
        // The image size adds a margin on each side, so the padded points and their one-pixel
        // offset lines stay inside the image.
        int imageWidth = (maxX - minX) / mapScale + mapMargin * 2;
        int imageHeight = (maxY - minY) / mapScale + mapMargin * 2;
        int[] rgb = new int[imageWidth * imageHeight];
        Image mapImage = Image.createImage(imageWidth, imageHeight);
        Graphics g = mapImage.getGraphics();
        g.setColor(GameData.minimapColors[GameStorage.world]);
        // Each edge is drawn three times, offset left and up by one pixel, to make a line about
        // two pixels thick.
        for (int i = 0; i < DrawQueue.count - 1; i++) {
            g.drawLine(mapX[i], mapY[i], mapX[i + 1], mapY[i + 1]);
            g.drawLine(mapX[i] - 1, mapY[i], mapX[i + 1] - 1, mapY[i + 1]);
            g.drawLine(mapX[i], mapY[i] - 1, mapX[i + 1], mapY[i + 1] - 1);
        }
        // The closing edge from the last point back to the first makes the map a closed loop.
        g.drawLine(mapX[DrawQueue.count - 1], mapY[DrawQueue.count - 1], mapX[0], mapY[0]);
        g.drawLine(mapX[DrawQueue.count - 1] - 1, mapY[DrawQueue.count - 1], mapX[0] - 1, mapY[0]);
        g.drawLine(mapX[DrawQueue.count - 1], mapY[DrawQueue.count - 1] - 1, mapX[0], mapY[0] - 1);
        g.setColor(16777198);
        // A 4 by 4 square marks the first segment's position.
        g.fillRect(mapX[0] - 2, mapY[0] - 2, 4, 4);
        // A new mutable MIDP image starts filled with white, so pure white pixels (lower 24 bits
        // all set) are the untouched background. They are made fully transparent below.
        mapImage.getRGB(rgb, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        for (int i = 0; i < imageWidth * imageHeight; i++) {
            if ((rgb[i] & 16777215) == 16777215) {
                rgb[i] = 0;
            }
        }
        // Rebuilt with alpha processing enabled, so the cleared pixels stay transparent when
        // drawHud draws the map.
        trackMap = Image.createRGBImage(rgb, imageWidth, imageHeight, true);
    }

    /** Renders the current frame of the 3D racing scene. */
    private void renderWorld() {
        renderer.drawAll();
    }

    /** Projects nearby track elements and cars into the renderer queue. */
    private void collectRenderables() {
        // The queue is rebuilt from scratch each update; renderWorld only draws what this method
        // leaves in it.
        renderer.reset();
        // Projects models of ten consecutive sections, wrapping past the end. For example, with 30
        // sections and currentSection 27 it visits 27, 28, 29 and then 0 to 6.
        for (int offset = 0; offset < 10; offset++) {
            int sectionIndex = currentSection + offset;
            if (sectionIndex >= sections.length) {
                sectionIndex %= sections.length;
            }
            DrawQueue section = sections[sectionIndex];
            Model[] models = section.getModels();
            if (models != null) {
                for (int i = 0; i < models.length; i++) {
                    if (models[i] != null) {
                        renderer.projectModel(models[i]);
                    }
                }
            }
        }
        // Clips segment geometry forward by getParent until a segment's index is ten or more
        // sections past currentSection. That segment's parts are clipped before the test stops the
        // walk.
        Limb segment = currentSegment;
        while (true) {
            if (segment.parts != null) {
                for (int i = 0; i < segment.parts.length; i++) {
                    renderer.clipPolygon(segment.parts[i]);
                }
            }
            // The wrap correction keeps the distance non-negative. For example, index 2 with
            // currentSection 28 of 30 gives 2 - 28 + 30 = 4.
            int serial = segment.getIndex() - currentSection;
            if (serial < 0) {
                serial += sections.length;
            }
            if (MathUtil.absInt(serial) >= 10) {
                // Cars go into the queue after the track geometry, then everything is depth-sorted
                // so draw order comes from depth, not insertion order.
                for (int i = 0; i < cars.length; i++) {
                    renderer.clipPolygon(cars[i]);
                }
                renderer.sortByDepth();
                return;
            }
            segment = segment.getParent();
        }
    }

    /** Renders the race background, 3D world, and HUD overlay. */
    public final void render() {
        Graphics g = RacerCanvas.currentGraphics;
        // Ground fills the lower half (y 160 to 320) and sky the upper half, each under its own
        // clip rectangle.
        g.setClip(0, 160, 240, 160);
        g.setColor(GameData.groundColors[GameStorage.world]);
        g.fillRect(0, 160, 240, 160);
        g.setClip(0, 0, 240, 160);
        g.setColor(GameData.skyColors[GameStorage.world]);
        g.fillRect(0, 0, 240, 160);
        int backgroundWidth = backgroundImage.getWidth();
        int backgroundHeight = backgroundImage.getHeight();
        // The background scrolls horizontally at four pixels per unit of the renderer's angle.
        int startX = 4 * renderer.getAngle();
        // Moves the first tile to a negative x so the left edge is always covered. For example,
        // width 100 and startX 120 give 120 - 2 * 100 = -80.
        startX -= (MathUtil.absInt(startX) / backgroundWidth + 1) * backgroundWidth;
        // The background's bottom edge sits on the horizon at y = 160.
        int startY = 160 - backgroundHeight;
        // Tiles repeat to the right until one has been drawn at x = 240 or beyond, past the right
        // edge.
        while (true) {
            GameUtil.drawRegion(g, backgroundImage, startX, startY, 0, 0, backgroundWidth, backgroundHeight, 0);
            if (startX >= 240) {
                break;
            }
            startX += backgroundWidth;
        }
        // A failure in 3D drawing is logged and swallowed, so the HUD is still drawn that frame.
        try {
            renderWorld();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("error int draw3DWorld " + e.getMessage());
        }
        drawHud(g);
    }

    /** Draws race HUD elements such as stats, timers, icons, and status text. */
    private void drawHud(Graphics g) {
        // The lap-counter sprite's action is picked by the viewed car's carClass.
        lapCounter.setAction(0 + cars[viewCarIndex].carClass, false);
        lapCounter.setPosition(120, 160);
        lapCounter.draw(g);
        // Shows a one-based position against the field size, for example 3 of 6.
        RacerCanvas.drawNumberRow(g, rankX, positionY, new int[]{cars[viewCarIndex].rank + 1, cars.length}, 1, 1, 1);
        int[] timeDigits = null;
        // The clock runs only in subStates 2, 3 and 4, and shows a finished car's own finish time
        // rather than the live race time. Other states show zero.
        if (RacerCanvas.subState == 2 || RacerCanvas.subState == 4 || RacerCanvas.subState == 3) {
            if (cars[viewCarIndex].finished) {
                timeDigits = GameUtil.toDigits(cars[viewCarIndex].finishTime, 2);
            } else {
                timeDigits = GameUtil.toDigits(raceTime, 2);
            }
        } else {
            timeDigits = GameUtil.toDigits(0L, 2);
        }
        RacerCanvas.drawNumberRow(g, statsX, statsY, timeDigits, 2, 0, 1);
        RacerCanvas.drawNumberRow(g, lapX, lapY, new int[]{cars[viewCarIndex].lapIndex + 1, GameData.lapCounts[GameStorage.bonus]}, 1, 1, 1);
        // Gauge action from the speed: for example, 54000 / 600 = 90, then 90 / 15 = 6. It is
        // capped at action 20.
        speedGauge.setAction(0 + Math.min(cars[viewCarIndex].speed / 600 / 15, 20), false);
        speedGauge.setPosition(gaugeX, gaugeY);
        speedGauge.draw(g);
        RacerCanvas.drawNumberRow(g, timeX, timeY, new int[]{cars[viewCarIndex].speed / 600, GameData.speedLevels[cars[viewCarIndex].carClass][cars[viewCarIndex].spdLevel]}, 3, 1, 1);
        // Boost frame scales gauge linearly. For example, 5000 * 20 / 10000 = 10.
        boostIcon.setFrame(cars[viewCarIndex].gauge * 20 / 10000);
        boostIcon.draw(g);
        // With at least 4000 gauge and no boost running, the hint and frame 21 blink on for two of
        // every four animation ticks. The text hint appears only when GameStorage.bonus is 0.
        if (cars[viewCarIndex].gauge >= 4000 && cars[viewCarIndex].nitroTimer == 0) {
            if (RacerCanvas.animTick % 4 < 2) {
                if (GameStorage.bonus == 0) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.drawString("按2键氮气加速", hintX, hintY + 1, 17);
                    g.setColor(16776960);
                    g.drawString("按2键氮气加速", hintX, hintY, 17);
                }
                boostIcon.setFrame(21);
                boostIcon.draw(g);
            }
        } else if (cars[viewCarIndex].nitroTimer > 0) {
            if (RacerCanvas.animTick % 4 < 2 && GameStorage.bonus == 0) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.drawString("按8键停止加速", hintX, hintY + 1, 17);
                g.setColor(16776960);
                g.drawString("按8键停止加速", hintX, hintY, 17);
            }
        }
        if ("Nokia".equals("SonyEricsson") || "Nokia".equals("Nokia")) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(trackMap, minimapX, minimapY, 0);
            // Car dots are placed by each car's segment serial. The viewed car gets a larger
            // 8-pixel dot; the others get 5 pixels.
            for (int i = 0; i < cars.length; i++) {
                if (viewCarIndex == i) {
                    g.setColor(16711764);
                    g.fillArc(minimapX + mapX[cars[i].node.serial] - 4, minimapY + mapY[cars[i].node.serial] - 4, 8, 8, 0, 360);
                } else {
                    g.setColor(16776192);
                    g.fillArc(minimapX + mapX[cars[i].node.serial] - 3, minimapY + mapY[cars[i].node.serial] - 3, 5, 5, 0, 360);
                }
            }
        }
        // A non-negative slot value is the action to show and is animated each frame. A negative
        // value shows the empty-slot action 5.
        if (cars[viewCarIndex].itemSlot >= 0) {
            skillIcons[0].changeAction(cars[viewCarIndex].itemSlot);
            skillIcons[0].setPosition(iconX, iconYs[0]);
            skillIcons[0].draw(g);
            skillIcons[0].advance(true);
        } else {
            skillIcons[0].changeAction(5);
            skillIcons[0].setPosition(iconX, iconYs[0]);
            skillIcons[0].draw(g);
        }
        // Without the second-slot unlock, slot two always shows action 6, whatever itemSlot2
        // holds.
        if (GameStorage.secondItemSlot) {
            if (cars[viewCarIndex].itemSlot2 >= 0) {
                skillIcons[1].changeAction(cars[viewCarIndex].itemSlot2);
                skillIcons[1].setPosition(iconX, iconYs[1]);
                skillIcons[1].draw(g);
            } else {
                skillIcons[1].changeAction(5);
                skillIcons[1].setPosition(iconX, iconYs[1]);
                skillIcons[1].draw(g);
            }
        } else {
            skillIcons[1].changeAction(6);
            skillIcons[1].setPosition(iconX, iconYs[1]);
            skillIcons[1].draw(g);
        }
        g.setClip(0, 0, 240, 320);
        // The message is drawn only during subState 2, with a one-pixel black shadow under it. Its
        // timer counts down in every state.
        if (messageText != null) {
            if (RacerCanvas.subState == 2) {
                g.setColor(0);
                g.drawString(messageText, popupX, popupY + 1, 17);
                if (messageHighlight == 1) {
                    g.setColor(16711680);
                } else {
                    g.setColor(GameData.messageColors[GameStorage.world]);
                }
                g.drawString(messageText, popupX, popupY, 17);
            }
            --messageTimer;
            if (messageTimer <= 0) {
                messageText = null;
            }
        }
        // Draws a black box sized to the tip lines at 19 pixels per line, bordered by two yellow
        // lines, with the counter sprite at its lower right.
        if (RacerCanvas.subState == 3) {
            g.setColor(0);
            g.fillRect(0, RacerCanvas.tipTextY - 4, 240, 19 * RacerCanvas.popupLines.length + 8);
            g.setColor(16776960);
            g.drawLine(0, RacerCanvas.tipTextY - 4, 240, RacerCanvas.tipTextY - 4);
            g.drawLine(0, RacerCanvas.tipTextY + 19 * RacerCanvas.popupLines.length + 4, 240, RacerCanvas.tipTextY + 19 * RacerCanvas.popupLines.length + 4);
            g.setColor(16777215);
            for (int i = 0; i < RacerCanvas.popupLines.length; i++) {
                g.drawString(RacerCanvas.popupLines[i], 18, RacerCanvas.tipTextY + i * 19, 0);
            }
            RacerCanvas.counterSprite.setPosition(233, RacerCanvas.tipTextY + 19 * RacerCanvas.popupLines.length);
            RacerCanvas.counterSprite.draw(g);
            RacerCanvas.counterSprite.advance(true);
        }
        if (RacerCanvas.subState == 2) {
            // The start banner is visible only while stepCounter is in [8, 64). It is held still
            // while an overlay is active.
            if (RacerCanvas.stepCounter >= 8 && RacerCanvas.stepCounter < 64) {
                startBanner.setPosition(120, 160);
                startBanner.draw(g);
                if (!RacerCanvas.isOverlayActive()) {
                    startBanner.advance(false);
                }
            }
        } else if (RacerCanvas.subState == 4) {
            if ("N73".equals("L7") || "N73".equals("V600") || "N73".equals("E398")) {
                g.setClip(0, 0, 240, 320);
                g.setColor(16776960);
                g.drawString(RacerCanvas.fullMode ? "\u8fc7\u5173\uff01" : "\u5931\u8d25..", 120, 160, 17);
            } else {
                startBanner.setPosition(120, 160);
                startBanner.draw(g);
                startBanner.advance(true);
            }
        }
        // A one-shot popup is dropped once advance(false) returns true.
        if (popupSprite != null) {
            popupSprite.setPosition(120, 160);
            popupSprite.draw(g);
            if (popupSprite.advance(false)) {
                popupSprite = null;
            }
        }
    }

    /** Loads background and effect resources required for the current race theme. */
    private void loadImages() {
        // The background image is chosen per world from GameData.backgroundNames.
        String bgPath = "/" + GameData.backgroundNames[GameStorage.world] + ".png";
        backgroundImage = GameUtil.loadImage(bgPath, true);
        RacerCanvas.logLine("load img racer");
        RacerCanvas.racerPack.loadAllImages();
        RacerCanvas.logLine("load img tree");
        // Worlds 0 to 3 load one extra effect actor, world + 2; any other world loads none.
        switch (GameStorage.world) {
            case 0:
                RacerCanvas.effectPack.loadActorImages(2);
                break;
            case 1:
                RacerCanvas.effectPack.loadActorImages(3);
                break;
            case 2:
                RacerCanvas.effectPack.loadActorImages(4);
                break;
            case 3:
                RacerCanvas.effectPack.loadActorImages(5);
                break;
        }
        // Actors that the HUD and effects later build Animators from, such as 0, 1, 7, 10 and 19,
        // are loaded here. That is why this stage must run before initUI.
        RacerCanvas.logLine("load img UserConsts.ACTOR_speed~UserConsts.ACTOR_cheshouhao2");
        RacerCanvas.effectPack.loadActorImages(17);
        RacerCanvas.effectPack.loadActorImages(14);
        RacerCanvas.effectPack.loadActorImages(7);
        RacerCanvas.effectPack.loadActorImages(9);
        RacerCanvas.effectPack.loadActorImages(18);
        RacerCanvas.effectPack.loadActorImages(6);
        RacerCanvas.effectPack.loadActorImages(19);
        RacerCanvas.effectPack.loadActorImages(12);
        RacerCanvas.effectPack.loadActorImages(16);
        RacerCanvas.effectPack.loadActorImages(10);
        RacerCanvas.effectPack.loadActorImages(0);
        RacerCanvas.effectPack.loadActorImages(11);
        RacerCanvas.effectPack.loadActorImages(15);
        RacerCanvas.effectPack.loadActorImages(13);
        RacerCanvas.effectPack.loadActorImages(25);
        RacerCanvas.effectPack.loadActorImages(1);
    }

    /** Creates the renderer, camera target, and initial exterior camera position. */
    private void initCamera() {
        // Needs initTrack to have run, because the target is taken from cameraSegment.
        renderer = new Renderer();
        cameraTarget = new Vec3();
        cameraEye = new Vec3();
        // Starts at the middle height, 340, with the matching follow gap of 560.
        distanceIndex = 1;
        cameraDistance = cameraDistances[distanceIndex];
        renderer.setPosition(DrawQueue.head.getMid());
        renderer.raise(cameraDistance);
        // Focal length is half the larger screen dimension. For example, 240 by 320 gives 160.
        Renderer.setFocalLength(MathUtil.max(GameUtil.screenWidth, GameUtil.screenHeight) / 2);
        cameraTarget.copyFrom(cameraSegment.getMid());
        cameraTarget.translate(0L, cameraDistance, 0L);
        // Aims the camera along the vector from its position to the target.
        renderer.setCamera(cameraTarget.subtract(renderer.getCamera()));
    }

    /** Creates the field of cars, assigns AI levels, and selects the player car. */
    private void createCars() {
        cars = new RaceCar[carCount];
        // A bonusLevel of 0 puts the player in the last slot (index 5 of 6). Otherwise the
        // previous finish place chooses the slot.
        if (RacerCanvas.bonusLevel == 0) {
            playerIndex = carCount - 1;
        } else {
            playerIndex = RacerCanvas.bonusLevel - 1;
        }
        // Spreads AI cars over levels 1 to 3 in equal blocks. With 6 cars, carCount / 3 = 2, so
        // the five AI cars get 1, 1, 2, 2, 3.
        int[] aiLevels = new int[carCount - 1];
        for (int i = 0; i < aiLevels.length; i++) {
            aiLevels[i] = i / (carCount / 3) + 1;
        }
        // Ten random pair swaps shuffle which grid slots get which AI level; a swap of an index
        // with itself changes nothing.
        for (int i = 0; i < 10; i++) {
            int j = RandomUtil.nextInt(aiLevels.length);
            int k = RandomUtil.nextInt(aiLevels.length);
            int temp = aiLevels[j];
            aiLevels[j] = aiLevels[k];
            aiLevels[k] = temp;
        }
        int aiIndex = 0;
        for (int i = 0; i < cars.length; i++) {
            if (i == playerIndex) {
                // The player's car is built with level 0 and skill 0. AI cars take their skill
                // from the table for their level and the current stage.
                cars[i] = new RaceCar(i, 0, 0);
            } else {
                switch (aiLevels[aiIndex]) {
                    case 1:
                        cars[i] = new RaceCar(i, 1, GameData.aiSkill1[GameStorage.bonus]);
                        break;
                    case 2:
                        cars[i] = new RaceCar(i, 2, GameData.aiSkill2[GameStorage.bonus]);
                        break;
                    case 3:
                        cars[i] = new RaceCar(i, 3, GameData.aiSkill3[GameStorage.bonus]);
                        break;
                }
                // aiIndex advances only for AI cars, so the player slot does not consume an entry
                // of aiLevels.
                aiIndex++;
            }
        }
        playerCar = cars[playerIndex];
        viewCarIndex = playerIndex;
        if (playerCar == null) {
            System.out.println("============== playercar is null ==============");
        }
        if (cars != null) {
            // Ranking arrays are reallocated only when the field size changes, so their contents
            // from earlier races are reused otherwise.
            if (carPositions == null || carPositions.length != cars.length) {
                carPositions = new int[cars.length];
            }
            if (sortKeys == null || sortKeys.length != cars.length) {
                sortKeys = new int[cars.length];
            }
            if (sortOrder == null || sortOrder.length != cars.length) {
                sortOrder = new int[cars.length];
            }
        }
        // Gives every car an initial rank before the first update.
        updateRanks();
    }

    /** Initializes race state and HUD layout parameters for the race scene. */
    private void initParams() {
        // subState 0 and the cleared flags put the race back to its pre-start state before loading
        // continues.
        RacerCanvas.subState = 0;
        RacerCanvas.fullMode = false;
        RacerCanvas.bonusBase = 0;
        RacerCanvas.comboCount = 0;
        messageText = null;
        messageTimer = 0;
        messageHighlight = 0;
        // Six cars; createCars and the AI level split depend on this value.
        carCount = 6;
        rankX = 56;
        positionY = 18;
        statsX = 200;
        statsY = 5;
        lapX = statsX;
        lapY = 25;
        gaugeX = 30;
        gaugeY = 287;
        timeX = 62;
        timeY = 306;
        minimapX = 5;
        minimapY = 45;
        iconX = 212;
        iconYs = new int[]{292, 252};
        popupX = 120;
        popupY = 80;
        boostX = 118;
        boostY = 296;
        hintX = 120;
        hintY = 272;
        // 300 world units per minimap pixel, with a 4-pixel border, used by buildMinimap during
        // initUI.
        mapScale = 300;
        mapMargin = 4;
    }

    /** Executes one staged part of the scene loading sequence. */
    public final void advanceLoad(int loadStage) {
        // Stages must be called in increasing order, because each uses what earlier ones built:
        // the track before traversal, traversal before the camera, and so on. Values not listed do
        // nothing.
        switch (loadStage) {
            case 10:
                RacerCanvas.logLine("initParams");
                initParams();
                break;
            case 20:
                RacerCanvas.logLine("initAnimation");
                loadImages();
                break;
            case 35:
                RacerCanvas.logLine("loadScene");
                loadTrack();
                break;
            case 60:
                RacerCanvas.logLine("initTrack");
                initTrack();
                break;
            case 65:
                RacerCanvas.logLine("initCamera");
                initCamera();
                break;
            case 75:
                RacerCanvas.logLine("initUI");
                initUI();
                break;
            case 90:
                RacerCanvas.logLine("initCars");
                createCars();
                break;
        }
    }

    /** Resets race timestamps and elapsed time counters for a fresh run. */
    public final void resetTimers() {
        // update measures raceTime from this timestamp, so it should be called right before timing
        // starts.
        startTime = System.currentTimeMillis();
        raceTime = 0L;
        lastTick = 0L;
        pausedTime = 0L;
    }

    /** Prepares track traversal state and builds missing model parts for every track segment. */
    private void initTrack() {
        // Starts traversal at the track head, with the camera segment one getParent step ahead of
        // it.
        currentSection = 0;
        currentSegment = DrawQueue.head;
        cameraSegment = currentSegment.getParent();
        Limb segment = DrawQueue.head;
        // loadTrack adds one segment per section, so this walks every segment and builds any whose
        // parts are missing. Parts already built are kept.
        for (int i = 0; i < sections.length + 1; i++) {
            if (segment.parts == null) {
                segment.buildParts();
            }
            segment = segment.getParent();
        }
    }

    /** Creates minimap data and HUD animators used during the race. */
    private void initUI() {
        if ("Nokia".equals("SonyEricsson") || "Nokia".equals("Nokia")) {
            buildMinimap();
        }
        // Animators here draw from the effect actors loaded in loadImages. The skill icons start
        // on action 5, the empty-slot look.
        startBanner = new Animator(RacerCanvas.effectPack, 1, false);
        startBanner.setAction(0, false);
        speedGauge = new Animator(RacerCanvas.effectPack, 0, false);
        boostIcon = new Animator(RacerCanvas.effectPack, 19, false);
        // Only the boost icon has a fixed position set here; drawHud positions the other sprites
        // every frame.
        boostIcon.setPosition(boostX, boostY);
        skillIcons = new Animator[2];
        for (int i = 0; i < skillIcons.length; i++) {
            skillIcons[i] = new Animator(RacerCanvas.effectPack, 7, false);
            skillIcons[i].setAction(5, false);
        }
        lapCounter = new Animator(RacerCanvas.effectPack, 10, false);
    }

    /** Loads track section geometry and built-in props from the binary track file. */
    private void loadTrack() {
        DataInputStream dataInputStream = null;
        // Static counters are reset so node serials and the node count start from zero for the new
        // track.
        Limb.count = 0;
        DrawQueue.count = 0;
        try {
            dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream("/res/track/" + GameData.trackFiles[GameStorage.bonus] + ".bin"));
            // The file starts with a short giving the section count. Each section then holds four
            // shorts for the segment's start and end, doubled on read. For example, 150 becomes
            // 300.
            int sectionCount = dataInputStream.readShort();
            System.out.println("sections number:" + sectionCount);
            sections = new DrawQueue[sectionCount];
            for (int i = 0; i < sectionCount; i++) {
                sections[i] = new DrawQueue(i);
                long x0 = dataInputStream.readShort() << 1;
                long y0 = dataInputStream.readShort() << 1;
                long x1 = dataInputStream.readShort() << 1;
                long y1 = dataInputStream.readShort() << 1;
                // The file's second coordinate becomes world z, keeping the track on the y = 0
                // plane; the end point goes to Limb first.
                Vec3 end = new Vec3(x1, 0L, y1);
                Vec3 start = new Vec3(x0, 0L, y0);
                Limb segment = new Limb(end, start);
                sections[i].addNode(segment);
                System.out.println("segement[" + i + "] x0y0 : " + x0 + "," + y0 + " x1y1 : " + x1 + "," + y1);
                // readByte is signed, so a count of zero or below leaves the section without a
                // models array.
                int objectCount = dataInputStream.readByte();
                System.out.println("segement[" + i + "] nbObject : " + objectCount);
                if (objectCount > 0) {
                    Model[] models = new Model[objectCount];
                    for (int j = 0; j < objectCount; j++) {
                        long objectX = dataInputStream.readShort() << 1;
                        long objectZ = dataInputStream.readShort() << 1;
                        scratchVector.set(objectX, 0L, objectZ);
                        // Only types 0 and 2 read further bytes. Any other type reads nothing
                        // more, so the rest of the section would be read out of step.
                        int objectType = dataInputStream.readByte();
                        System.out.println("nbObject[" + j + "] type=" + objectType);
                        // Type 0 reads three doubled scale bytes, an azimuth and a subtype.
                        // Subtypes 0 to 5 pick model ids 1, 2, 3, 10, 11 and 12, and unknown
                        // subtypes fall back to 1.
                        switch (objectType) {
                            case 0:
                                int scaleX = dataInputStream.readByte() << 1;
                                int scaleZ = dataInputStream.readByte() << 1;
                                int scaleY = dataInputStream.readByte() << 1;
                                short azimuth = dataInputStream.readShort();
                                int roadsideObjectType = dataInputStream.readByte();
                                switch (roadsideObjectType) {
                                    case 0:
                                        models[j] = new Model(0, 1, scratchVector, scaleX, scaleZ, scaleY, azimuth);
                                        break;
                                    case 1:
                                        models[j] = new Model(0, 2, scratchVector, scaleX, scaleZ, scaleY, azimuth);
                                        break;
                                    case 2:
                                        models[j] = new Model(0, 3, scratchVector, scaleX, scaleZ, scaleY, azimuth);
                                        break;
                                    case 3:
                                        models[j] = new Model(0, 10, scratchVector, scaleX, scaleZ, scaleY, azimuth);
                                        break;
                                    case 4:
                                        models[j] = new Model(0, 11, scratchVector, scaleX, scaleZ, scaleY, azimuth);
                                        break;
                                    case 5:
                                        models[j] = new Model(0, 12, scratchVector, scaleX, scaleZ, scaleY, azimuth);
                                        break;
                                    default:
                                        models[j] = new Model(0, 1, scratchVector, scaleX, scaleZ, scaleY, azimuth);
                                        break;
                                }
                                break;
                            // Type 2 reads a doubled height, a direction and a subtype. Subtypes 0
                            // to 2 pick ids 30 to 32; other subtypes leave the slot null.
                            case 2:
                                int height = dataInputStream.readByte() << 1;
                                short direction = dataInputStream.readShort();
                                int signItemType = dataInputStream.readByte();
                                switch (signItemType) {
                                    case 0:
                                        models[j] = new Model(1, 30, scratchVector, 0, 0, height, direction);
                                        break;
                                    case 1:
                                        models[j] = new Model(1, 31, scratchVector, 0, 0, height, direction);
                                        break;
                                    case 2:
                                        models[j] = new Model(1, 32, scratchVector, 0, 0, height, direction);
                                        break;
                                }
                        }
                        // Null slots are skipped here, and also by collectRenderables and
                        // tickObjects.
                        if (models[j] != null) {
                            models[j].load();
                        }
                    }
                    sections[i].setModels(models);
                }
                // Each section record ends with two shorts and a byte that are read and discarded
                // to reach the next record.
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readByte();
            }
            // Nodes are flushed only after every section was read. An exception skips this and the
            // empty catch hides it, so sections may be partly filled.
            DrawQueue.flushNodes();
        } catch (Exception e) {
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /** Sorts running cars by progress and writes their rank positions. */
    private void updateRanks() {
        // Only unfinished cars are ranked here. Finished cars keep the rank they had when they
        // finished.
        int raceIndex = 0;
        for (int i = 0; i < cars.length; i++) {
            if (!cars[i].finished) {
                // Progress key in segment units. For example, with 40 segments, lap 1 at serial 5
                // gives 1 * 40 + 5 = 45.
                sortKeys[raceIndex] = cars[i].lapIndex * DrawQueue.count + cars[i].node.serial;
                sortOrder[raceIndex] = i;
                raceIndex++;
            }
        }
        GameUtil.toRanks(sortKeys, raceIndex);
        for (int i = 0; i < raceIndex; i++) {
            // Running cars are ranked after the finished ones. With 6 cars and 2 finished,
            // raceIndex is 4, so each car's toRanks value is offset by 6 - 4 = 2.
            cars[sortOrder[i]].rank = cars.length - raceIndex + sortKeys[i];
        }
        for (int i = 0; i < cars.length; i++) {
            carPositions[i] = cars[i].rank;
        }
    }

    /** Counts up negative countdowns on track objects and reloads each object when its countdown reaches zero. */
    private void tickObjects() {
        // A negative frameIndex is a countdown in updates. For example, -30 reloads the model 30
        // updates later, and zero or positive values are left alone.
        for (int i = 0; i < sections.length; i++) {
            Model[] models = sections[i].getModels();
            if (models != null) {
                for (int j = 0; j < models.length; j++) {
                    if (models[j] != null && models[j].frameIndex < 0) {
                        models[j].frameIndex++;
                        if (models[j].frameIndex == 0) {
                            models[j].load();
                        }
                    }
                }
            }
        }
    }

    /** Releases animators, track data, cars, and other scene resources. */
    public final void release() {
        // Track nodes, section models, renderer, cars and animators are released. Only three
        // animators are disposed; skillIcons and lapCounter are just dropped.
        DrawQueue.clearNodes();
        if (sections != null) {
            for (int i = 0; i < sections.length; i++) {
                sections[i].clearModels();
                sections[i] = null;
            }
            sections = null;
        }
        currentSegment = null;
        cameraSegment = null;
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (cars != null) {
            for (int i = 0; i < cars.length; i++) {
                cars[i].clearVertices();
                cars[i] = null;
            }
            cars = null;
        }
        if (startBanner != null) {
            startBanner.dispose();
            startBanner = null;
        }
        if (speedGauge != null) {
            speedGauge.dispose();
            speedGauge = null;
        }
        if (boostIcon != null) {
            boostIcon.dispose();
            boostIcon = null;
        }
        if (skillIcons != null) {
            for (int i = 0; i < skillIcons.length; i++) {
                skillIcons[i] = null;
            }
            skillIcons = null;
        }
        if (lapCounter != null) {
            lapCounter = null;
        }
        backgroundImage = null;
        trackMap = null;
    }

    /** Advances to the next configured chase-camera distance, wrapping to the start. */
    private void cycleCameraDistance() {
        // Cycles 200, 340, 500 and back to 200, which also changes the follow gap used by
        // followCar.
        distanceIndex++;
        if (distanceIndex > cameraDistances.length - 1) {
            distanceIndex = 0;
        }
        cameraDistance = cameraDistances[distanceIndex];
    }

    /** Moves the chase camera behind and above the selected car. */
    private void followCar(RaceCar car) {
        Vec3 carPosition = car.position;
        // The camera looks at a point cameraDistance above the car.
        cameraTarget.set(carPosition.x, carPosition.y + cameraDistance, carPosition.z);
        scratchVector.copyFrom(carPosition.subtract(renderer.getCamera()));
        // Only the horizontal camera-to-car offset is used for distance, so height changes do not
        // move the camera along the track.
        scratchVector.set(scratchVector.x, 0L, scratchVector.z);
        long distance = scratchVector.length();
        long followDistance;
        // Beyond four times the gap, the camera moves half the excess. For example, with a gap of
        // 340, a distance of 2000 moves 830 and leaves 1170.
        if (distance > speedThresholds[distanceIndex] * 4) {
            followDistance = (distance - speedThresholds[distanceIndex]) / 2L;
        } else {
            // Otherwise the camera moves the full excess and lands exactly on the gap. For
            // example, 400 moves 60, and 200 moves -140, backing away to 340.
            followDistance = distance - speedThresholds[distanceIndex];
        }
        cameraEye.copyFrom(renderer.getCamera());
        cameraEye.set(cameraEye.x, carPosition.y + cameraDistance, cameraEye.z);
        // Steps along the unit horizontal direction scaled by followDistance; the eye height is
        // set separately to car height plus cameraDistance.
        cameraEye.translate(scratchVector.x * followDistance / distance, 0L, scratchVector.z * followDistance / distance);
        renderer.setPosition(cameraEye);
        renderer.turnToward(cameraTarget.subtract(renderer.getCamera()));
        // Rendering starts four getChild steps from the car's node, and currentSection follows
        // that segment for model culling.
        currentSegment = car.node.getChild().getChild().getChild().getChild();
        cameraSegment = currentSegment.getParent();
        currentSection = currentSegment.getIndex();
    }

    /** Updates race timing, car simulation, camera state, and finish checks. */
    public final void update() {
        // The clock advances only in subState 2 once stepCounter reaches 50; before that raceTime
        // keeps its last value.
        if (RacerCanvas.subState == 2 && RacerCanvas.stepCounter >= 50) {
            raceTime = System.currentTimeMillis() - lastTick - startTime;
        }
        try {
            tickObjects();
            for (int i = 0; i < cars.length; i++) {
                cars[i].update();
                // A negative event means nothing happened this update. Every handled event is
                // reset to -1 afterward, so each event is reported once.
                if (cars[i].event < 0) {
                    continue;
                }
                switch (cars[i].event) {
                    case 2:
                        // Event 2 reports only when a target car is stored in effectArg. effectArg
                        // is cleared afterward, so the same hit is not announced again.
                        if (cars[i].effectArg >= 0) {
                            // eventCode 1 selects the message variant with an extra suffix;
                            // eventCode is cleared to -1 once used.
                            if (cars[i].eventCode == 1) {
                                cars[i].eventCode = -1;
                                if (cars[i].carId == playerIndex) {
                                    messageText = new StringBuffer().append("\u4f60\u5bf9").append(cars[i].effectArg + 1).append("\u53f7").append("\u4f7f\u7528\u4e86").append(GameData.itemNames[2]).append("\uff01").append("(\u9632\u5fa1)").toString();
                                    messageHighlight = 1;
                                } else if (cars[i].effectArg == playerIndex) {
                                    messageText = new StringBuffer().append(cars[i].carId + 1).append("\u53f7").append("\u5bf9\u4f60").append("\u4f7f\u7528\u4e86").append(GameData.itemNames[2]).append("\uff01").append("(\u9632\u5fa1)").toString();
                                    messageHighlight = 1;
                                } else if (messageTimer < 25) {
                                    messageText = new StringBuffer().append(cars[i].carId + 1).append("\u53f7").append("\u5bf9").append(cars[i].effectArg + 1).append("\u53f7").append("\u4f7f\u7528\u4e86").append(GameData.itemNames[2]).append("\uff01").append("(\u9632\u5fa1)").toString();
                                    messageHighlight = 0;
                                }
                            } else {
                                if (cars[i].carId == playerIndex) {
                                    messageText = new StringBuffer().append("\u4f60\u628a").append(cars[i].effectArg + 1).append("\u53f7").append("\u70b8\u98de\u4e86\uff01").toString();
                                    messageHighlight = 1;
                                } else if (cars[i].effectArg == playerIndex) {
                                    messageText = new StringBuffer().append(cars[i].carId + 1).append("\u53f7").append("\u628a\u4f60\u70b8\u98de\u4e86\uff01").toString();
                                    messageHighlight = 1;
                                } else if (messageTimer < 25) {
                                    messageText = new StringBuffer().append(cars[i].carId + 1).append("\u53f7").append("\u628a").append(cars[i].effectArg + 1).append("\u53f7").append("\u70b8\u98de\u4e86\uff01").toString();
                                    messageHighlight = 0;
                                }
                            }
                            cars[i].effectArg = -1;
                            messageTimer = 50;
                        }
                        break;
                    case 3:
                        if (cars[i].carId == playerIndex) {
                            messageText = new StringBuffer().append("\u4f60\u4f7f\u7528\u4e86").append(GameData.itemNames[3]).append("\uff01").toString();
                            messageHighlight = 1;
                        } else if (messageTimer < 25) {
                            messageText = new StringBuffer().append(cars[i].carId + 1).append("\u53f7").append("\u4f7f\u7528\u4e86").append(GameData.itemNames[3]).append("\uff01").toString();
                            messageHighlight = 0;
                        }
                        messageTimer = 50;
                        break;
                    case 10:
                        if (cars[i].eventCode == 1) {
                            cars[i].eventCode = -1;
                            if (cars[i].carId == playerIndex) {
                                messageText = "\u4f60\u8e29\u5230\u4e86\u9999\u8549\u76ae\uff01(\u9632\u5fa1)";
                                messageHighlight = 1;
                            } else if (messageTimer < 25) {
                                messageText = new StringBuffer().append(cars[i].carId + 1).append("\u53f7").append("\u8e29\u5230\u4e86\u9999\u8549\u76ae").append("\uff01").append("(\u9632\u5fa1)").toString();
                                messageHighlight = 0;
                            }
                        } else if (cars[i].carId == playerIndex) {
                            messageText = "\u4f60\u8e29\u5230\u4e86\u9999\u8549\u76ae\uff01";
                            messageHighlight = 1;
                        } else if (messageTimer < 25) {
                            messageText = new StringBuffer().append(cars[i].carId + 1).append("\u53f7").append("\u8e29\u5230\u4e86\u9999\u8549\u76ae").append("\uff01").toString();
                            messageHighlight = 0;
                        }
                        messageTimer = 50;
                        break;
                    case 11:
                        // In event 11, effectArg is the other car involved; the player is checked
                        // first as that car, then as the one whose event fired.
                        if (cars[i].effectArg == playerIndex) {
                            messageText = new StringBuffer().append("\u4f60\u88ab").append(cars[i].carId + 1).append("\u53f7").append("\u649e\u6655\u4e86").append("\uff01").toString();
                            messageHighlight = 1;
                            messageTimer = 50;
                        } else if (cars[i].carId == playerIndex) {
                            messageText = new StringBuffer().append(cars[i].effectArg + 1).append("\u53f7").append("\u88ab\u4f60").append("\u649e\u6655\u4e86").append("\uff01").toString();
                            messageHighlight = 1;
                            messageTimer = 50;
                        } else if (messageTimer < 25) {
                            messageText = new StringBuffer().append(cars[i].effectArg + 1).append("\u53f7").append("\u88ab").append(cars[i].carId + 1).append("\u53f7").append("\u649e\u6655\u4e86").append("\uff01").toString();
                            messageHighlight = 0;
                        }
                        messageTimer = 50;
                        break;
                }
                cars[i].event = -1;
            }
            // Ranks are refreshed after all cars have moved, so every car is ranked on the same
            // frame's positions.
            updateRanks();
            // One key cycles the camera height. Another cycles the viewed car, but only when
            // RacerCanvas.carSwitchEnabled is set, and wraps from the last car back to 0.
            if (RacerCanvas.isKeyPressed(1024)) {
                cycleCameraDistance();
            }
            if (RacerCanvas.carSwitchEnabled && RacerCanvas.isKeyPressed(524288)) {
                viewCarIndex++;
                if (viewCarIndex > cars.length - 1) {
                    viewCarIndex = 0;
                }
            }
            followCar(cars[viewCarIndex]);
            if (RacerCanvas.subState == 2) {
                checkFinish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("error in updateScene " + e.getMessage());
        }
        // Runs outside the try block, so the render queue is rebuilt every update even after an
        // error, using the current camera segment.
        collectRenderables();
    }
}
