package app.sprite;

public final class Actor {
	public short[][] parts = null;

	public short[][] frames = null;

	public short[] imageIds = null;

	public short[][] imageRefs = null;

	public short[][] soundEvents = null;

	private Actor(short[][] action, short[][] antiAction, short[] imgIds, short[][] imgrefs, short[][] soundEvents,
			short[][] al1part) {
		this.parts = action;
		this.frames = antiAction;
		this.imageIds = imgIds;
		this.imageRefs = imgrefs;
		this.soundEvents = soundEvents;
	}

	public static Actor create(short[][] action, short[][] antiAction, short[] imgIds, short[][] imgrefs,
			short[][] soundEvents, short[][] al1part) {
		if ((action == null) || (antiAction == null)) {
			return null;
		}

		Actor actor = new Actor(action, antiAction, imgIds, imgrefs, soundEvents, al1part);
		return actor;
	}

	public final void release() {
		parts = null;
		frames = null;
		imageIds = null;
		imageRefs = null;
		soundEvents = null;
	}
}
