/*
 * Simulates and draws one race car, driven either by the player's keys or by a random, rule-based
 * opponent. update() runs once per step: it picks a rival, resolves contact with the other cars,
 * chooses an action code, counts down the timers and, while the race state allows, calls
 * applyControl. applyControl applies the action, picks up road objects on the current section, and
 * keeps the heading off both track edges. It then moves the node pair forward when the next node's
 * line is crossed and writes the new position. Cars affect each other only through the shared
 * RacerCanvas.gameSession.cars array, indexed by carId. targetX/Y/Z and the scratch vectors are
 * overwritten by every geometry helper, so each caller must recompute the step target after
 * calling one.
 */
package racing;

import com.GameData;
import com.GameStorage;
import com.RacerCanvas;
import javax.microedition.lcdui.Graphics;
import app.sprite.Animator;

import static util.RandomUtil.nextInt;

public final class RaceCar extends Primitive {

    /**
     * Used as this car's index into RacerCanvas.gameSession.cars and, in the constructor, to pick
     * its starting grid slot.
     */
    public int             carId;
    /**
     * 0 marks the player; opponents use 1 to 3, which set steering sensitivity, target speed and
     * the chance of forced acceleration; a finished car is switched to 3.
     */
    public int             tier;
    public int             carClass;
    public int             spdLevel;
    public int             accLevel;
    public int             secLevel;
    /**
     * Kept between 0 and 100 by the drift rules in update(); used as a percent threshold for the
     * random steer state and as the lerp parameter for the opponent's aim point on nextNode.
     */
    public int             aggression;
    /**
     * Only -1, 0 or 1; it controls which way aggression drifts and is never used directly as a
     * steering input.
     */
    public int             steer;
    /**
     * Node the car is on; getParent() gives the following node along the track, and nextNode is
     * always kept equal to node.getParent().
     */
    public Limb      node;
    public Limb      nextNode;
    /**
     * Holds x and negated z of a point on nextNode, which matches the sign convention update()
     * uses when it calls atan2Deg.
     */
    public Vector2         aimPoint;
    public Vec3            position;
    public int             lapIndex;
    /**
     * Speed is in thousandths of a distance unit per step; only speed/1000 moves the car, so any
     * speed below 1000 covers no distance.
     */
    public int             maxSpeed;
    public int             minSpeed;
    public int             speed;
    public int             brakeStep;
    public int             slowStep;
    /**
     * Boost meter held between 0 and 10000 by most writers; a boost needs at least 2000 and drains
     * 75 per step while active.
     */
    public int             gauge;
    public int             accel;
    public int             halfWidth;
    /**
     * Committed heading in degrees; lanePos starts each step as a copy of it, is adjusted by
     * steering and collisions, and is copied back here at the end of applyControl.
     */
    public int             trackPos;
    public int             lanePos;
    public Animator        sprite;
    public Animator        collisionEffect;
    public Animator        indicatorSprite;
    public Animator        idSprite;
    public Animator        spinEffect;
    public Animator        crashEffect;
    public Animator        lightningEffect;
    /**
     * Ten effect slots; new effects take the first null slot and are dropped silently when every
     * slot is busy.
     */
    public Animator[]      sparks;
    /**
     * Index of the targeted car, or -1; it is recomputed each step and is only searched for while
     * itemSlot holds item 2.
     */
    public int             rivalIndex;
    /**
     * Obstacle this car dropped, which its own pickup check ignores until the car leaves section
     * itemTrack.
     */
    public Model           trackItem;
    public int             itemTrack;
    public int             shieldTimer;
    /**
     * Pre-boost maxSpeed and accel; every path that ends a boost restores both from these fields.
     */
    public int             savedMaxSpeed;
    public int             savedAccel;
    public int             nitroTimer;
    /**
     * Steps of lost control; while it is positive, applyControl only coasts. It does not count
     * down while the car is airborne.
     */
    public int             stunTimer;
    public boolean         hitLeft;
    public boolean         hitRight;
    public int             effectOffset;
    /**
     * Item codes 0 to 4, or -1 for empty; itemSlot2 is used only when GameStorage.secondItemSlot
     * is set.
     */
    public int             itemSlot;
    public int             itemSlot2;
    public int             effectArg;
    public int             event;
    public int             eventCode;
    /**
     * While true, y moves by verticalSpeed/1000 per step and verticalSpeed drops by 55000 until
     * the car lands at y 0.
     */
    public boolean         airborne;
    public int             verticalSpeed;
    public int             lightningTimer;
    /**
     * Value from the safety table; it sets brakeRatio and shortens stuns, lightning and launches
     * on this car while lengthening those this car causes.
     */
    public int             power;
    public int             brakeRatio;
    public long            lapStart;
    public long[]          lapTimes;
    public long            finishTime;
    public boolean         finished;
    /**
     * Compared numerically by the item, boost and rival rules, and used as a row index into the
     * per-rank chance tables.
     */
    public int             rank;
    public boolean         isPlayer;

    /**
     * Reused by crossesLine, collidesLeft and collidesRight; their contents are only meaningful
     * until the next call to one of them.
     */
    private Vector2        scratchA;
    private Vector2        scratchB;
    private Vector2        scratchC;
    private Vec3           scratchTmp;
    private Vec3           scratchPos;

    /**
     * Position at the end of the current step; the helpers overwrite X and Z with the step along
     * whichever heading they test.
     */
    private long           targetX;
    private long           targetY;
    private long           targetZ;

