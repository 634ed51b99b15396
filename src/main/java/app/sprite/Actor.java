/*
 * Holds one actor's parsed tables: parts with four shorts per clip, actions as frame triples,
 * per-action image and sound lists, and the full image list. create refuses null parts or frames,
 * and release drops each stored table.
 */
package app.sprite;

public final class Actor {
	public short[][] parts = null;

	public short[][] frames = null;

	public short[] imageIds = null;

	public short[][] imageRefs = null;

	public short[][] soundEvents = null;

	private Actor(short[][] parts, short[][] frames, short[] imageIds, short[][] imageRefs, short[][] soundEvents,
			short[][] removedParts) {
		this.parts = parts;
		this.frames = frames;
		this.imageIds = imageIds;
		this.imageRefs = imageRefs;
		this.soundEvents = soundEvents;
	}

	public static Actor create(short[][] parts, short[][] frames, short[] imageIds, short[][] imageRefs,
			short[][] soundEvents, short[][] removedParts) {
		if ((parts == null) || (frames == null)) {
			return null;
		}

		return new Actor(parts, frames, imageIds, imageRefs, soundEvents, removedParts);
	}

	public final void release() {
		parts = null;
		frames = null;
		imageIds = null;
		imageRefs = null;
		soundEvents = null;
	}
}
