package dormerix.shifttable.stat;

/**
 * A note of a day: the formatted date and the note.
 */
public class NoteItem {
	public String date;
	public String note;

	public NoteItem(String date, String note) {
		this.date = date;
		this.note = note;
	}
}
