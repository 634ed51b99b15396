/*
 * Loads a binary sprite resource into shared tables and draws actor frames from them. load parses
 * the stream once into image paths, optional sound names, strings, a clip table and one Actor per
 * entry. Images stay unloaded until loadAllImages, loadImageSubset or loadActorImages fills the
 * images array by index. Drawing resolves an actor's action and frame to a part, then places every
 * clip of that part around the screen position, applying the frame's flips and axis swap. unload
 * and the release methods null these tables again.
 */
package app.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import util.Constants;
import util.GameUtil;

public final class SpriteSet implements Constants {
	/**
	 * Five shorts per clip: image index or clip type, region x and y, width and height. For colour
	 * clips, x and y hold the two halves of the colour instead.
	 */
	public short[][] clipTable = null;

	public Actor[] actors = null;

	public String[] strings = null;

	/**
	 * Resource paths parallel to images; each is loaded with a leading slash added.
	 */
	private String[] imagePaths = null;

	public String[] soundNames = null;

	/**
	 * Slots stay null until an image is loaded by index. images.length equals the path count from
	 * the resource, and the array is null when that count is zero.
	 */
	public FrameImage[] images = null;

	/**
	 * Set from the resource's first byte; when true, each action carries an image list and each
	 * actor a full image list in the stream.
	 */
	public boolean useImageIndexes = false;

	/**
	 * Set from the second byte; when true, the stream holds a sound name table and per-action
	 * sound events.
	 */
	public boolean useSoundIndexes = false;

	private boolean keepPixels = false;

	public final void draw(Graphics g, int actorNo, int action, int frameNo, int screenX, int screenY, int alpha) {
		// An out-of-range actor only prints a message; an actor left null during loading reaches
		// drawKeyFrame and prints there.
		if (actors == null || actorNo >= actors.length || actorNo < 0) {
			System.out.println("null pointer or Array index out of bounds");
		} else
			drawKeyFrame(g, images, clipTable, actors[actorNo], action, frameNo, screenX, screenY, alpha);
	}

