/*
 * Callback that reports a type code, TYPE_CHAP or TYPE_NOTE, through onBookChapNote.
 */
package app.reader.list;

public interface BookChapNoteListener {
	public final static int TYPE_CHAP = 1;
	public  final static int TYPE_NOTE = 2;
	public void onBookChapNote(int type);
}
