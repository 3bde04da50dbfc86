package melnevex.libv3.verticalhorizontallistview;

/**
 * The saved scroll place of one row's {@link TwoWayView}: the first visible item and its leading edge offset.
 */
public class ScrollPosition {

	private int position;
	private int offset;

	public ScrollPosition(int position, int offset) {
		this.position = position;
		this.offset = offset;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
