/*
 * Checks the main screen's history and replay results and the stage and segment exporters. History
 * (1001) and replay (1000) are driven by calling onActivityResult directly with a file. The export
 * menu is followed only as far as the Lite edition's limit dialog. The KMZ, GPX and XLS tasks are
 * then started by hand on a day fed through a bound service, each awaited by its toast.
 * assertFiles opens every output and counts segments and points, reading the XLS as raw BIFF
 * records.
 */
package pellera.skiapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pellera.skiapp.activities.MainSwipeActivity;
import pellera.skiapp.export.ExportTask;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.gpx.AsyncGpxExportTask;
import pellera.skiapp.kml.AsyncKmzExportTask;
import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.lite.R;
import pellera.skiapp.track.segment.Segment;

/** History file, replay, and stage/segment export. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	private MainSwipeActivity main;
	private SkiApplication app;
	private SkiPoint[] day;

	@Before
	public void setUp() throws Exception {
		main = (MainSwipeActivity) RunApp.launch();
		app = TestApp.app();
		// The day begins one hour back (3,600,000 ms) and is not fed here; each test feeds it
		// through the service or writes it to a track file.
		day = TestApp.skiDay(System.currentTimeMillis() - 3_600_000, 3);
	}

	/** Result 1001 writes the recorder's recent fixes in the .dat format. */
	@Test
	public void historyResultWritesDatFile() throws Exception {
		TestApp.feed(RunApp.bindService(app), day);
		File file = new File(app.getCacheDir(), "_history.dat");
		main.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		SkiPoint[] read;
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			read = SkiPoint.readAll(in);
		}
		// the recorder keeps capacity - 1 = 31 of its 32 slots, oldest first
		assertEquals(31, read.length);
		// read[0] pairs with day[day.length − 31], so the file holds the newest 31 fixes in order.
		for (int i = 0; i < read.length; i++)
			assertEquals(day[day.length - 31 + i].timestamp, read[i].timestamp);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("History Stored to file\"_history.dat\""));
	}

	/** Result 1000 with a track file replays it through the service into a stage. */
	@Test
	public void replayBuildsStageFromTrackFile() throws Exception {
		File track = TestApp.writeTrack(new File(app.getCacheDir(), "day.dat"), day);
		main.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", track.getPath()));
		// Polls in 1000 ms idle steps, up to 200 times, until one stage holds six segments; the
		// extra 3000 ms lets the replay settle. The states then alternate lift (2) and downhill
		// (3).
		for (int i = 0; i < 200 && (app.getCache().getStageCount() == 0 || app.getCache().getStageDataAt(0).size() < 6); i++)
			TestApp.idle(1000); // replay ticks every 86 ms of looper time
		TestApp.idle(3000);
		assertEquals(1, app.getCache().getStageCount());
		int[] states = new int[6];
		for (int i = 0; i < 6; i++)
			states[i] = app.getCache().getSegment(i).state;
		assertArrayEquals(new int[]{2, 3, 2, 3, 2, 3}, states);
	}

	/** UI path: export format → type → the lite export-limit dialog, no picker. */
	@Test
	public void exportMenuEndsAtExportLimit() throws Exception {
		TestApp.feed(RunApp.bindService(app), day);
		// Start-up requests are drained so the assertNull in assertLimit sees only what the export
		// click started.
		while (shadowOf(main).getNextStartedActivityForResult() != null)
			; // start-up permission requests
		shadowOf(main).clickMenuItem(R.id.store_stage);
		AlertDialog formats = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Export format", String.valueOf(shadowOf(formats).getTitle()));
		// Item 1 of the stage format list and item 0 of the segment dialog opened for segment 1
		// must both end at the limit dialog with no picker started.
		shadowOf(formats).clickOnItem(1);
		assertLimit();
		AppDialogs.showSegmentExportFormatDialog(main, app.getCache(), 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertLimit();
	}

	private void assertLimit() {
		AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Export limit", String.valueOf(shadowOf(limit).getTitle()));
		assertTrue(shadowOf(limit).getMessage().toString().startsWith("The Lite version exports only"));
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		// The neutral button closes the limit dialog before the next path is tried.
		limit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
	}

	/** The tasks handleExportResult starts, on a recorded stage. */
	@Test
	public void exportTasksWriteStageFiles() throws Exception {
		TestApp.feed(RunApp.bindService(app), day);
		StageTimeline cache = app.getCache();
		// The summed point counts of all the stage's segments are the expected numbers of GPX
		// trkpt elements and XLS rows.
		int points = 0;
		for (int i = 0; i < cache.getStageDataAt(0).size(); i++)
			points += cache.getStageDataAt(0).segmentAt(i).pointCount;
		File kmz = file("stage.kmz"), gpx = file("stage.gpx"), xls = file("stage.xls");
		// Each task writes to a BackupFile wrapping a file URI, as a picker answer would, and each
		// is awaited before the next starts, so every toast belongs to one task.
		new AsyncKmzExportTask(main, app.getTrackStore(), cache, 0, false, doc(kmz), false).execute();
		awaitToast("stage.kmz");
		new AsyncGpxExportTask(app, 0, false, doc(gpx)).execute();
		awaitToast("stage.gpx");
		new ExportTask(app, 0, false, doc(xls)).start();
		awaitToast("stage.xls");
		assertFiles(kmz, gpx, xls, cache.getStageDataAt(0).size(), points);
	}

	/** The same tasks with the segment flag, on one downhill segment. */
	@Test
	public void exportTasksWriteSegmentFiles() throws Exception {
		TestApp.feed(RunApp.bindService(app), day);
		Segment run = app.getCache().getSegment(1);
		File kmz = file("run.kmz"), gpx = file("run.gpx"), xls = file("run.xls");
		new AsyncKmzExportTask(main, app.getTrackStore(), app.getCache(), 1, true, doc(kmz), false).execute();
		awaitToast("run.kmz");
		new AsyncGpxExportTask(app, 1, true, doc(gpx)).execute();
		awaitToast("run.gpx");
		new ExportTask(app, 1, true, doc(xls)).start();
		awaitToast("run.xls");
		// The segment export must hold exactly one segment and only the run's points.
		assertFiles(kmz, gpx, xls, 1, run.pointCount);
	}

	/** KMZ: doc.kml with one line per segment plus the icons; GPX: a trkpt per point; XLS: a row per point. */
	private static void assertFiles(File kmz, File gpx, File xls, int segments, int points) throws Exception {
		// The list comparison checks the order of the zip entries as well as their names.
		assertEquals(Arrays.asList("doc.kml", "downhill.png", "lift.png", "walk.png", "hold.png", "arrow.png", "logo.png"), zipNames(kmz));
		assertEquals(segments, count(new String(zipEntry(kmz, "doc.kml"), "UTF-8"), "<LineString>"));
		String gpxText = new String(Files.readAllBytes(gpx.toPath()), "UTF-8");
		assertTrue(gpxText.contains("<gpx version=\"1.1\" creator=\"SkiApp Lite"));
		assertEquals(segments, count(gpxText, "<trkseg>"));
		assertEquals(points, count(gpxText, "<trkpt "));
		assertEquals(points, xlsRows(xls).size());
	}

	private File file(String name) {
		return new File(app.getCacheDir(), name);
	}

	private BackupFile doc(File file) {
		return new BackupFile(Uri.fromFile(file), main);
	}

	/** Polls (the tasks write on real background threads) for the task's result toast. */
	private static void awaitToast(String name) throws Exception {
		for (int i = 0; i < 500; i++) {
			TestApp.idle(50);
			String toast = ShadowToast.getTextOfLatestToast();
			if (toast != null && toast.contains(name)) {
				assertEquals("Exported to " + name + " done.", toast);
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no toast for " + name);
	}

	static List<String> zipNames(File file) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; )
				names.add(e.getName());
		}
		return names;
	}

	static byte[] zipEntry(File file, String name) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; )
				if (e.getName().equals(name))
					return zip.readAllBytes();
		}
		return null;
	}

	static int count(String text, String tag) {
		// Limit -1 keeps trailing empty pieces, so the count is right even when the text ends with
		// the tag: "<a><a>" splits into 3 pieces, giving 2. The tag is a regex, and the tags used
		// here hold no metacharacters.
		return text.split(tag, -1).length - 1;
	}

	/** Walks the BIFF records (type, length, data): BOF first, EOF last; returns the NUMBER rows. */
	static Set<Integer> xlsRows(File file) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The absolute getShort leaves the position at 0, so the loop walks the BOF record too.
		assertEquals(0x0809, b.getShort(0));
		Set<Integer> rows = new HashSet<>();
		int type = 0;
		// Each record is a 2-byte type and a 2-byte length followed by len bytes; a NUMBER
		// record's first data short is its row, read without moving the position. Rows go into a
		// set, so several cells in one row count once.
		while (b.remaining() >= 4) {
			type = b.getShort();
			int len = b.getShort();
			if (type == 0x0203)
				rows.add((int) b.getShort(b.position()));
			b.position(b.position() + len);
		}
		// type holds the last record's type, which must be EOF, and zero bytes left means the
		// lengths chained exactly to the end of the file.
		assertEquals(0x000a, type);
		assertEquals(0, b.remaining());
		return rows;
	}
}