    /**
     * Requires RacerCanvas.gameSession.cars to be allocated already, because placeOnTrack uses its
     * length to set the grid slot.
     */
    public RaceCar(int carId, int tier, int maxOpponentTier) {
        super(3);
        this.scratchA = new Vector2();
        this.scratchB = new Vector2();
        this.scratchC = new Vector2();
        this.position = new Vec3();
        this.scratchTmp = new Vec3();
        this.scratchPos = new Vec3();
        this.targetX = 0L;
        this.targetY = 0L;
        this.targetZ = 0L;
        this.type = 50;
        this.carId = carId;
        this.tier = tier;
        // Tier 0 is the only thing that makes a car the player's.
        this.isPlayer = (tier == 0);
        // The player's class and upgrade levels come from the saved stage; opponents roll a random
        // class and levels scaled by maxOpponentTier.
        if (this.isPlayer) {
            this.carClass = GameStorage.stage;
            this.spdLevel = GameStorage.upgrades[GameStorage.stage][0];
            this.accLevel = GameStorage.upgrades[GameStorage.stage][1];
            this.secLevel = GameStorage.upgrades[GameStorage.stage][2];
        } else {
            this.carClass = nextInt(3);
            // With maxOpponentTier 6, the speed level is 8/3 - 6/4 = 1 plus nextInt(4), so 1 to 4;
            // that is then clamped to the last valid index of the class table.
            this.spdLevel = Math.max(0, Math.min(GameData.speedLevels[this.carClass].length - 1, (maxOpponentTier + 2) / 3 - maxOpponentTier / 4 + nextInt((maxOpponentTier + 2) / 2)));
            this.accLevel = Math.max(0, Math.min(GameData.accelLevels[this.carClass].length - 1, (maxOpponentTier + 1) / 3 - maxOpponentTier / 4 + nextInt((maxOpponentTier + 1) / 2)));
            this.secLevel = Math.max(0, Math.min(GameData.safetyLevels[this.carClass].length - 1, maxOpponentTier / 3 - maxOpponentTier / 4 + nextInt(maxOpponentTier / 2)));
        }
        System.out.println(new StringBuffer().append("car_id=").append(this.carId).toString());
        System.out.println(new StringBuffer().append("car_spd_level=").append(this.spdLevel).toString());
        System.out.println(new StringBuffer().append("car_acc_level=").append(this.accLevel).toString());
        System.out.println(new StringBuffer().append("car_sec_level=").append(this.secLevel).toString());
        // The tables are scaled into the speed units used by update(): for example, a speed entry
        // of 100 gives a maxSpeed of 60000, or 60 distance units per step.
        this.maxSpeed = GameData.speedLevels[this.carClass][this.spdLevel] * 600;
        this.accel = GameData.accelLevels[this.carClass][this.accLevel] * 100;
        this.power = GameData.safetyLevels[this.carClass][this.secLevel];
        this.aimPoint = new Vector2();
        this.aggression = 50;
        this.steer = 0;
        this.halfWidth = 48;
        // minSpeed is one eighth of top speed and is used as the floor by coast, slowDown and the
        // wall-hit penalty. brakeStep empties top speed in 15 brake steps.
        this.minSpeed = this.maxSpeed >> 3;
        this.brakeStep = this.maxSpeed / 15;
        // Percent of speed kept after a wall hit; for example, power 40 keeps 60 percent.
        this.brakeRatio = 50 + this.power / 4;
        this.slowStep = 1500;
        this.gauge = 2500;
        // Reversed order: the highest carId gets slot 0, the node nearest DrawQueue.head.
        placeOnTrack(RacerCanvas.gameSession.cars.length - 1 - this.carId);
        this.hitLeft = false;
        this.hitRight = false;
        this.itemSlot = -1;
        this.itemSlot2 = -1;
        this.nitroTimer = 0;
        this.shieldTimer = 0;
        this.stunTimer = 0;
        this.rivalIndex = -1;
        // Helper mode starts the player with a shield, and update() keeps refilling it to 150.
        if (this.isPlayer && GameStorage.helpSeen[GameStorage.world]) {
            this.shieldTimer = 150;
        }
        this.finished = false;
        this.rank = 0;
        this.lapStart = 0L;
        // One entry per lap; advanceLap never moves lapIndex past the last entry.
        this.lapTimes = new long[GameData.lapCounts[GameStorage.bonus]];
        for (int i = 0; i < this.lapTimes.length; i++) {
            this.lapTimes[i] = 0L;
        }
        this.finishTime = 0L;
        this.event = -1;
        this.eventCode = -1;
        this.effectArg = -1;
        // Each car class owns seven consecutive sprite actors, one per drawing size, which paint()
        // selects with j + carClass * 7.
        this.sprite = new Animator(RacerCanvas.racerPack, this.carClass * 7, false);
        this.sprite.setAction(0, false);
        this.sparks = new Animator[10];
        this.indicatorSprite = new Animator(RacerCanvas.effectPack, 12, false);
        this.indicatorSprite.setAction(0, false);
        this.idSprite = new Animator(RacerCanvas.effectPack, this.isPlayer ? 26 : 25, false);
        // The id badge frame is chosen by carId.
        this.idSprite.setAction(this.carId, false);
    }

    /**
     * The sprite action depends on whether boost and shield are active, and otherwise on whether
     * speed is below a quarter of maxSpeed. Speed is clamped to maxSpeed afterwards, so a launch
     * speed above the limit is cut back on the next accelerating step.
     */
    private void accelerate() {
        if (this.nitroTimer > 0 && this.shieldTimer > 0) {
            this.sprite.changeAction(31);
        } else if (this.nitroTimer > 0) {
            this.sprite.changeAction(22);
        } else if (this.shieldTimer > 0) {
            this.sprite.changeAction(13);
        } else if (this.speed < this.maxSpeed >> 2) {
            this.sprite.changeAction(1);
        } else {
            this.sprite.changeAction(3);
        }
        this.speed += this.accel;
        if (this.speed > this.maxSpeed) {
            this.speed = this.maxSpeed;
        }
    }

