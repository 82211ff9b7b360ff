package awem.libsdl.app.sd4.free;

/**
 * The title and message of a dialog that showMessage sends to the activity's handler.
 */
public class DialogMessage {
	public final String title;
	public final String message;

	public DialogMessage(String title, String message) {
		this.title = title;
		this.message = message;
	}
}
