/*
 * Holds one table-of-contents entry: its name, path, child flag and index, with toString showing
 * the name. A path of ".." marks a back entry, as in the shared Back instance.
 */
package chm;


public final class TocItem {
	/* constructor */public TocItem() {
	}

	/* constructor */public TocItem(String name, String path, int idx) {
		this.name = name;
		this.path = path;
		index = idx;
	}

	/* constructor */public TocItem(String name, String path, boolean hasChild) {
		this.name = name;
		this.path = path;
		this.hasChild = hasChild;
	}

	/**
	 * True only for a path exactly equal to "..".
	 */
	public final boolean isBackItem() {
		return (path != null && path.equals("..")) ? true : false;
	}

	@Override
	public final String toString() {
		return name;
	}

	public final String getPath() {
		return path;
	}

	public final String getName() {
		return name;
	}

	public final boolean hasChild() {
		return hasChild;
	}

	public final int getIndex() {
		return index;
	}

	protected String name, path;
	protected boolean hasChild;
	protected int index;

	public static final TocItem Back = new TocItem("..", "..", false);
}
