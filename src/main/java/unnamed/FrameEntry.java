package unnamed;

/**
 * One page of the image cache in GameState: the resource id it was loaded for and the loaded
 * picture. A page holds exactly one picture, so findPage matches on index alone.
 */
public class FrameEntry {

	public short index;

	public ImageFrame picture;

	public FrameEntry(short index, ImageFrame picture) {
		this.index = index;
		this.picture = picture;
	}

	/**
	 * The argument is not used: a page holds one picture, so every index gives the same one.
	 */
	public final ImageFrame getPicture(int i) {
		return picture;
	}

	// The bytes the picture is counted for against the cache limit: two per pixel, as a 16-bit
	// screen stores it. A 240x100 picture counts 48000.
	public final int getSize() {
		return picture.getWidth() * picture.getHeight() * 2;
	}
}