    /**
     * Applies one action code (0 accelerate, 1 boost, 2 brake, 3 right, 4 left, 5 use item, 6 swap
     * items) and then moves the car one step. A car that is airborne, stunned or hit by lightning
     * ignores the code.
     */
    private void applyControl(int action) {
        if (this.airborne) {
            stun();
        } else if (this.stunTimer <= 0 && this.lightningTimer <= 0) {
            switch (action) {
                case 1:
                    activateBoost();
                    break;
                case 2:
                    brake();
                    break;
                case 3:
                    steerRight();
                    break;
                case 4:
                    steerLeft();
                    break;
                case 5:
                    if (this.itemSlot >= 0) {
                        useItem();
                    }
                    break;
                case 6:
                    if (GameStorage.secondItemSlot && this.itemSlot2 >= 0) {
                        swapItemSlots();
                    }
                    break;
                default:
                    accelerate();
                    break;
            }
        } else {
            coast();
        }
        // Road objects are checked on the node the car was on before this step moved it.
        applyRoadEffects(this.node);
        // Speed never goes below 0, so this skips movement and edge checks only for a grounded car
        // at rest.
        if (this.speed > 0 || this.airborne) {
            // push the heading back inside the left edge, at most two extra steps
            this.hitLeft = false;
            int rstepCount = 0;
            Limb currentNode = this.node;
            Limb nextNode2 = currentNode.getParent();
            // The left edge of a node runs from its getStart() to its parent's getStart(). On a
            // hit, the heading snaps to that edge direction minus one degree and then loses up to
            // two more degrees while the step still crosses the edge.
            if (collidesLeft(currentNode, this.lanePos)) {
                this.lanePos = MathUtil.angleOf(nextNode2.getStart().subtract(currentNode.getStart())) - 1;
                rstepCount++;
                do {
                    if (!collidesLeft(currentNode, this.lanePos)) {
                        break;
                    }
                    this.lanePos--;
                } while (++rstepCount <= 2);
                // The count reaches 3, and the message prints, whenever both extra degree steps
                // were taken; the last one is not checked again.
                if (rstepCount > 2) {
                    System.out.println("error collideTime > 2");
                }
            }
            if (rstepCount > 0) {
                this.hitLeft = true;
            }
            int rstepCount1 = 0;
            Limb currentNode2 = this.nextNode;
            Limb nextNode3 = currentNode2.getParent();
            // The next node's left edge is tested with the heading already corrected for the
            // current node. The edge angle replaces lanePos only when
            // MathUtil.isAngleGreater(lanePos, angle) holds.
            if (collidesLeft(currentNode2, this.lanePos)) {
                rstepCount1++;
                int newNodeDegrees = MathUtil.angleOf(nextNode3.getStart().subtract(currentNode2.getStart())) - 1;
                if (MathUtil.isAngleGreater(this.lanePos, newNodeDegrees)) {
                    this.lanePos = newNodeDegrees;
                }
                do {
                    if (!collidesLeft(currentNode2, this.lanePos)) {
                        break;
                    }
                    this.lanePos--;
                } while (++rstepCount1 <= 2);
                if (rstepCount1 > 2) {
                    System.out.println(new StringBuffer().append("error in leftFullCollide_1:").append(this.lanePos).toString());
                }
            }
            if (rstepCount1 > 0) {
                this.hitLeft = true;
            }
            // same for the right edge
            this.hitRight = false;
            int rstepCount2 = 0;
            Limb currentNode3 = this.node;
            Limb nextNode4 = currentNode3.getParent();
            // The right edge uses getEnd() points, and corrections add degrees instead of
            // subtracting them.
            if (collidesRight(currentNode3, this.lanePos)) {
                this.lanePos = MathUtil.angleOf(nextNode4.getEnd().subtract(currentNode3.getEnd())) + 1;
                rstepCount2++;
                do {
                    if (!collidesRight(currentNode3, this.lanePos)) {
                        break;
                    }
                    this.lanePos++;
                } while (++rstepCount2 <= 2);
                if (rstepCount2 > 2) {
                    System.out.println(new StringBuffer().append("error in rightFullCollide_0:").append(this.lanePos).toString());
                }
            }
            if (rstepCount2 > 0) {
                this.hitRight = true;
            }
            int rstepCount3 = 0;
            Limb currentNode4 = this.nextNode;
            Limb nextNode5 = currentNode4.getParent();
            if (collidesRight(currentNode4, this.lanePos)) {
                rstepCount3++;
                int newNodeDegrees1 = MathUtil.angleOf(nextNode5.getEnd().subtract(currentNode4.getEnd())) + 1;
                if (!MathUtil.isAngleGreater(this.lanePos, newNodeDegrees1)) {
                    this.lanePos = newNodeDegrees1;
                }
                do {
                    if (!collidesRight(currentNode4, this.lanePos)) {
                        break;
                    }
                    this.lanePos++;
                } while (++rstepCount3 <= 2);
                if (rstepCount3 > 2) {
                    System.out.println(new StringBuffer().append("error in rightFullCollide_1:").append(3).toString());
                }
            }
            if (rstepCount3 > 0) {
                this.hitRight = true;
            }
            // Normalizing first keeps the 90-degree test below working after the plus and minus
            // adjustments.
            this.lanePos = MathUtil.normalizeDeg(this.lanePos);
            int dd = MathUtil.angleOf(this.nextNode.getMid().subtract(this.node.getMid()));
            // Stops a heading that points 90 degrees or more away from the node-to-node direction
            // from being committed by replacing it with that direction.
            if (MathUtil.angleBetween(dd, this.lanePos) >= 90) {
                this.lanePos = dd;
            }
            this.trackPos = this.lanePos;
            // Crossing the next node's start-to-end line earns 100 gauge and moves the node pair
            // forward. Opponents then aim at a new point on the new nextNode.
            if (crossesLine(this.nextNode, this.trackPos)) {
                this.gauge += 100;
                if (this.gauge > 10000) {
                    this.gauge = 10000;
                }
                advanceLap();
                if (!this.isPlayer) {
                    this.aimPoint.set(this.nextNode.lerpAt(this.aggression).x, -this.nextNode.lerpAt(this.aggression).z);
                }
            }
            // The step is speed/1000 times the trig value, shifted right by 16. For example, speed
            // 30000 moves the car 30 units along trackPos, and integer division first drops any
            // remainder below 1000.
            this.targetX = this.position.x + (this.speed / 1000 * MathUtil.cosDeg(90 + this.trackPos) >> 16);
            this.targetZ = this.position.z + (this.speed / 1000 * MathUtil.sinDeg(-90 + this.trackPos) >> 16);
            // A grounded car keeps targetY from its last landing, which is 0.
            if (this.airborne) {
                // Example: a launch of 400000 rises 400 units, then 345, then 290, and so on,
                // losing 55 units each step until y reaches 0.
                this.targetY = this.position.y + this.verticalSpeed / 1000;
                this.verticalSpeed -= 55000;
                if (this.targetY <= 0L) {
                    this.targetY = 0L;
                    this.verticalSpeed = 0;
                    this.airborne = false;
                }
            }
            // updateWheels must run after position changes, because the vertices are absolute
            // coordinates built from it.
            this.scratchTmp.set(this.targetX, this.targetY, this.targetZ);
            this.position.copyFrom(this.scratchTmp);
            updateWheels();
            // The left hit wins when both sides were hit, so at most one penalty and one spark are
            // applied per step.
            if (this.hitLeft) {
                this.collisionEffect = new Animator(RacerCanvas.effectPack, 11, false);
                this.collisionEffect.setAction(0, false);
                applyCrashPenalty();
            } else if (this.hitRight) {
                this.collisionEffect = new Animator(RacerCanvas.effectPack, 11, false);
                this.collisionEffect.setAction(1, false);
                applyCrashPenalty();
            }
        }
    }

    // true when the next step crosses the line between the node's left and right edge points
    private boolean crossesLine(Limb nnode, int npos) {
        this.targetX = this.position.x + (this.speed / 1000 * MathUtil.cosDeg(90 + npos) >> 16);
        this.targetZ = this.position.z + (this.speed / 1000 * MathUtil.sinDeg(-90 + npos) >> 16);
        boolean ret = false;
        this.scratchA.set(this.position.x - nnode.getStart().x, -this.position.z + nnode.getStart().z);
        this.scratchB.set(nnode.getEnd().x - nnode.getStart().x, -nnode.getEnd().z + nnode.getStart().z);
        this.scratchC.set(this.targetX - nnode.getStart().x, -this.targetZ + nnode.getStart().z);
        if (Vector2.cross(this.scratchB, this.scratchA) * Vector2.cross(this.scratchB, this.scratchC) <= 0L) {
            ret = true;
        }
        return ret;
    }

    /**
     * Braking ends any boost at once and restores the saved limits, then lowers speed by brakeStep
     * down to 0.
     */
    private void brake() {
        if (this.nitroTimer > 0) {
            this.nitroTimer = 0;
            this.maxSpeed = this.savedMaxSpeed;
            this.accel = this.savedAccel;
        }
        this.sprite.changeAction(2);
        this.speed -= this.brakeStep;
        if (this.speed < 0) {
            this.speed = 0;
        }
    }

    /**
     * For example, speed 40000 with brakeRatio 60 becomes 24000. The min keeps a ratio above 100
     * from raising speed, and the result never drops below minSpeed.
     */
    private void applyCrashPenalty() {
        this.speed = Math.min(this.speed, (this.speed * this.brakeRatio) / 100);
        if (this.speed < this.minSpeed) {
            this.speed = this.minSpeed;
        }
    }

    /**
     * Steering costs 1500 speed only above a quarter of maxSpeed, so a slow car can turn without
     * losing any.
     */
    private void slowDown() {
        if (this.speed > this.maxSpeed >> 2) {
            this.speed -= this.slowStep;
            if (this.speed < this.minSpeed) {
                this.speed = this.minSpeed;
            }
        }
    }

