/*
 * Robolectric tests run the backup screens and helpers end to end. They cover creating, naming,
 * zipping, sharing, deleting, unzipping and restoring SD card backups, and the automatic backup
 * written when the main screen stops. They also cover Google Drive backups, receiving a backup zip
 * from another app, and the checks a backup zip must pass. Each test starts from Host.prepare(),
 * clicks real views, and advances the main looper by hand through idle() and waitFor(), because
 * dialogs, list reloads and background threads only finish when their posted work runs. A restore
 * is checked through a marker that SettingDao saves before the backup and changes afterwards.
 */
package dormerix.shifttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import dormerix.shifttable.backuprecover.AutoBackupThread;
import dormerix.shifttable.backuprecover.BackupInfo;
import dormerix.shifttable.backuprecover.BackupRecoverActivity;
import dormerix.shifttable.backuprecover.BackupUtil;
import dormerix.shifttable.backuprecover.PreferencesBackup;
import dormerix.shifttable.backuprecover.ReceiveZipActivity;
import dormerix.shifttable.database.SettingDao;

/** J20-J23: backup to the SD card and Google Drive, automatic backup, a received backup zip; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	private Application app;
	/**
	 * Backup folder on external storage that the SD card list shows; the tests create and read
	 * entries here directly.
	 */
	private File root;

	@Before
	public void setUp() {
		app = Host.prepare();
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // selection reported on layout, as on a device
		// Runs every AsyncTask inline on the thread that starts it, so its background and result
		// steps have finished by the time the click that started it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		root = new File(Environment.getExternalStorageDirectory(), "ShiftScheduleCalendar/backup");
	}

	@After
	public void tearDown() {
		// Cleared so the spinner setting does not carry into test classes that run later in the
		// same process.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private static void idle() {
		// Runs all work queued on the main looper, including work posted by clicks and by finished
		// tasks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times with a 10 ms sleep, about five seconds in all, and runs
		// main-looper work after each sleep so results posted from worker threads arrive; the
		// final assert fails the test if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static AlertDialog dialog() {
		// The most recently shown AlertDialog, which is the one the preceding click opened.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int button) {
		// Clicks one of the dialog's buttons, such as BUTTON_POSITIVE, then idles so the work the
		// handler posts runs before the next assertion.
		dialog().getButton(button).performClick();
		idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String caption(ListView list, int position) {
		// Builds the row from the adapter instead of reading a laid-out child, so any position can
		// be read even if the list was never measured.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.tv_filename)).getText().toString();
	}

	/**
	 * Opens the backup screen and switches the media spinner to position 1, the SD card list;
	 * position 0 is the Drive list that driveBackup uses. The idle lets the selection listener
	 * load the list.
	 */
	private BackupRecoverActivity openSdcard() {
		BackupRecoverActivity activity = Robolectric.buildActivity(BackupRecoverActivity.class).setup().get();
		((Spinner) activity.findViewById(R.id.sp_media)).setSelection(1);
		idle();
		return activity;
	}

	/** J20: create, name, zip and send, delete, unzip (the list reloads) and restore a backup on the SD card. */
	@Test
	public void localBackup() throws Exception {
		// Each of the five preference types is written so the restore is checked for every one of
		// them.
		SharedPreferences prefs = app.getSharedPreferences("PREF_FILE", 0);
		prefs.edit().putBoolean("B", true).putFloat("F", 1.5f).putInt("I", 7).putLong("L", 8L).putString("S", "s").commit();
		// Marker in the settings database that the restore must bring back as "before".
		SettingDao.saveValue(app, "BACKUPTEST", "before");
		BackupRecoverActivity activity = openSdcard();
		ListView list = activity.findViewById(R.id.lv_backuplist);

		activity.findViewById(R.id.btn_backup).performClick();
		idle();
		// Taking the first child assumes the backup root started empty, so the new backup is its
		// only entry.
		File folder = root.listFiles()[0];
		// The folder name is autobackup followed by 13 digits, the width of current millisecond
		// timestamps.
		assertTrue(folder.getName().matches("autobackup\\d{13}"));
		assertTrue(new File(folder, "shift.db").isFile() && new File(folder, "PREF_FILE.xml").isFile());
		assertEquals(2, list.getAdapter().getCount()); // ".." and the backup

		// A long click on row 1 (row 0 is "..") opens the item menu; menu item 0 names the backup
		// and item 1 zips and sends it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		((ListView) shadowOf(dialog()).getView()).performItemClick(null, 0, 0); // name this backup
		((EditText) shadowOf(dialog()).getView()).setText("Before holidays");
		press(AlertDialog.BUTTON_POSITIVE);
		// The caption shows the given name, then ". ", then the backup time.
		assertTrue(caption(list, 1).startsWith("Before holidays. "));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		((ListView) shadowOf(dialog()).getView()).performItemClick(null, 1, 1); // zip and send
		idle();
		// The started activity is a chooser, and the ACTION_SEND intent travels inside it as
		// EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File zip = new File(root, folder.getName() + ".zip");
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM); // through the FileProvider, readable by the receiver
		assertEquals("dormerix.shifttable.fileprovider", stream.getAuthority());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The size seen through the provider matches the zip on disk, so the receiver gets the
		// whole file.
		assertEquals(zip.length(), app.getContentResolver().openFileDescriptor(stream, "r").getStatSize());
		try (ZipFile z = new ZipFile(zip)) { // one top folder: the backup's
			// Every entry name starts with a slash and the folder name, e.g.
			// /autobackup1700000000000/shift.db.
			for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();)
				assertTrue(e.nextElement().getName().startsWith("/" + folder.getName() + "/"));
		}

		// While the folder still exists, row 1 is the folder, and the neutral button of its dialog
		// deletes it.
		list.performItemClick(null, 1, 1); // the folder: delete
		press(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(folder.exists());
		// After the delete the list holds ".." and the zip, so row 1 is now the zip.
		list.performItemClick(null, 1, 1); // the zip: unzip
		press(AlertDialog.BUTTON_POSITIVE);
		// Unzipping runs off the main thread. The list reloads to three rows, "..", the restored
		// folder and the zip, with the folder back at row 1, which the restore below relies on.
		waitFor(() -> folder.isDirectory() && list.getAdapter().getCount() == 3);

		// Every checked value is changed so that a restore which did nothing would fail: the
		// preferences lose all keys except I, now 1, and the marker becomes "after".
		prefs.edit().clear().putInt("I", 1).commit();
		SettingDao.saveValue(app, "BACKUPTEST", "after");
		list.performItemClick(null, 1, 1); // the folder: restore
		press(AlertDialog.BUTTON_POSITIVE);
		// The restore finishes the activity when it is done; only then are the values compared.
		waitFor(activity::isFinishing);
		assertEquals("before", SettingDao.getByKey(app, "BACKUPTEST").value);
		assertTrue(prefs.getBoolean("B", false));
		assertEquals(1.5f, prefs.getFloat("F", 0), 0);
		assertEquals(7, prefs.getInt("I", 0));
		assertEquals(8L, prefs.getLong("L", 0));
		assertEquals("s", prefs.getString("S", ""));
	}

	/** Rules of the list: autobackup<millis> is a dated backup, autobackup the automatic one, others plain folders. */
	@Test
	public void backupFolderNames() throws Exception {
		// Four folders and one plain file go into the backup root.
		for (String name : new String[] {"autobackup", "autobackup1700000000000", "autobackupX", "photos"})
			new File(root, name).mkdirs();
		new File(root, "notes.txt").createNewFile();
		// An empty backupname.txt gives the caption the unnamed label.
		new File(root, "autobackup1700000000000/backupname.txt").createNewFile(); // empty name: unnamed
		ListView list = openSdcard().findViewById(R.id.lv_backuplist);
		// Five rows: ".." plus the four folders; the plain file notes.txt is not listed.
		assertEquals(5, list.getAdapter().getCount());
		// The folder named exactly autobackup gets the caption of the system's automatic backup.
		assertEquals(app.getString(R.string.system_autobackup), caption(list, 1));
		assertTrue(caption(list, 2).startsWith(app.getString(R.string.unnamed) + ". " + app.getString(R.string.backuptime)));
		// 1700000000000 ms after the epoch falls in November 2023 (UTC), so the formatted time
		// contains 2023.
		assertTrue(caption(list, 2).contains("2023"));
		// A suffix that is not all digits makes it an ordinary folder, shown by its name.
		assertEquals("autobackupX", caption(list, 3));
		assertEquals("photos", caption(list, 4));
	}

	/** J21: leaving the main screen after a change writes the automatic backup. */
	@Test
	public void automaticBackupOnStop() throws Exception {
		app.getSharedPreferences("PREF_FILE", 0).edit().putInt("PREF_OPENCOUNT", 3)
				.putInt("PREF_VERSIONCODE", Integer.MAX_VALUE).putLong("PREF_STARTTIME", System.currentTimeMillis()).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainScreenTest.loaded(main.get());
		// The automatic backup is expected only after a change, so a shift is entered before the
		// screen stops.
		main.get().findViewById(R.id.iv_edit1).performClick();
		MainScreenTest.drag(main.get(), 3, 5).findViewById(R.id.btn_customizedshift1).performClick(); // a shift for three days
		idle();
		// Stopping the activity starts the automatic backup; waitFor then polls until both files
		// exist in the fixed autobackup folder.
		main.pause().stop();
		waitFor(() -> new File(root, "autobackup/shift.db").isFile() && new File(root, "autobackup/PREF_FILE.xml").isFile());
	}

	/** J22: Google Drive: sign in, create a backup, list, restore it, delete it, a backup that cannot be stored, sign out. */
	@Test
	public void driveBackup() throws Exception {
		SettingDao.saveValue(app, "BACKUPTEST", "before");
		BackupRecoverActivity activity = Robolectric.buildActivity(BackupRecoverActivity.class).setup().get();
		idle();
		// Sign-in is answered by hand: the started intent gets RESULT_OK with an account name,
		// which the screen then shows as the login name.
		activity.findViewById(R.id.sign_in_button).performClick();
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
		idle();
		assertEquals("user@example.com", text(activity, R.id.tv_loginname));
		// No Drive backups exist yet, so the empty-list text is visible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());

		activity.findViewById(R.id.btn_backup).performClick();
		idle();
		ListView list = activity.findViewById(R.id.lv_backuplist);
		assertEquals(1, list.getAdapter().getCount());
		SettingDao.saveValue(app, "BACKUPTEST", "after");
		// Row 0 is the backup itself, because the Drive list has no ".." row, which is also why
		// the count is 1.
		list.performItemClick(null, 0, 0);
		press(AlertDialog.BUTTON_POSITIVE); // restore
		// Unlike the SD card restore, this one is asserted right after the click, with no waitFor.
		assertTrue(activity.isFinishing());
		assertEquals("before", SettingDao.getByKey(app, "BACKUPTEST").value);

		activity = Robolectric.buildActivity(BackupRecoverActivity.class).setup().get();
		// A new screen finds the earlier sign-in and reloads the list.
		idle(); // still signed in: the list comes back
		list = activity.findViewById(R.id.lv_backuplist);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		press(AlertDialog.BUTTON_NEUTRAL); // delete
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
		// Removing the account's app folder under the files directory makes the next backup's file
		// creation fail.
		assertTrue(new File(app.getFilesDir(), "drive-standin/user@example.com/appfolder").delete());
		assertTrue(activity.findViewById(R.id.btn_backup).isShown());
		activity.findViewById(R.id.btn_backup).performClick(); // the file cannot be created: no backup time
		idle();
		assertEquals(app.getString(R.string.failedbackup), ShadowToast.getTextOfLatestToast());
		// A failed backup must not record a last Drive backup time.
		assertFalse(app.getSharedPreferences("PREF_FILE", 0).contains("PREF_LASTDRIVEBACKUPTIME"));
		activity.findViewById(R.id.btn_signout).performClick();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
		// Signing out also clears the last signed-in account.
		assertNull(GoogleSignIn.getLastSignedInAccount(app));

		// Signed in elsewhere without Drive access: the re-authorisation result connects, no failure toast.
		GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
		GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "other@example.com"));
		// Clears earlier toasts so the null check below sees only this screen's toasts.
		ShadowToast.reset();
		activity = Robolectric.buildActivity(BackupRecoverActivity.class).setup().get();
		// The screen asks for authorisation when it starts, and RESULT_OK with an empty intent
		// answers it.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		Spinner media = activity.findViewById(R.id.sp_media);
		// Switching media while the Drive list loads must not produce a failure toast when the
		// load returns.
		media.setSelection(1); // to the SD card and back while the list loads
		idle();
		media.setSelection(0);
		idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("other@example.com", text(activity, R.id.tv_loginname));
		activity.findViewById(R.id.btn_signout).performClick();
		idle();
		assertNull(GoogleSignIn.getLastSignedInAccount(app));
	}

	/** A content provider of another app that offers a file (e.g. a mail attachment). */
	public static class FileProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Returns one row whose display name is the URI's last path segment, the file name,
			// for the receiving screen to read.
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {uri.getLastPathSegment()});
			return cursor;
		}
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Treats the URI path as a file path on disk, which receive() arranges by putting the
			// file's absolute path after the authority.
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public String getType(Uri uri) { return "application/zip"; }
		/**
		 * The write operations do nothing and return null or 0.
		 */
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private ReceiveZipActivity receive(File zip) {
		// Registers the provider under the authority test.files so the content resolver can reach
		// it.
		Robolectric.setupContentProvider(FileProvider.class, "test.files");
		// An absolute path starts with "/", so it joins the authority directly and comes back
		// unchanged from getPath().
		Uri uri = Uri.parse("content://test.files" + zip.getPath());
		return Robolectric.buildActivity(ReceiveZipActivity.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/zip")).setup().get();
	}

	/** J23: a received backup zip shows its name and time and restores; a zip that is no backup shows the error and closes. */
	@Test
	public void receiveZip() throws Exception {
		SettingDao.saveValue(app, "BACKUPTEST", "before");
		// Writes a backup folder stamped 1700000000000 and returns its path; the name file and the
		// zip are then made beside it.
		String folder = AutoBackupThread.backupToStorage(app, 1700000000000L);
		try (FileWriter w = new FileWriter(folder + "/backupname.txt")) {
			w.write("Received");
		}
		BackupUtil.zipPath(folder, folder + ".zip");
		// The marker changes after the zip is made, so the recover button must bring back
		// "before".
		SettingDao.saveValue(app, "BACKUPTEST", "after");
		ReceiveZipActivity activity = receive(new File(folder + ".zip"));
		// The description is the name file's text, a line break, then the backup-time label.
		assertTrue(text(activity, R.id.tv_backupdesc).startsWith("Received\n" + app.getString(R.string.backuptime)));
		assertTrue(text(activity, R.id.tv_backupdesc).contains("2023"));
		activity.findViewById(R.id.btn_recover).performClick();
		// The recover button restores and closes the screen at once.
		assertTrue(activity.isFinishing());
		assertEquals("before", SettingDao.getByKey(app, "BACKUPTEST").value);

		// A zip whose only entry is a loose file, so it has no backup folder.
		File other = new File(app.getCacheDir(), "photos.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(other))) {
			zos.putNextEntry(new ZipEntry("photo.jpg"));
			zos.write(1);
		}
		activity = receive(other);
		// The error replaces the description, and the recover button then only closes the screen.
		assertEquals(app.getString(R.string.incorrectzipfile), text(activity, R.id.tv_backupdesc));
		activity.findViewById(R.id.btn_recover).performClick();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Rules of a backup zip: one top folder with shift.db; two top folders, loose files, corrupt zips and entries
	 * leading out of the folder are none; a preferences file holding other classes is not read.
	 */
	@Test
	public void backupZipRules() throws Exception {
		File dir = app.getCacheDir();
		File zip = new File(dir, "b.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// One top folder holding a shift.db of 5000 zero bytes and a name file.
			zos.putNextEntry(new ZipEntry("autobackup1/shift.db"));
			zos.write(new byte[5000]);
			zos.putNextEntry(new ZipEntry("autobackup1/backupname.txt"));
			zos.write("Name".getBytes());
		}
		// Reads the zip from a stream; header is the top folder's name and description is the name
		// file's text.
		BackupInfo info = BackupUtil.unzipBackup(dir, new FileInputStream(zip), true);
		assertTrue(info.valid);
		assertEquals("autobackup1", info.header);
		assertEquals("Name", info.description);
		// Kept so that a cut-short copy can be built below.
		byte[] bytes = java.nio.file.Files.readAllBytes(zip.toPath());

		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry("autobackup1/shift.db"));
			// Two top folders, each with a shift.db, do not make a backup.
			zos.putNextEntry(new ZipEntry("autobackup2/shift.db"));
		}
		assertFalse(BackupUtil.unzipBackup(dir, new FileInputStream(zip), true).valid);

		// Only the first 55 of the zip's bytes remain, so the entries break off partway and both
		// readers must report failure.
		java.nio.file.Files.write(zip.toPath(), java.util.Arrays.copyOf(bytes, 55)); // cut short
		assertFalse(BackupUtil.unzipBackup(dir, new FileInputStream(zip), true).valid);
		assertFalse(BackupUtil.extractZip(dir, new FileInputStream(zip)));

		// A preferences file holding another class: not read.
		File prefs = new File(dir, "PREF_FILE.xml");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(prefs))) {
			// The serialized map holds a Probe object where preference values would be.
			out.writeObject(new java.util.HashMap<>(Collections.singletonMap("P", new Probe())));
		}
		assertFalse(PreferencesBackup.restorePreferences(app, prefs));
		// Probe.read stays false because the reader refused the stream before Probe's readObject
		// ran.
		assertFalse(Probe.read);

		// Entries leading out of the folder: nothing written or deleted outside it.
		File in = new File(dir, "in");
		// With in = cache/in, the entry a/../../x1 resolves to cache/x1, outside the target
		// folder; extraction fails and x1 is not written.
		assertFalse(BackupUtil.extractZip(in, new FileInputStream(zipOf(zip, "a/../../x1"))));
		assertFalse(new File(dir, "x1").exists());
		// A harmless first entry does not make up for a later one that leads out of the folder.
		assertFalse(BackupUtil.unzipBackup(in, new FileInputStream(zipOf(zip, "a/b", "a/../../x2")), true).valid);
		assertFalse(new File(dir, "x2").exists());
		// ../x3 resolves to cache/x3; prefs, which also lies in the cache directory, must survive,
		// so nothing beside the target folder was deleted.
		assertFalse(BackupUtil.unzipBackup(in, new FileInputStream(zipOf(zip, "../x3")), true).valid);
		assertTrue(prefs.exists());
	}

	private static File zipOf(File zip, String... entries) throws Exception {
		// Overwrites the given file with one entry per name, each holding a single byte, and
		// returns the same file.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String entry : entries) {
				zos.putNextEntry(new ZipEntry(entry));
				zos.write(1);
			}
		}
		return zip;
	}

	/** Another serializable class, which notes when it is read. */
	static class Probe implements Serializable {
		/**
		 * Static so the test can read it without the deserialized instance; it starts false and
		 * only readObject sets it.
		 */
		static boolean read;

		/**
		 * Java serialization calls this private hook whenever a Probe is read from a stream.
		 */
		private void readObject(ObjectInputStream in) {
			read = true;
		}
	}
}
