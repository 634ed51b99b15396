/*
 * Plays one actor from a SpriteSet by keeping the current action, the frame within it and the
 * ticks spent on that frame, and draws that frame at posX/posY. advance is called once per tick
 * and steps through the action's frame triples, whose third value is the frame's duration. A frame
 * change from advance or setFrame plays any sound bound to the new frame. Image loading is passed
 * to the sprite set, either for the actor's whole image list or for one action's list.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

import util.GameUtil;

public final class Animator {
	private SpriteSet spriteSet = null;

	private Actor actor;

	private int actorId = 0;

	private int action = 0;

	/**
	 * -1 means no frame has been shown yet, so the first advance moves to frame 0 whatever the
	 * durations are.
	 */
	private int frameIndex = -1;

	private int frameTicks = 0;

	/**
	 * Creates an animator for the actor of the sprite set specified by actorId.
	 * 
	 * @param loadImages
	 *            : whether to load the images used by the actor.
	 */
	public Animator(SpriteSet spriteSet, int actorId, boolean loadImages) {
		this.actor = null;

		this.actorId = actorId;

		if (spriteSet != null) {
			this.spriteSet = spriteSet;
			this.actor = this.spriteSet.getActor(actorId);
			if (actor == null) {
				System.out.println("error");
			}
		}

		if (loadImages)
			loadAllClipImages();
	}

	public int posX;

	public int posY;

	/**
	 * soundEvents[action] is read as triples of frame index, index into soundNames and a type
	 * passed to GameUtil.playSound; only the first triple matching frameIndex plays.
	 */
	private void playFrameSound() {
		if (spriteSet.useSoundIndexes && (actor != null)) {
			short[][] sounds = actor.soundEvents;

			if (sounds != null) {
				short[] snds = sounds[action];
				for (int i = 0; i < snds.length; i += 3) {
					if (snds[i] == frameIndex) { // found the current frame
						short snd = snds[i + 1];
						short type = snds[i + 2];
						GameUtil.playSound(spriteSet.soundNames[snd], type);
						break;
					}
				}
			}
		}
	}

	/**
	 * Draws the current frame
	 */
	public final void draw(Graphics g) {
		if (spriteSet != null) {
			spriteSet.draw(g, actorId, action, frameIndex, posX, posY, 255);
		} else
			System.out.println("error in display");
	}

	public final int getAction() {
		return action;
	}

	private int getActionCount() {
		if (actor == null) {
			return 0;
		} else {
			return actor.frames.length;
		}

	}

	public final int getActorId() {
		return actorId;
	}

	/**
	 * Get current frame index
	 */
	public final int getFrameIndex() {
		return frameIndex;
	}

	public final int getFrameCount() {
		if ((actor == null) || (action < 0) || (action >= getActionCount())) {
			return 0;
		}
		// Each frame is three shorts (part id, flags, duration), so 12 entries give 4 frames.
		return (actor.frames[action].length / 3);
	}

	private void loadFrameImages(int action1, int alpha, byte mode) {
		if (spriteSet == null) {
			return;
		}
		Actor actor = spriteSet.getActor(actorId);
		if (actor == null) {
			return;
		}
		if (actor.frames == null || action1 < 0 || actor.imageRefs == null || action1 >= actor.imageRefs.length) {
			return;
		}
		short[] imgrefs = actor.imageRefs[action1];
		if (imgrefs != null) {
			spriteSet.loadImageSubset(imgrefs, alpha, mode);
		}

	}

	private void loadActionImages(int action1)
	{
		loadFrameImages(action1, 255, (byte) 0);
	}

	private void loadClipImages(int alpha, byte mode) {
		if (spriteSet == null) {
			return;
		}
		Actor actor = spriteSet.getActor(actorId);
		if (actor == null) {
			return;
		}
		short[] imgrefs = actor.imageIds;
		if (imgrefs != null) {
			spriteSet.loadImageSubset(imgrefs, alpha, mode);
		}
	}

	private void loadAllClipImages()
	{
		loadClipImages(255, (byte) 0);
	}

	/**
	 * Next frame with animation settings
	 */
	public final boolean advance(boolean cycling) {
		// With durations {2, 1}, starting from -1: the first call shows frame 0, the second only
		// counts a tick, the third reaches 2 and shows frame 1, and the fourth passes the end and
		// returns true, wrapping to 0 when cycling.
		boolean endOfCircle = false;

		int prevFrame = frameIndex;

		frameTicks++;
		if (frameIndex < 0 || frameTicks >= actor.frames[action][(frameIndex * 3) + 2]) {
			// increments to next frame
			frameTicks = 0;
			frameIndex++;
			// detect end of 1 cycle of animation
			if (frameIndex >= (actor.frames[action].length / 3)) {
				endOfCircle = true;

				// whether cycle the animation, otherwise stay at last frame
				if (cycling) {
					frameIndex = 0;
				} else {
					// Without cycling the last frame stays and its ticks are set to duration minus
					// one, so the next call crosses the end again and every later call also
					// returns true.
					frameIndex--;
					frameTicks = actor.frames[action][(frameIndex * 3) + 2] - 1;
				}
			}
		}

		// Sound plays only on an actual frame change, so a cycling one-frame action that wraps
		// onto itself stays silent.
		if ((prevFrame != frameIndex) && (frameTicks == 0)) {
			playFrameSound();
		}

		return endOfCircle;
	}

	public final void releaseClipImages() {
		if (spriteSet != null) {
			spriteSet.releaseImages(actor.imageIds);
		}
	}

	public final void dispose() {
		actor = null;
		spriteSet = null;
		System.gc();
	}

	public final boolean setAction(int action, boolean loadAndReleaseFrameImg) {
		if (action < 0 || action >= actor.frames.length)
			return false;

		this.action = action;

		// If frameIndex was already 0, setFrame sees no change and no sound plays for the new
		// action.
		setFrame(0);

		// The actor's whole image list is released first, so afterwards only this action's
		// imageRefs are loaded.
		if (loadAndReleaseFrameImg) {
			releaseClipImages();
			loadActionImages(this.action);
		}

		return true;
	}

	public final boolean setAction(int action) {
		return setAction(action, false);
	}

	public final boolean changeAction(int newAction) {
		if (newAction == action)
			return false;

		return setAction(newAction);
	}

	public final void setActor(int actorId, boolean resetFrame, boolean resetAction, boolean loadImages) {
		// actor is refreshed only when a sprite set exists; resetting the action already calls
		// setFrame(0), so resetFrame matters only when resetAction is false.
		this.actorId = actorId;
		if (spriteSet != null) {
			this.actor = spriteSet.getActor(this.actorId);
		}
		if (resetAction)
			setAction(0, false);

		if (resetFrame)
			setFrame(0);

		if (loadImages)
			loadAllClipImages();
	}

	public final boolean setFrameIfChanged(int frameIndex) {
		if (frameIndex == this.frameIndex)
			return false;

		return setFrame(frameIndex);
	}

	public final boolean setFrame(int frameIndex) {
		if (frameIndex >= actor.frames[action].length / 3 || frameIndex < 0)
			return false;

		int prevFrame = this.frameIndex;

		this.frameIndex = frameIndex;
		frameTicks = 0;

		if (prevFrame != this.frameIndex)
			playFrameSound();

		return true;
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

}