    /**
     * Draws the car and its effects at screen point (x, y). height picks the sprite size, and side
     * (negative, zero or positive) picks a leaning frame.
     */
    public final void paint(Graphics g, int x, int y, int height, int side) {
        if (height > 1) {
            boolean sized = false;
            int j = 0;
            // Takes the first size j whose threshold / 4 is below height, and falls back to the
            // smallest size, 6, when none is.
            while (true) {
                if (j >= 7) {
                    break;
                } else if (height > GameData.sizeThresholds[j] / 4) {
                    this.sprite.setActor(j + this.carClass * 7, false, false, false);
                    sized = true;
                    break;
                } else {
                    j++;
                }
            }
            if (!sized) {
                this.sprite.setActor(this.carClass * 7 + 6, false, false, false);
            }
            // Leaning frames are set only when the car is not stunned or hit by lightning. With
            // side 0, whatever action update() chose stays in place; side -1 without effects gives
            // action 9 and side 1 gives action 5.
            if (this.stunTimer == 0 && this.lightningTimer == 0) {
                if (this.nitroTimer > 0 && this.shieldTimer > 0) {
                    if (side < 0) {
                        this.sprite.setAction(36 - side, false);
                    } else if (side > 0) {
                        this.sprite.setAction(32 + side, false);
                    }
                } else if (this.nitroTimer > 0) {
                    if (side < 0) {
                        this.sprite.setAction(27 - side, false);
                    } else if (side > 0) {
                        this.sprite.setAction(23 + side, false);
                    }
                } else if (this.shieldTimer > 0) {
                    if (side < 0) {
                        this.sprite.setAction(18 - side, false);
                    } else if (side > 0) {
                        this.sprite.setAction(14 + side, false);
                    }
                } else if (side < 0) {
                    this.sprite.setAction(8 - side, false);
                } else if (side > 0) {
                    this.sprite.setAction(4 + side, false);
                }
            }
            this.sprite.setPosition(x, y);
            this.sprite.draw(g);
        }
        // Each spark follows the car and is freed from its slot when advance(false) returns true.
        for (int i = 0; i < this.sparks.length; i++) {
            if (this.sparks[i] != null) {
                this.sparks[i].setPosition(x, y);
                this.sparks[i].draw(g);
                if (this.sparks[i].advance(false)) {
                    this.sparks[i] = null;
                }
            }
        }
        // These effects advance only while they are drawn, so while getActorId() is above 1 they
        // stay paused rather than expiring.
        if (this.sprite.getActorId() <= 1) {
            if (this.collisionEffect != null) {
                this.collisionEffect.setPosition(x, y);
                this.collisionEffect.draw(g);
                if (this.collisionEffect.advance(false)) {
                    this.collisionEffect = null;
                }
            }
            if (this.crashEffect != null) {
                this.crashEffect.setPosition(x + this.effectOffset, y);
                this.crashEffect.draw(g);
                if (this.crashEffect.advance(false)) {
                    this.crashEffect = null;
                }
            }
        }
        // An ended lightning animation is advanced with true while lightningTimer is still
        // running; otherwise it is dropped.
        if (this.sprite.getActorId() <= 5 && this.lightningEffect != null) {
            this.lightningEffect.setPosition(x, y);
            this.lightningEffect.draw(g);
            if (this.lightningEffect.advance(false)) {
                if (this.lightningTimer > 0) {
                    this.lightningEffect.advance(true);
                } else {
                    this.lightningEffect = null;
                }
            }
        }
        // The spin effect switches between its two actions depending on whether getActorId() is at
        // most 4.
        if (this.spinEffect != null) {
            if (this.sprite.getActorId() <= 4) {
                this.spinEffect.changeAction(0);
                this.spinEffect.setPosition(x, y);
                this.spinEffect.draw(g);
                if (this.spinEffect.advance(false)) {
                    this.spinEffect = null;
                }
            } else {
                this.spinEffect.changeAction(1);
                this.spinEffect.setPosition(x, y);
                this.spinEffect.draw(g);
                if (this.spinEffect.advance(false)) {
                    this.spinEffect = null;
                }
            }
        }
        // Draws the target marker once for each car whose rivalIndex is this car, and only when
        // the player is this car or the one aiming.
        for (int i2 = 0; i2 < RacerCanvas.gameSession.cars.length; i2++) {
            if (RacerCanvas.gameSession.cars[i2].rivalIndex == this.carId && (this.isPlayer || RacerCanvas.gameSession.cars[i2].isPlayer)) {
                this.indicatorSprite.setPosition(x, y);
                this.indicatorSprite.draw(g);
                this.indicatorSprite.advance(true);
            }
        }
        this.idSprite.setPosition(x, y);
        this.idSprite.draw(g);
    }

    /**
     * Loses 1/32 of speed per step, so 32000 becomes 31000. The floor also lifts a car below
     * minSpeed, such as one at 0, up to minSpeed.
     */
    private void coast() {
        this.sprite.changeAction(12);
        this.speed -= this.speed >> 5;
        if (this.speed < this.minSpeed) {
            this.speed = this.minSpeed;
        }
    }

    /**
     * Moves node and nextNode one step along the chain. Lap bookkeeping happens only when the new
     * node has serial 0.
     */
    private void advanceLap() {
        this.node = this.node.getParent();
        this.nextNode = this.node.getParent();
        if (this.node.serial == 0) {
            // A finished car keeps advancing nodes but records nothing more.
            if (this.finished) {
                return;
            }
            // The lap time is measured from lapStart, which is 0 at the start, to the session's
            // raceTime.
            this.lapTimes[this.lapIndex] = RacerCanvas.gameSession.raceTime - this.lapStart;
            this.lapStart = RacerCanvas.gameSession.raceTime;
            if (this.lapIndex >= GameData.lapCounts[GameStorage.bonus] - 1) {
                this.finishTime = this.lapStart;
                // The saved record for GameStorage.bonus is replaced when it is 0 or slower; it is
                // stored as int, so finishTime must fit in that range.
                if (this.isPlayer && (this.finishTime < GameStorage.records[GameStorage.bonus] || GameStorage.records[GameStorage.bonus] == 0)) {
                    GameStorage.records[GameStorage.bonus] = (int) this.finishTime;
                }
                this.finished = true;
                // After finishing, the car stops reading keys and is driven by the opponent rules
                // at tier 3.
                this.isPlayer = false;
                this.tier = 3;
                return;
            }
            this.lapIndex++;
        }
    }

    /**
     * Only changes the sprite action; speed is left alone, so an airborne car keeps its horizontal
     * speed.
     */
    private void stun() {
        this.sprite.changeAction(12);
    }

    /**
     * Walks gridSlot parents forward from DrawQueue.head's parent, puts the car at that node's
     * midpoint facing the next midpoint, and resets speed and lap state.
     */
    private void placeOnTrack(int gridSlot) {
        this.node = DrawQueue.head.getParent();
        for (int a = 0; a < gridSlot; a++) {
            this.node = this.node.getParent();
        }
        this.nextNode = this.node.getParent();
        this.position.copyFrom(this.node.getMid());
        updateWheels();
        this.speed = 0;
        this.trackPos = MathUtil.angleOf(this.nextNode.getMid().subtract(this.node.getMid()));
        this.lapIndex = 0;
        this.finished = false;
    }