	private void drawKeyFrame(Graphics g, FrameImage[] gImgs, short[][] clips, Actor actor, int action, int frameNo,
			int screenX, int screenY, int alpha) { // draw a frame with model
		// data specified.
		if (actor == null || clips == null) {
			System.out.println("null pointer in drawKeyFrame");
		} else if (action >= actor.frames.length || frameNo >= actor.frames[action].length / 3 || frameNo < 0) {
			System.out.println("actionId or frameId - Array index out of bounds");
		} else {
			FrameImage gimg = null;
			int xpos, ypos, x = screenX, y = screenY, srcX, srcY, color, tmpx, tmpy, tw, th, scrn_dis, offsetX, offsetY;
			short imageIndex;
			// frames[action] holds three shorts per frame, so frame 2 reads its part id at 6 and
			// its flags at 7.
			short partId = actor.frames[action][frameNo * 3 + 0];
			// transform flags of the frame: 1 = flip y, 2 = flip x, 4 = swap axes
			byte frameFlags = (byte) actor.frames[action][frameNo * 3 + 1];
			short[] partData = actor.parts[partId];

			for (int j = 0, len = partData.length / 4; j < len; j++) {
				int cId = partData[j * 4]; // clip id
				offsetX = partData[j * 4 + 1]; // offset from the actor position
				offsetY = partData[j * 4 + 2]; // offset from the actor position
				byte clipTransform = (byte) partData[j * 4 + 3]; // transform of the clip

				if (cId >= clips.length) {
					System.out.println("clipID - Array index out of bounds");
					continue;
				}
				imageIndex = clips[cId][0]; // image index or clip type
				srcX = clips[cId][1]; // x of the region in the image
				srcY = clips[cId][2]; // y of the region in the image
				tw = clips[cId][3]; // width
				th = clips[cId][4]; // height
				color = 0;

				short type = GameUtil.getClipType(imageIndex);
				if (type == 1 || type == 2 || type == 3) {
					// non-image clips keep their colour in the region x/y fields
					color = ((((srcX << 16) & ~0xFFFF) + (srcY & 0xFFFF)));
					if (type == 2) {
						clipTransform = 0;
						// Text clips index strings by imageIndex minus 6667 and are measured with
						// the shared font instead of the clip size; their transform is dropped.
						tw = GameUtil.font.stringWidth(strings[imageIndex - 6667]);
						th = GameUtil.fontHeight;
					}
				}
				else {
					gimg = gImgs[imageIndex];
					if (gimg == null) {
						System.out.println("image is null in drawKeyFrame");
						// A missing image ends the whole frame, not just this clip, so the clips
						// after it are not drawn.
						return;
					}
				}

				x = screenX;
				y = screenY;

				if ((frameFlags & 2) != 0) // reverse x-axis
					offsetX = -offsetX;

				if ((frameFlags & 1) != 0) // reverse y-axis
					offsetY = -offsetY;

				// The swap runs after the flips, so flags 6 with offset (3, 5) first give (-3, 5)
				// and then (5, -3).
				if ((frameFlags & 4) != 0)
				{
					tmpx = offsetX;
					offsetX = offsetY;
					offsetY = tmpx;
				}

				clipTransform = GameUtil.combineTransform(clipTransform, frameFlags);
				tmpx = tw;
				tmpy = th;
				// Swapped sizes are used only for placement and culling; drawRegion and
				// drawFrameImage still receive the unswapped tw and th as the source region.
				if ((clipTransform & 4) != 0) // swap w/h
				{
					tmpx = th;
					tmpy = tw;
				}

				// top left corner
				xpos = x + (offsetX - tmpx / 2);
				ypos = y + (offsetY - tmpy / 2);

				// checks if sub-image is contained within the screen boundary
				scrn_dis = xpos + tmpx; // right
				// Clips lying fully off screen are skipped; a clip of width 20 centred at x -15
				// spans -25..-5 and is dropped.
				if (scrn_dis < 0 || xpos > GameUtil.screenWidth) // contained horizontally
					continue;

				scrn_dis = ypos + tmpy;  // bottom
				if (scrn_dis < 0 || ypos > GameUtil.screenHeight) // contained vertically
					continue;

				if (type == 0) {
					// Mode 0 images draw straight from the Image, so alpha only reaches images of
					// other modes.
					if (gimg.getMode() == 0)
						GameUtil.drawRegion(g, gimg.getImage(), xpos, ypos, srcX, srcY, tw, th, clipTransform);
					else
						GameUtil.drawFrameImage(g, gimg, xpos, ypos, srcX, srcY, tw, th, clipTransform, alpha);
				} else if (type == 1) {
					GameUtil.fillRect(g, xpos, ypos, tmpx, tmpy, color);
				} else if (type == 2) {
					GameUtil.drawString(g, strings[imageIndex - 6667], xpos, ypos, color, 0);

				} else if (type == 3) {
					GameUtil.drawRect(g, xpos, ypos, tmpx, tmpy, color);
				}
			} // end for stats loop
		}
	}

	public final Actor getActor(int actorId) {
		// Returns null for out-of-range ids and for actors skipped during loading.
		if ((actorId < 0) || (actorId >= actors.length)) {
			return null;
		}
		return actors[actorId];
	}

	public static SpriteSet load(String resource, boolean keepPixelsInMemory) {
		// A failed parse clears any partly filled tables and yields null instead of a half-built
		// set.
		boolean ret;
		if (resource == null) {
			return null;
		}

		SpriteSet spr = new SpriteSet();
		spr.keepPixels = keepPixelsInMemory;
		ret = spr.loadResource(resource);
		if (!ret) {
			spr.clear();
			spr = null;
		}
		return spr;
	}

	private void loadImages(int alpha, byte mode) {
		// Loads every path without checking for existing entries, so images already loaded are
		// replaced by new ones.
		for (int i = 0; images != null && i < images.length; i++) {
			images[i] = FrameImage.load("/" + imagePaths[i], alpha, mode, keepPixels);
		}
	}

	public final void loadAllImages()
	{
		loadImages(255, (byte) 0);
	}

