/*
 * Runs the service page end to end: every test starts from a launched main activity, a bound
 * service fed a recorded ski day and the first tab selected. A button is clicked and the
 * document-picker request that follows is checked for its request code and action. The request is
 * then answered with a local file URI, and the background task's result dialog is found by
 * polling. createBackup and pickFile are the shared steps, and most tests chain them, so changing
 * a dialog title or request code breaks several tests at once.
 */
package pellera.skiapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import pellera.skiapp.io.DecryptStream;
import pellera.skiapp.lite.R;
import pellera.skiapp.storage.ContentStorage;

/** The service page (storage sizes, backup create/verify/import, data wipes). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	private Activity main;
	private SkiApplication app;
	private ContentStorage content;
	private pellera.skiapp.services.SkiAppService service;

	@Before
	public void setUp() throws Exception {
		main = RunApp.launch();
		app = TestApp.app();
		service = RunApp.bindService(app);
		// The fed day begins 50 × 3,600,000 ms, that is 50 hours, before now.
		TestApp.feed(service, TestApp.skiDay(System.currentTimeMillis() - 50 * 3_600_000L, 3));
		content = app.getLocationSource();
		ActionBar bar = ((AppCompatActivity) main).getSupportActionBar();
		bar.selectTab(bar.getTabAt(0));
		TestApp.idle(500);
	}

	/** Refresh shows the versions dir and the user folder with their sizes. */
	@Test
	public void refreshShowsStorageSizes() throws Exception {
		// 40 << 20 is 41,943,040 bytes, which the page must show as "40.0MB"; the free part is
		// matched loosely because it depends on the host disk.
		sized(new File(content.logDir(), "big.bin"), 40 << 20);
		File user = new File(content.backupName());
		user.mkdirs();
		// 3 << 20 bytes must show as "3.0MB" for the user folder.
		sized(new File(user, "u.bin"), 3 << 20);
		main.findViewById(R.id.refreshButton).performClick();
		assertTrue(text(R.id.appDataSizeText), text(R.id.appDataSizeText).matches("40\\.0MB used, .+ free"));
		assertTrue(text(R.id.userDataSizeText), text(R.id.userDataSizeText).matches("3\\.0MB used, .+ free"));
		assertEquals(content.backupName(), text(R.id.userDataFolderText));
	}

	/** Create button → document picker 10002 → encrypted zip of the versions dir. */
	@Test
	public void createBackupWritesEncryptedZip() throws Exception {
		File file = createBackup();
		List<String> names = new ArrayList<>();
		String version = null;
		// The backup is read back through DecryptStream before unzipping; every entry name is
		// collected so the order and exclusions can be checked afterwards.
		try (ZipInputStream zip = new ZipInputStream(new DecryptStream(new FileInputStream(file), 16))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
				names.add(e.getName());
				if (e.getName().equals("version.txt"))
					version = new String(zip.readAllBytes());
			}
		}
		// version.txt must hold "6", matching the app_v_6 prefix; termination.txt must be the last
		// entry, and the incomplete-file check below depends on that.
		assertEquals("6", version);
		assertEquals("termination.txt", names.get(names.size() - 1));
		assertTrue(names.toString(), names.contains("app_v_6/stages/stage_00000000/stage.hdr"));
		assertTrue(names.toString(), names.stream().noneMatch(n -> n.startsWith("app_tmp") || n.startsWith("app_maps") || n.startsWith("files/")));
	}

	/** Verify button → picker 10001 → VerifyBackupTask → success dialog. */
	@Test
	public void verifyAcceptsOwnBackup() throws Exception {
		File file = createBackup();
		assertEquals("Backup is valid", title(pickFile(R.id.verifyBackupButton, 10001, file)));
	}

	/** Error paths: a damaged file and a backup cut before its end get their own texts. */
	@Test
	public void verifyRejectsDamagedAndIncompleteFiles() throws Exception {
		File garbage = new File(app.getCacheDir(), "garbage.backup");
		try (FileOutputStream out = new FileOutputStream(garbage)) {
			// 4000 zero bytes do not form a valid backup, and the expected message is the damaged
			// one, not the incomplete one.
			out.write(new byte[4000]);
		}
		AlertDialog d = pickFile(R.id.verifyBackupButton, 10001, garbage);
		assertEquals("Backup is not valid", title(d));
		assertEquals("The backup file is damaged.", shadowOf(d).getMessage().toString());
		// The error dialog is closed so it is not still showing when the next pick begins.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		File cut = createBackup();
		byte[] plain;
		try (InputStream in = new DecryptStream(new FileInputStream(cut), 16)) {
			plain = in.readAllBytes();
		}
		// Decoding as ISO-8859-1 maps each byte to one char, so indexOf yields a byte offset.
		// Stepping back 30 bytes, the fixed size of a zip local file header before its name, lands
		// on the start of the termination entry, so the cut keeps earlier entries and drops that
		// one.
		int end = new String(plain, "ISO-8859-1").indexOf("termination.txt") - 30;
		try (RandomAccessFile raf = new RandomAccessFile(cut, "rw")) {
			// Truncating at 16 + end means the file has 16 bytes ahead of the encrypted data and
			// the cipher keeps lengths, so the cut lands at the same plaintext offset.
			raf.setLength(16 + end);
		}
		d = pickFile(R.id.verifyBackupButton, 10001, cut);
		assertEquals("Backup is not valid", title(d));
		assertEquals("The backup file is incomplete.", shadowOf(d).getMessage().toString());
	}

	/** Import button → picker 10000 → confirm → ImportBackupTask → the same stage back. */
	@Test
	public void importRestoresBackedUpStages() throws Exception {
		Stage before = app.getCache().getStage(0);
		long begin = before.getTimeBegin(), end = before.getTimeEnd();
		File file = createBackup();
		// Import asks for confirmation first; only the positive button starts the task.
		AlertDialog confirm = pickFile(R.id.importBackupButton, 10000, file);
		assertEquals("Import backup", title(confirm));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Backup imported", title(waitDialog()));
		assertEquals(1, app.getCache().getStageCount());
		Stage after = app.getCache().getStage(0);
		// The restored stage must keep the original time span and cover sequence numbers 0 to 6.
		assertArrayEquals(new long[]{begin, end, 0, 6}, new long[]{after.getTimeBegin(), after.getTimeEnd(), after.getSequenceBegin(), after.getSequenceEnd()});
		assertTrue(new File(content.getVersionDir(), "stages/stage_00000000/stage.hdr").isFile());
		// After the import, backupDir must hold no entries.
		assertArrayEquals(new String[0], content.backupDir().list());
	}

	/** The import merges the backup's stages with the current ones in time order. */
	@Test
	public void importMergesWithCurrentStages() throws Exception {
		// Stage A is backed up, data is wiped and a later day is fed one hour back (3,600,000 ms)
		// to form B, so after the merge A must sort to index 0 and B to index 1.
		long a = app.getCache().getStage(0).getTimeBegin();
		File backupA = createBackup();
		wipeAppData();
		TestApp.feed(service, TestApp.skiDay(System.currentTimeMillis() - 3_600_000, 2));
		long b = app.getCache().getStage(0).getTimeBegin();
		createBackup(); // saves the current stage B, as every backup does
		AlertDialog confirm = pickFile(R.id.importBackupButton, 10000, backupA);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Backup imported", title(waitDialog()));
		assertEquals(2, app.getCache().getStageCount());
		assertArrayEquals(new long[]{a, b}, new long[]{app.getCache().getStage(0).getTimeBegin(), app.getCache().getStage(1).getTimeBegin()});
	}

	/** Wipe app data → confirm → stages gone, unmanaged maps kept. */
	@Test
	public void wipeAppDataRemovesStages() throws Exception {
		// A backup is made first so that stage files exist on disk before the wipe.
		createBackup();
		File stages = new File(content.getVersionDir(), "stages");
		assertTrue(stages.list().length > 0);
		wipeAppData();
		assertEquals(0, app.getCache().getStageCount());
		assertArrayEquals(new String[0], stages.list());
		assertTrue(new File(content.cacheDir(), "skiapp_mapbase.zip").isFile());
	}

	/** Wipe user data → confirm → the user folder is emptied. */
	@Test
	public void wipeUserDataEmptiesUserFolder() throws Exception {
		File user = new File(content.backupName());
		// A file nested in a subfolder shows that the wipe also removes subfolders, since the
		// folder must end with no entries at all.
		new File(user, "maps").mkdirs();
		sized(new File(user, "maps/tiles.zip"), 1000);
		main.findViewById(R.id.wipeUserDataButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation text must contain the user folder's path.
		assertTrue(shadowOf(confirm).getMessage().toString().contains(content.backupName()));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("User data deleted", title(waitDialog()));
		assertArrayEquals(new String[0], user.list());
	}

	/**
	 * Asserts both dialog titles and closes the result dialog so it is not left showing for the
	 * next step.
	 */
	private void wipeAppData() throws Exception {
		main.findViewById(R.id.wipeAppDataButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete app data", title(confirm));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog done = waitDialog();
		assertEquals("App data deleted", title(done));
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Create button, picker answered with a file, waits for the result dialog and closes it. */
	private File createBackup() throws Exception {
		main.findViewById(R.id.createBackupButton).performClick();
		// The create request must be 10002 with ACTION_CREATE_DOCUMENT, and its suggested name
		// must hold an 8-digit and a 6-digit stamp.
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(10002, request.requestCode);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
		assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE).matches("skiapp_backup_\\d{8}_\\d{6}\\.backup"));
		File file = File.createTempFile("bak", ".backup", app.getCacheDir());
		// The current dialog is captured before the result is delivered so waitDialog can tell the
		// new result dialog from one already on screen.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		AlertDialog done = waitDialog(before);
		assertEquals("Backup created", title(done));
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return file;
	}

	/** Clicks a picker button, checks its request and answers it with the file. */
	private AlertDialog pickFile(int button, int requestCode, File file) throws Exception {
		main.findViewById(button).performClick();
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return waitDialog(before);
	}

	/** Polls (tasks run on real background threads) for a new dialog other than a progress dialog. */
	static AlertDialog waitDialog() throws Exception {
		// The dialog showing now is the one to skip, so this form must be called right after the
		// click that starts the task; if the task finished first, its own dialog would be skipped
		// and the wait would time out.
		return waitDialog(ShadowAlertDialog.getLatestAlertDialog());
	}

	static AlertDialog waitDialog(AlertDialog before) throws Exception {
		// Up to 500 rounds: idling the looper lets posted UI work run, and the real 20 ms sleep
		// gives the worker thread time. ProgressDialog is an AlertDialog subclass, so it has to be
		// excluded explicitly.
		for (int i = 0; i < 500; i++) {
			TestApp.idle(50);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d != before && d.isShowing() && !(d instanceof ProgressDialog))
				return d;
			Thread.sleep(20);
		}
		throw new AssertionError("no result dialog");
	}

	static String title(AlertDialog d) {
		// String.valueOf turns a null title into "null" instead of throwing.
		return String.valueOf(shadowOf(d).getTitle());
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * setLength sets the exact size without writing any content, which is all the size readout
	 * needs.
	 */
	private static void sized(File file, long length) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(length);
		}
	}
}
