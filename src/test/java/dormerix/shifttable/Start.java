/*
 * Runs the app under Robolectric with native graphics and reports what its first screen shows.
 * start builds the activity through setup and visible, then idles the main looper in timed rounds
 * so work posted from other threads can land before anything is read. shot saves a view tree to a
 * PNG after texts has printed its visible texts, first for the window's decor view and then for a
 * dialog if one is showing. Each result is one tagged line on standard output, so a caller can
 * grep BACKEND, ACTIVITY, TITLE, TEXT, PNG, DIALOG and TOAST.
 */
package dormerix.shifttable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README), not part of the test run: the host starts the backend stub, creates ShiftApplication and the
 * launcher activity of the manifest (or -Dactivity=class), lets the main looper settle, writes the screen to
 * target/screen.png (and an open dialog to target/dialog.png) and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// as on a device, a spinner reports setSelection on layout, not at once
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Host.prepare comes first because the launch intent is resolved through the Application
		// it returns.
		Application app = Host.prepare();
		System.out.println("BACKEND " + Host.server());
		String name = System.getProperty("activity", "");
		// A name starting with a dot is taken relative to the package name, so
		// ".note.NoteActivity" becomes that package name followed by ".note.NoteActivity"; an
		// empty property uses the manifest's launcher intent.
		Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
		// Twenty rounds of idle plus 100 ms sleep give about two seconds for other threads to post
		// back; a single idle only runs what is queued at that moment.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("ACTIVITY " + cls.getName() + (activity.isFinishing() ? " (finishing)" : ""));
		System.out.println("TITLE " + activity.getTitle());
		shot(activity.getWindow().getDecorView(), "target/screen.png");
		// The latest dialog may already be dismissed, hence the isShowing check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("DIALOG");
			shot(dialog.getWindow().getDecorView(), "target/dialog.png");
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
	}

	private static void shot(View v, String file) throws Exception {
		texts(v);
		// Bitmap.createBitmap throws on a zero width or height, so such a view gets no PNG.
		if (v.getWidth() == 0 || v.getHeight() == 0)
			return;
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 100 is ignored.
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("PNG " + file + " " + v.getWidth() + "x" + v.getHeight());
	}

	private static void texts(View v) {
		// An invisible, gone or zero-width view is skipped with its whole subtree, so hidden
		// panels print nothing.
		if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0)
			return;
		// Buttons and edit fields are TextViews too; newlines become spaces so each text stays on
		// one TEXT line.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("TEXT " + ((TextView) v).getText().toString().replace('\n', ' '));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i));
	}
}