	private boolean loadResource(String resource) {
		resource = new StringBuffer().append("/res/ks").append(resource).toString();
		DataInputStream din = null;
		boolean succ = true;

		try {
			din = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resource));

			int strNo = 0;

			Vector clipsVec, removedClipsVec;
			int j, k; // temp index

			clipsVec = new Vector();
			removedClipsVec = new Vector();

			// Get image flag
			byte flag = GameUtil.readByte(din);
			// Values other than 0 and 1 only print a message and leave the flag false.
			if (flag == 0) {
				useImageIndexes = false;
			} else if (flag == 1) {
				useImageIndexes = true;
			} else {
				System.out.println("error flag-useImgIndexs");
			}

			// Get sound flag
			flag = GameUtil.readByte(din);
			if (flag == 0) {
				useSoundIndexes = false;
			} else if (flag == 1) {
				useSoundIndexes = true;
			} else {
				System.out.println("error flag-useSoundIndexs");
			}

			short inums = GameUtil.readShort(din);
			if (inums > 0) {
				imagePaths = new String[inums];
				images = new FrameImage[inums];
				for (int i = 0; i < inums; i++) {
					imagePaths[i] = GameUtil.readString(din);
				}
			}

			// Without sound indexes the stream has no sound count, so the next short is read as
			// the string count.
			short soundnums = 0;
			if (useSoundIndexes) {
				soundnums = GameUtil.readShort(din);
				if (soundnums > 0) {
					soundNames = new String[soundnums];
					for (int i = 0; i < soundnums; i++) {
						soundNames[i] = GameUtil.readString(din);
					}
				}
			}

			final short SNUM = GameUtil.readShort(din);

			if (SNUM > 0) {
				strings = new String[SNUM];
				for (int i = 0; i < SNUM; i++)
					strings[i] = GameUtil.readString(din);
			}

			// Read the clip data
			clipTable = null;
			// Clips must come before actors, because part parsing looks up each clip's image index
			// in this table.
			short clipnums = GameUtil.readShort(din);
			if (clipnums > 0) {
				clipTable = new short[clipnums][];

				for (int cId = 0; cId < clipnums; cId++) {
					clipTable[cId] = new short[5];

					clipTable[cId][0] = (short) (GameUtil.readShort(din) & 0xffff); // image index or clip type

					clipTable[cId][1] = (short) (GameUtil.readShort(din) & 0xffff); // x of the region in the image
					clipTable[cId][2] = (short) (GameUtil.readShort(din) & 0xffff); // y of the region in the image
					clipTable[cId][3] = (short) (GameUtil.readShort(din) & 0xffff); //width
					clipTable[cId][4] = (short) (GameUtil.readShort(din) & 0xffff); //height
				}
			}