    /**
     * Only models in the section of cnode are tested, and only those with kind 1 and frameIndex 0;
     * consumed pickups get frameIndex -100, so they are not taken twice.
     */
    private void applyRoadEffects(Limb cnode) {
        Model[] models = RacerCanvas.gameSession.sections[cnode.getIndex()].getModels();
        if (models != null) {
            for (int a = 0; a < models.length; a++) {
                if (models[a] != null && models[a].kind == 1 && models[a].frameIndex == 0) {
                    Vec3 d = new Vec3(models[a].position.subtract(this.position));
                    // Rotating by -trackPos puts the model in the car's own frame. There it must
                    // lie within twice halfWidth sideways, and within a forward band stretched by
                    // this step's length; with halfWidth 48 and speed 30000 that band runs from
                    // -96 to below 126.
                    d.rotateY(-this.trackPos);
                    if (d.x >= -this.halfWidth * 2 && d.x < (this.speed / 1000) + (this.halfWidth * 2) && Math.abs(d.z) < this.halfWidth * 2) {
                        // Id 31 is consumed for 50 gauge. The player also gets 10 bonus and two
                        // spark effects in free slots.
                        if (models[a].id == 31) {
                            models[a].frameIndex = -100;
                            models[a].parts = null;
                            this.gauge += 50;
                            if (this.gauge > 10000) {
                                this.gauge = 10000;
                            }
                            if (this.isPlayer) {
                                RacerCanvas.bonusBase += 10;
                                int i = 0;
                                while (true) {
                                    if (i >= this.sparks.length) {
                                        break;
                                    } else if (this.sparks[i] == null) {
                                        this.sparks[i] = new Animator(RacerCanvas.effectPack, 13, false);
                                        this.sparks[i].setAction(0, false);
                                        break;
                                    } else {
                                        i++;
                                    }
                                }
                                int i2 = 0;
                                while (true) {
                                    if (i2 >= this.sparks.length) {
                                        break;
                                    } else if (this.sparks[i2] == null) {
                                        this.sparks[i2] = new Animator(RacerCanvas.effectPack, 16, false);
                                        this.sparks[i2].setAction(0, false);
                                        break;
                                    } else {
                                        i2++;
                                    }
                                }
                            }
                        } else if (models[a].id == 32) {
                            models[a].frameIndex = -100;
                            models[a].parts = null;
                            int item = -1;
                            // With six cars, GameData.itemChances[rank] is read as rising
                            // thresholds against a roll from 0 to 99. If no threshold is above the
                            // roll, item stays -1 and the slot gains nothing; other race sizes
                            // pick uniformly from 0 to 4.
                            if (RacerCanvas.gameSession.cars.length == 6) {
                                int value = nextInt(100);
                                int i3 = 0;
                                while (true) {
                                    if (i3 >= 5) {
                                        break;
                                    } else if (value < GameData.itemChances[this.rank][i3]) {
                                        item = i3;
                                        break;
                                    } else {
                                        i3++;
                                    }
                                }
                            } else {
                                item = nextInt(5);
                            }
                            // The item goes into the first empty slot. When no slot is free, it is
                            // dropped and item becomes -1, so the player sees no spark.
                            if (GameStorage.secondItemSlot) {
                                if (this.itemSlot == -1) {
                                    this.itemSlot = item;
                                } else if (this.itemSlot2 == -1) {
                                    this.itemSlot2 = item;
                                } else {
                                    item = -1;
                                }
                            } else if (this.itemSlot == -1) {
                                this.itemSlot = item;
                            } else {
                                item = -1;
                            }
                            if (this.isPlayer && item >= 0) {
                                int i4 = 0;
                                while (true) {
                                    if (i4 >= this.sparks.length) {
                                        break;
                                    } else if (this.sparks[i4] == null) {
                                        this.sparks[i4] = new Animator(RacerCanvas.effectPack, 14, false);
                                        this.sparks[i4].setAction(item, false);
                                        break;
                                    } else {
                                        i4++;
                                    }
                                }
                            }
                        } else if (models[a].id == 33 && models[a] != this.trackItem) {
                            RacerCanvas.gameSession.sections[cnode.getIndex()].removeModel(models[a]);
                            this.event = 10;
                            if (this.shieldTimer == 0) {
                                this.stunTimer = ((120 - this.power) / 5) + 5;
                                if (this.nitroTimer > 0) {
                                    this.nitroTimer = 0;
                                    this.maxSpeed = this.savedMaxSpeed;
                                    this.accel = this.savedAccel;
                                }
                                this.gauge = (this.gauge * 4) / 5;
                            } else {
                                this.eventCode = 1;
                                this.shieldTimer -= 50;
                                if (this.shieldTimer < 0) {
                                    this.shieldTimer = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // true when the next step and the left edge segment intersect each other
    private boolean collidesLeft(Limb cnode, int npos) {
        this.targetX = this.position.x + (this.speed / 1000 * MathUtil.cosDeg(90 + npos) >> 16);
        this.targetZ = this.position.z + (this.speed / 1000 * MathUtil.sinDeg(-90 + npos) >> 16);
        Limb nextNode2 = cnode.getParent();
        boolean ret = false;
        this.scratchA.set(this.position.x - cnode.getStart().x, -this.position.z + cnode.getStart().z);
        this.scratchB.set(nextNode2.getStart().x - cnode.getStart().x, -nextNode2.getStart().z + cnode.getStart().z);
        this.scratchC.set(this.targetX - cnode.getStart().x, -this.targetZ + cnode.getStart().z);
        boolean crossesEdge = Vector2.cross(this.scratchB, this.scratchA) * Vector2.cross(this.scratchB, this.scratchC) <= 0L;
        this.scratchA.set(cnode.getStart().x - this.position.x, -cnode.getStart().z + this.position.z);
        this.scratchB.set(this.targetX - this.position.x, -this.targetZ + this.position.z);
        this.scratchC.set(nextNode2.getStart().x - this.position.x, -nextNode2.getStart().z + this.position.z);
        boolean crossesStep = Vector2.cross(this.scratchB, this.scratchA) * Vector2.cross(this.scratchB, this.scratchC) <= 0L;
        if (crossesEdge && crossesStep) {
            ret = true;
        }
        return ret;
    }

    /**
     * Needs 2000 gauge. Only the first activation saves the limits and raises them (maxSpeed 60000
     * becomes 90000, accel 400 becomes 1000); repeats only reset the 40-step timer, so the boosted
     * values are never saved as the base.
     */
    private void activateBoost() {
        if (this.gauge >= 2000) {
            if (this.nitroTimer == 0) {
                this.savedMaxSpeed = this.maxSpeed;
                this.savedAccel = this.accel;
                this.maxSpeed = (this.maxSpeed * 3) / 2;
                this.accel = (this.accel * 5) / 2;
                // Boosting during steps 50 to 61 of RacerCanvas.stepCounter also raises gauge by
                // half and sets speed to twice the boosted maxSpeed. The next accelerating step
                // clamps it back.
                if (RacerCanvas.stepCounter >= 50 && RacerCanvas.stepCounter < 50 + 12) {
                    if (this.isPlayer) {
                        GameStorage.achievements[9] = true;
                        RacerCanvas.gameSession.popupSprite = new Animator(RacerCanvas.effectPack, 1, true);
                        RacerCanvas.gameSession.popupSprite.setAction(1, false);
                    }
                    this.gauge = (this.gauge * 3) / 2;
                    this.speed = this.maxSpeed * 2;
                }
            }
            this.nitroTimer = 40;
        }
    }

    /**
     * Rebuilds each vertex as a fixed GameData offset moved to position. The offsets are not
     * rotated by heading.
     */
    private void updateWheels() {
        for (int i = 0; i < this.vertices.length; i++) {
            this.vertices[i].set(GameData.positionOffsets[i][0], GameData.positionOffsets[i][1], GameData.positionOffsets[i][2]);
        }
        for (int i2 = 0; i2 < this.vertices.length; i2++) {
            this.vertices[i2].translateBy(this.position);
        }
    }

    /**
     * Drops the track and vector references; update() and applyControl use them, so this car must
     * not be stepped afterwards.
     */
    public final void clearVertices() {
        super.clearVertices();
        this.aimPoint = null;
        this.position = null;
        this.node = null;
        this.nextNode = null;
    }

    // true when the next step and the right edge segment intersect each other
    private boolean collidesRight(Limb cnode, int npos) {
        this.targetX = this.position.x + (this.speed / 1000 * MathUtil.cosDeg(90 + npos) >> 16);
        this.targetZ = this.position.z + (this.speed / 1000 * MathUtil.sinDeg(-90 + npos) >> 16);
        Limb nextNode2 = cnode.getParent();
        boolean ret = false;
        this.scratchA.set(this.position.x - cnode.getEnd().x, -this.position.z + cnode.getEnd().z);
        this.scratchB.set(nextNode2.getEnd().x - cnode.getEnd().x, -nextNode2.getEnd().z + cnode.getEnd().z);
        this.scratchC.set(this.targetX - cnode.getEnd().x, -this.targetZ + cnode.getEnd().z);
        boolean crossesEdge = Vector2.cross(this.scratchB, this.scratchA) * Vector2.cross(this.scratchB, this.scratchC) <= 0L;
        this.scratchA.set(cnode.getEnd().x - this.position.x, -cnode.getEnd().z + this.position.z);
        this.scratchB.set(this.targetX - this.position.x, -this.targetZ + this.position.z);
        this.scratchC.set(nextNode2.getEnd().x - this.position.x, -nextNode2.getEnd().z + this.position.z);
        boolean crossesStep = Vector2.cross(this.scratchB, this.scratchA) * Vector2.cross(this.scratchB, this.scratchC) <= 0L;
        if (crossesEdge && crossesStep) {
            ret = true;
        }
        return ret;
    }

    /**
     * Only called with itemSlot2 filled. An empty first slot therefore ends up as the second one.
     */
    private void swapItemSlots() {
        int item = this.itemSlot;
        this.itemSlot = this.itemSlot2;
        this.itemSlot2 = item;
    }

    private void steerRight() {
        // The turn is 8 degrees minus the integer ratio speed / maxSpeed, so 8 below top speed, 7
        // at top speed and 6 at twice top speed.
        this.lanePos += 8 - (((2 * this.speed) * 50) / (this.maxSpeed * 100));
        slowDown();
    }

    private void steerLeft() {
        this.lanePos -= 8 - (((2 * this.speed) * 50) / (this.maxSpeed * 100));
        slowDown();
    }

    /**
     * The order is fixed: reset the working heading, pick a rival, resolve car contact, choose an
     * action, tick timers, then move. The contact and AI stages edit lanePos before applyControl
     * reads it.
     */
    public final void update() {
        this.lanePos = this.trackPos;
        this.rivalIndex = -1;
        // The rival search runs only while holding item 2. The last car found that has rank one
        // less than this car's, or shares this car's node serial, wins.
        if (this.itemSlot == 2) {
            for (int i = 0; i < RacerCanvas.gameSession.cars.length; i++) {
                if (this.carId != i && (RacerCanvas.gameSession.cars[i].rank == this.rank - 1 || this.node.serial == RacerCanvas.gameSession.cars[i].node.serial)) {
                    this.rivalIndex = i;
                }
            }
        }
        // Once the dropping car leaves the section, its own obstacle can hit it like any other.
        if (this.trackItem != null && this.itemTrack != this.node.getIndex()) {
            this.trackItem = null;
        }
        for (int b = 0; b < RacerCanvas.gameSession.cars.length; b++) {
            if (this.carId != b) {
                RaceCar tcar = RacerCanvas.gameSession.cars[b];
                this.scratchPos.copyFrom(this.position);
                boolean touching = false;
                // sample the path of this step in thirds
                for (int c = 0; c <= 3; c++) {
                    this.targetX = this.position.x + (this.speed * c / 3 / 1000 * MathUtil.cosDeg(90 + this.trackPos) >> 16);
                    this.targetZ = this.position.z + (this.speed * c / 3 / 1000 * MathUtil.sinDeg(-90 + this.trackPos) >> 16);
                    this.scratchPos.set(this.targetX, this.scratchPos.y, this.targetZ);
                    if (this.scratchPos.distance(tcar.position) < this.halfWidth + tcar.halfWidth) {
                        touching = true;
                        break;
                    }
                }
                // Only a car less than 90 degrees off this car's heading counts. The two cars swap
                // headings.
                if (touching && MathUtil.angleBetween(MathUtil.angleOf(tcar.position.subtract(this.position)), this.trackPos) < 90) {
                    this.lanePos = tcar.trackPos;
                    tcar.lanePos = this.trackPos;
                    boolean stuns = false;
                    // Stunning needs speed above tcar.power * 1200 and this.power * 5 at least
                    // tcar.power * 6. For power 60 against 40, that is 300 against 240, giving a
                    // stun of 60/4 + 5 = 20 steps; a shield on the other car blocks it.
                    if (this.speed > tcar.power * 600 * 2 && this.power * 5 >= tcar.power * 6) {
                        stuns = true;
                    }
                    if (tcar.shieldTimer > 0) {
                        stuns = false;
                    }
                    if (stuns) {
                        this.event = 11;
                        this.effectArg = tcar.carId;
                        if (this.isPlayer && tcar.stunTimer == 0) {
                            RacerCanvas.comboCount++;
                        }
                        tcar.stunTimer = ((this.power * 5) - (tcar.power * 6)) / 4 + 5;
                        if (tcar.nitroTimer > 0) {
                            tcar.nitroTimer = 0;
                            tcar.maxSpeed = tcar.savedMaxSpeed;
                            tcar.accel = tcar.savedAccel;
                        }
                        tcar.gauge = (tcar.gauge * 4) / 5;
                        // The speeds mix 4 to 1. Speeds of 50000 (this car) and 30000 (tcar)
                        // become 34000 and 46000, and newSpeed holds this car's share so
                        // tcar.speed can be overwritten first.
                        int newSpeed = (tcar.speed * 4) / 5 + this.speed / 5;
                        tcar.speed = (tcar.speed / 5) + ((this.speed * 4) / 5);
                        this.speed = newSpeed;
                    }
                    // Turns this car 10 degrees away from the side the other car is on and shifts
                    // the crash effect that way. The break means at most one contact is handled
                    // per step.
                    if (MathUtil.isAngleGreater(MathUtil.angleOf(tcar.position.subtract(this.position)), this.trackPos)) {
                        this.lanePos -= 10;
                        this.lanePos = MathUtil.normalizeDeg(this.lanePos);
                        this.effectOffset = (-this.halfWidth) / 2;
                    } else {
                        this.lanePos += 10;
                        this.lanePos = MathUtil.normalizeDeg(this.lanePos);
                        this.effectOffset = this.halfWidth / 2;
                    }
                    this.crashEffect = new Animator(RacerCanvas.effectPack, 15, false);
                    this.crashEffect.setAction(0, false);
                    break;
                }
            }
        }
        int action = 0;
        // Steering and braking respond to a press or a hold. Item use, boost and swap respond only
        // to a press, and the first match in this order wins.
        if (this.isPlayer) {
            if (RacerCanvas.isKeyPressed(16388) || RacerCanvas.isKeyHeld(16388)) {
                action = 3;
            } else if (RacerCanvas.isKeyPressed(65544) || RacerCanvas.isKeyHeld(65544)) {
                action = 4;
            } else if (RacerCanvas.isKeyPressed(262146) || RacerCanvas.isKeyHeld(262146)) {
                action = 2;
            } else if (RacerCanvas.isKeyPressed(32784)) {
                action = 5;
            } else if (RacerCanvas.isKeyPressed(4097)) {
                action = 1;
            } else if (RacerCanvas.isKeyPressed(2048) || RacerCanvas.isKeyPressed(8192)) {
                action = 6;
            }
        } else {
            int faults = 0;
            int randomValue = 0;
            int targetSpeed = 0;
            int sensitivity = 8;
            // With steer at 0, the rolls compare against aggression to possibly set steer to -1 or
            // 1. When aggression is above 50 the rolls lean to -1, and otherwise to 1.
            if (this.steer == 0) {
                if (this.aggression > 50) {
                    randomValue = nextInt(100);
                    if (randomValue < this.aggression) {
                        faults = nextInt(100);
                        if (faults < this.aggression) {
                            this.steer = -1;
                        }
                    } else {
                        faults = nextInt(100);
                        if (faults > this.aggression) {
                            faults = nextInt(100);
                            if (faults > this.aggression) {
                                this.steer = 1;
                            }
                        }
                    }
                } else {
                    randomValue = nextInt(100);
                    if (randomValue > this.aggression) {
                        faults = nextInt(100);
                        if (faults > this.aggression) {
                            this.steer = 1;
                        }
                    } else {
                        faults = nextInt(100);
                        if (faults < this.aggression) {
                            faults = nextInt(100);
                            if (faults < this.aggression) {
                                this.steer = -1;
                            }
                        }
                    }
                }
            } else if (this.steer == 1) {
                faults = nextInt(100);
                if (faults < 3) {
                    this.steer = 0;
                } else {
                    this.aggression += nextInt(100 - this.aggression) / 20;
                }
            } else if (this.steer == -1) {
                faults = nextInt(100);
                if (faults < 3) {
                    this.steer = 0;
                } else {
                    this.aggression -= nextInt(this.aggression) / 20;
                }
            }
            switch (this.tier) {
                case 1:
                    sensitivity = 6;
                    targetSpeed = this.maxSpeed / 3;
                    break;
                case 2:
                    sensitivity = 7;
                    targetSpeed = this.maxSpeed / 2;
                    break;
                case 3:
                    sensitivity = 8;
                    targetSpeed = (this.maxSpeed * 2) / 3;
                    break;
                default:
                    sensitivity = 8;
                    targetSpeed = (this.maxSpeed * 2) / 3;
                    break;
            }
            // Opponents steer toward aimPoint only above their target speed. They turn when off by
            // more than the sensitivity in degrees, and lanePos is also set straight to the aim
            // angle when the raw number is past it on that side.
            if (this.speed > targetSpeed) {
                int dd = MathUtil.atan2Deg(this.aimPoint.xCoord - this.position.x, this.aimPoint.yCoord + this.position.z);
                if (this.lanePos != dd) {
                    int ang = MathUtil.angleBetween(this.lanePos, dd);
                    if (MathUtil.isAngleGreater(this.lanePos, dd)) {
                        if (ang > sensitivity) {
                            action = 4;
                        }
                        if (this.lanePos > dd) {
                            this.lanePos = dd;
                        }
                    } else {
                        if (ang > sensitivity) {
                            action = 3;
                        }
                        if (this.lanePos < dd) {
                            this.lanePos = dd;
                        }
                    }
                }
            }
            // Without an active boost, a fuller gauge and a worse rank make boosting more likely.
            // The rolls are per mille, for example 25 in 1000 when gauge is above 6000, rank is
            // above 1 and speed is at least half of maxSpeed.
            if (this.nitroTimer == 0) {
                randomValue = nextInt(1000);
                if (this.gauge > 8000) {
                    if (this.rank == 0) {
                        if (this.speed < this.maxSpeed / 2) {
                            action = 1;
                        }
                    } else {
                        action = 1;
                    }
                } else if (this.gauge > 6000) {
                    if (this.rank <= 1) {
                        if (this.speed < this.maxSpeed / 2) {
                            action = 1;
                        }
                    } else if (this.speed < this.maxSpeed / 2) {
                        action = 1;
                    } else if (randomValue < 25) {
                        action = 1;
                    }
                } else if (this.gauge > 4000) {
                    if (this.rank <= 2) {
                        if (this.speed < this.maxSpeed / 2) {
                            action = 1;
                        }
                    } else if (this.speed < (this.maxSpeed * 2) / 5) {
                        action = 1;
                    } else if (randomValue < 15) {
                        action = 1;
                    }
                } else if (this.gauge > 2000) {
                    if (this.rank <= 3) {
                        if (this.speed < (this.maxSpeed * 2) / 5) {
                            action = 1;
                        }
                    } else if (this.speed < (this.maxSpeed * 2) / 5) {
                        action = 1;
                    } else if (randomValue < 5) {
                        action = 1;
                    }
                }
            } else if (this.speed >= this.maxSpeed) {
                randomValue = nextInt(1000);
                if (this.gauge > 8000) {
                } else if (this.gauge > 6000) {
                } else if (this.gauge > 4000) {
                    if (this.rank > 1) {
                    } else if (randomValue < 25) {
                        action = 2;
                    }
                } else if (this.gauge > 2000) {
                    if (this.rank > 3) {
                    } else if (randomValue < 20) {
                        action = 2;
                    }
                } else if (randomValue < 15) {
                    action = 2;
                }
            }
            // On the final lap, within the last 30 node serials before DrawQueue.count, any
            // opponent with more than 2000 gauge boosts.
            if (this.lapIndex == GameData.lapCounts[GameStorage.bonus] - 1 && this.node.serial > DrawQueue.count - 30 && this.gauge > 2000) {
                action = 1;
            }
            // Item use overrides any earlier choice, with per mille rolls by item. For example,
            // item 0 is used at 100 in 1000 in the front half of the field and 8 in 1000 behind
            // it, and item 2 needs a rival.
            if (this.itemSlot >= 0) {
                randomValue = nextInt(1000);
                switch (this.itemSlot) {
                    case 0:
                        if (this.rank < RacerCanvas.gameSession.cars.length / 2) {
                            if (randomValue < 100) {
                                action = 5;
                                break;
                            }
                        } else if (randomValue < 8) {
                            action = 5;
                            break;
                        }
                        break;
                    case 1:
                        if (this.gauge > 4000) {
                            if (randomValue < 200) {
                                action = 5;
                            }
                        } else if (this.gauge > 2000) {
                            if (this.speed < (this.maxSpeed * 2) / 5) {
                                if (randomValue < 100) {
                                    action = 5;
                                }
                            } else if (randomValue < 10) {
                                action = 5;
                            }
                        } else if (this.speed < (this.maxSpeed * 2) / 5 && randomValue < 45) {
                            action = 5;
                        }
                        if (this.lapIndex == GameData.lapCounts[GameStorage.bonus] - 1 && this.node.serial > DrawQueue.count - 30) {
                            action = 5;
                        }
                        break;
                    case 2:
                        if (this.rivalIndex >= 0 && randomValue < 90) {
                            action = 5;
                        }
                        break;
                    case 3:
                        if (randomValue < 85) {
                            action = 5;
                            break;
                        }
                        break;
                    case 4:
                        if (randomValue < 45) {
                            action = 5;
                            break;
                        }
                        break;
                }
            }
            // A per-world, per-rank table for the opponent's tier can force plain acceleration,
            // overriding everything chosen above.
            switch (this.tier) {
                case 1:
                    if (nextInt(100) < GameData.tier1Chance[GameStorage.world][this.rank]) {
                        action = 0;
                        break;
                    }
                    break;
                case 2:
                    if (nextInt(100) < GameData.tier2Chance[GameStorage.world][this.rank]) {
                        action = 0;
                        break;
                    }
                    break;
                case 3:
                    if (nextInt(100) < GameData.tier3Chance[GameStorage.world][this.rank]) {
                        action = 0;
                        break;
                    }
                    break;
            }
            // Opponents skip 98 percent of boost attempts during the launch window at steps 50 to
            // 61.
            if (RacerCanvas.stepCounter >= 50 && RacerCanvas.stepCounter < 50 + 12 && action == 1 && nextInt(100) < 98) {
                action = 0;
            }
        }
        // A boost drains 75 gauge a step for up to 40 steps. Starting from 2000 gauge it ends on
        // the 27th step, and either end restores the saved limits.
        if (this.nitroTimer > 0) {
            this.nitroTimer--;
            this.gauge -= 75;
            if (this.gauge < 0) {
                this.gauge = 0;
            }
            if (this.gauge == 0 || this.nitroTimer == 0) {
                this.nitroTimer = 0;
                this.maxSpeed = this.savedMaxSpeed;
                this.accel = this.savedAccel;
            }
        }
        if (this.shieldTimer > 0) {
            this.shieldTimer--;
        }
        if (!this.airborne && this.stunTimer > 0) {
            this.stunTimer--;
        }
        if (this.lightningTimer > 0) {
            this.lightningTimer--;
            if (this.lightningTimer == 0) {
                this.lightningEffect = null;
            }
        }
        // Movement happens only in subState 2 from step 50 on, or in subState 4. Timers still
        // count down in other states.
        if ((RacerCanvas.subState == 2 && RacerCanvas.stepCounter >= 50) || RacerCanvas.subState == 4) {
            applyControl(action);
            if (this.isPlayer) {
                // For the player, the hint option adds 156 gauge per step, and the help option
                // keeps the shield full at 150.
                if (GameStorage.hintUsed[GameStorage.world] && this.gauge < 10000) {
                    this.gauge += 156;
                    if (this.gauge > 10000) {
                        this.gauge = 10000;
                    }
                }
                if (GameStorage.helpSeen[GameStorage.world]) {
                    this.shieldTimer = 150;
                }
            }
        }
        this.sprite.advance(true);
    }

    /**
     * Uses the item in itemSlot and reports its code through event, with rivalIndex in effectArg.
     * Afterwards the second slot moves up when two slots are enabled.
     */
    private void useItem() {
        this.event = this.itemSlot;
        this.effectArg = this.rivalIndex;
        switch (this.itemSlot) {
            case 0:
                this.shieldTimer = 150;
                break;
            case 1:
                // Doubling is capped, so 6000 gauge becomes 10000 rather than 12000.
                this.gauge *= 2;
                if (this.gauge > 10000) {
                    this.gauge = 10000;
                    break;
                }
                break;
            case 2:
                // A shielded rival loses 75 shield steps. Otherwise it is launched upward (power
                // 50 gives 400000), stunned for (120 - power)/4 + 5 steps, stripped of its boost
                // and loses a quarter of its gauge. With no rival the item is spent for nothing.
                if (this.rivalIndex >= 0) {
                    RaceCar target = RacerCanvas.gameSession.cars[this.rivalIndex];
                    if (target.shieldTimer != 0) {
                        this.eventCode = 1;
                        target.shieldTimer -= 75;
                        if (target.shieldTimer < 0) {
                            target.shieldTimer = 0;
                        }
                    } else {
                        target.airborne = true;
                        target.verticalSpeed = 600000 - (this.power * 4000);
                        target.stunTimer = ((120 - target.power) / 4) + 5;
                        if (target.nitroTimer > 0) {
                            target.nitroTimer = 0;
                            target.maxSpeed = target.savedMaxSpeed;
                            target.accel = target.savedAccel;
                        }
                        target.gauge = (target.gauge * 3) / 4;
                    }
                    target.spinEffect = new Animator(RacerCanvas.effectPack, 6, false);
                    target.spinEffect.setAction(0, false);
                    break;
                }
                break;
            case 3:
                // Hits every car with a smaller rank value; this car's own rank is never smaller
                // than itself, so it is skipped. Power 30 gives 90/3 + 5 = 35 lightning steps,
                // while a shield absorbs the hit at a cost of 75 steps.
                for (int i = 0; i < RacerCanvas.gameSession.cars.length; i++) {
                    RaceCar tcar = RacerCanvas.gameSession.cars[i];
                    if (tcar.rank < this.rank) {
                        if (tcar.shieldTimer == 0) {
                            tcar.lightningTimer = ((120 - tcar.power) / 3) + 5;
                            if (tcar.nitroTimer > 0) {
                                tcar.nitroTimer = 0;
                                tcar.maxSpeed = tcar.savedMaxSpeed;
                                tcar.accel = tcar.savedAccel;
                            }
                            tcar.gauge = (tcar.gauge * 3) / 4;
                            RacerCanvas.logLine(new StringBuffer().append("lightning to car:").append(i).append(" success ").append(tcar.lightningTimer).toString());
                        } else {
                            tcar.shieldTimer -= 75;
                            if (tcar.shieldTimer < 0) {
                                tcar.shieldTimer = 0;
                            }
                            RacerCanvas.logLine(new StringBuffer().append("lightning to car:").append(i).append(" falied").toString());
                        }
                        tcar.lightningEffect = new Animator(RacerCanvas.effectPack, 17, false);
                        tcar.lightningEffect.setAction(0, false);
                    }
                }
                break;
            case 4:
                // Drops an obstacle in the current section at this car's position. trackItem and
                // itemTrack keep it from hitting its owner while the owner stays in that section.
                Model stone = new Model(1, 33, this.position, 0, 0, 10, 0);
                stone.load();
                RacerCanvas.gameSession.sections[this.node.getIndex()].addModel(stone);
                this.itemTrack = this.node.getIndex();
                this.trackItem = stone;
                break;
        }
        if (GameStorage.secondItemSlot) {
            this.itemSlot = this.itemSlot2;
            this.itemSlot2 = -1;
            return;
        }
        this.itemSlot = -1;
    }
}