			// Read the actor data
			actors = null;
			int actorNums = GameUtil.readShort(din);
			System.out.println("nbActors:" + actorNums);
			if (actorNums > 0) {
				// Create a list of Actors
				actors = new Actor[actorNums];

				for (int actorId = 0; actorId < actorNums; actorId++) {
					short totalActorParts, actorParts;
					short[][] parts = null, removedParts = null;
					short[][] actorFrames = null;
					short[] imageList = null;
					short[][] imageRef = null;
					short[][] soundEvent = null;

					totalActorParts = GameUtil.readShort(din);

					// Sets the width of part offsets for this whole actor: 0 means shorts, and
					// anything else means bytes widened with their sign.
					byte dwFlag = GameUtil.readByte(din);

					if (totalActorParts > 0) {
						parts = new short[totalActorParts][];
						removedParts = new short[totalActorParts][];

						for (j = 0; j < totalActorParts; j++) {
							// number of clips in this part
							actorParts = GameUtil.readShort(din); 

							// A part with no clips keeps a null entry in both parts and
							// removedParts.
							if (actorParts <= 0) {
								continue;
							}

							// Both vectors are shared across parts and actors, so they are emptied
							// before each part.
							removedClipsVec.removeAllElements();
							clipsVec.removeAllElements();
							// the data is put in clipsVec first; clips whose image index
							// lies in 6410..6665 are moved to removedClipsVec afterwards

							for (k = 0; k < actorParts; k++) {

								short[] tmp = new short[4];
								tmp[0] = GameUtil.readShort(din); // clip id

								if (dwFlag == 0) {
									// offsets stored as shorts
									tmp[1] = GameUtil.readShort(din); // offset x
									tmp[2] = GameUtil.readShort(din); // offset y
								} else {
									// offsets stored as bytes
									tmp[1] = (short) GameUtil.readByte(din);
									tmp[2] = (short) GameUtil.readByte(din);
								}
								tmp[3] = (short) (GameUtil.readByte(din) & 0xff);

								clipsVec.addElement(tmp);
							}

							// Search through the vector and move the clips whose image
							// index lies in 6410..6665
							for (k = 0; k < actorParts; k++) {
								// The vector shrinks as clips move out, so the bound on actorParts
								// alone would run past its end.
								if (k >= clipsVec.size())
									break;

								short[] tmp = (short[]) clipsVec.elementAt(k);
								short sId = clipTable[tmp[0]][0];
								if (sId >= 6410 && sId <= 6665) {
									removedClipsVec.addElement(tmp);
									// Remove from clipsVec to removedClipsVec
									clipsVec.removeElementAt(k);
									// Stepping k back re-checks the slot the next clip shifted
									// into; with clips A, B, C where A and B match, both move out
									// and C ends up first.
									k--;
								}
							}

							// Kept clips are flattened to four shorts each, in their original
							// order, and removedParts gets the moved clips the same way.
							parts[j] = new short[clipsVec.size() * 4];
							for (k = 0; k < clipsVec.size(); k++) {
								short[] tmp = (short[]) clipsVec.elementAt(k);

								parts[j][k * 4 + 0] = tmp[0];
								parts[j][k * 4 + 1] = tmp[1];
								parts[j][k * 4 + 2] = tmp[2];
								parts[j][k * 4 + 3] = tmp[3];
							}
							removedParts[j] = new short[removedClipsVec.size() * 4];
							for (k = 0; k < removedClipsVec.size(); k++) {
								short[] tmp = (short[]) removedClipsVec.elementAt(k);

								removedParts[j][k * 4 + 0] = tmp[0];
								removedParts[j][k * 4 + 1] = tmp[1];
								removedParts[j][k * 4 + 2] = tmp[2];
								removedParts[j][k * 4 + 3] = tmp[3];
							}
						}// end of the parts loop

					}// end of totalActorParts > 0

					// the number of actions; each action holds its frames as
					// part id, transform flags and duration
					short frameNums = GameUtil.readShort(din);

					// An action's frame list stays null when its count is zero, though its image
					// and sound lists are still read.
					if (frameNums > 0) {
						actorFrames = new short[frameNums][];
						if (useImageIndexes) {
							imageRef = new short[frameNums][];
						}
						if (useSoundIndexes) {
							soundEvent = new short[frameNums][];
						}
						for (int frameId = 0; frameId < frameNums; frameId++) {
							short count;

							// number of frames
							count = GameUtil.readShort(din);

							if (count > 0) {
								actorFrames[frameId] = new short[count * 3];

								for (k = 0; k < count; k++) {
									actorFrames[frameId][k * 3 + 0] = GameUtil.readShort(din);

									actorFrames[frameId][k * 3 + 1] = (short) (GameUtil.readByte(din) & 0xff);
									// Flags and duration are single unsigned bytes, so a frame
									// lasts at most 255 ticks.
									actorFrames[frameId][k * 3 + 2] = (short) (GameUtil.readByte(din) & 0xff);
								}
							} // end of doing count > 0

							// read image index
							if (useImageIndexes) {
								count = GameUtil.readShort(din);

								imageRef[frameId] = new short[count];
								for (j = 0; j < count; j++) {
									imageRef[frameId][j] = GameUtil.readShort(din);
								}
							}

							// read sound index
							if (useSoundIndexes) {
								count = GameUtil.readShort(din);
								soundEvent[frameId] = new short[count * 3];

								for (j = 0; j < soundEvent[frameId].length; j++) {
									soundEvent[frameId][j] = GameUtil.readShort(din);
								}
							}
						}

					}

					if (useImageIndexes) {
						// This full image list per actor is what loadActorImages and Animator's
						// clip-image methods load and release.
						short count = GameUtil.readShort(din);

						imageList = new short[count];
						for (int i = 0; i < count; i++) {
							imageList[i] = GameUtil.readShort(din);
						}
					}

					// create actor object
					if ((parts == null) || (actorFrames == null)) {
						continue;
					}

					actors[actorId] = Actor.create(parts, actorFrames, imageList, imageRef, soundEvent,
							removedParts);
				}

			}

			clipsVec.removeAllElements();
			removedClipsVec.removeAllElements();
		} catch (Exception e) {
			succ = false;
			System.out.println(new StringBuffer().append("[load ").append(resource).append(" error ").append(e).append("]")
					.toString());
			e.printStackTrace();
		} finally {
			if (din != null) {
				try {
					din.close();
				} catch (IOException ex) {}
			}
		}

		return succ;
	}

	/**
	 * Loads each listed image that is not loaded yet.
	 * @param indexs image indexes
	 * @param alpha alpha applied to the pixels
	 * @param mode image mode
	 */
	public final void loadImageSubset(short[] indexs, int alpha, byte mode)
	{
		// Indexes outside images and slots already loaded are skipped, so repeated calls load each
		// image once, with the alpha and mode of the first call.
		for (int j = 0; j < indexs.length; j++) {
			short indx = indexs[j];
			if ((indx >= 0) && (indx < images.length)) {
				if (images[indx] == null) {
					images[indx] = FrameImage.load("/" + imagePaths[indx], alpha, mode, keepPixels);
				}
			}
		}
	}

	private void loadActorFrames(int actorId, int alpha, byte mode) {
		if (actors == null || actorId < 0 || actorId >= actors.length) {
			return;
		}

		Actor actor = actors[actorId];
		short[] imgrefs = actor.imageIds;
		for (int i = 0; i < imgrefs.length; i++) {
			short indx = imgrefs[i];
			if ((indx >= 0) && (indx < images.length)) {
				if (images[indx] == null) {
					images[indx] = FrameImage.load("/" + imagePaths[indx], alpha, mode, keepPixels);
				}
			}
		}

	}

	public final void loadActorImages(int actorId)
	{
		loadActorFrames(actorId, 255, (byte) 0);
	}

	private void unload() {
		// Drops the parsed tables but leaves images alone; clear pairs this with releaseAllImages.
		clipTable = null;

		if (actors != null) {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] != null) {
					actors[i].release();
				}
				actors[i] = null;
			}
			actors = null;
		}

		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				strings[i] = null;
			}
			strings = null;
		}
		if (imagePaths != null) {
			for (int i = 0; i < imagePaths.length; i++) {
				imagePaths[i] = null;
			}
			imagePaths = null;
		}

		if (soundNames != null) {
			for (int i = 0; i < soundNames.length; i++) {
				soundNames[i] = null;
			}
			soundNames = null;
		}
		System.gc();
	}

	public final void releaseImages(short[] imgrefs0)
	{
		short indx;
		// Releases only the listed slots and sets them to null, so a later load reads the file
		// again; invalid indexes and empty slots are skipped.
		if (imgrefs0 == null || images == null) {
			return;
		}
		for (int i = 0; i < imgrefs0.length; i++) {
			indx = imgrefs0[i];
			if ((indx < images.length) && (indx >= 0) && images[indx] != null) {
				images[indx].release();
				images[indx] = null;
			}
		}
	}

	public final void releaseAllImages()
	{
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				if (images[i] == null)
					continue;

				images[i].release();
				images[i] = null;
			}
		}
		System.gc();
	}

	private void clear() {
		unload();
		releaseAllImages();
	}

	private SpriteSet() {
		clipTable = null;
		actors = null;
		strings = null;
		imagePaths = null;
		soundNames = null;
		images = null;
		useImageIndexes = false;
		useSoundIndexes = false;
	}

}
