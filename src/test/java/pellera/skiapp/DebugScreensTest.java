package pellera.skiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pellera.skiapp.StageFixture.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pellera.skiapp.activities.AnalysisActivity;
import pellera.skiapp.activities.MainSwipeActivity;
import pellera.skiapp.activities.ParametersTabActivity;
import pellera.skiapp.activities.SegmentAnalyzeActivity;
import pellera.skiapp.activities.StageSwipeActivity;
import pellera.skiapp.lite.R;
import pellera.skiapp.motion.SpeedCurve;
import pellera.skiapp.track.segment.Segment;

/**
 * The debug-only screens and actions. This edition's fixed flags hide their menu items, so each is
 * started as its item would start it: by its intent or through the menu handler.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

	/** Live analysis: bound to the service through a lift and a faster run, it shows the run's top speed. */
	@Test
	public void liveAnalysisShowsRunSpeedAsMaximum() throws Exception {
		MainSwipeActivity main = launch();
		ActivityController<AnalysisActivity> controller = Robolectric.buildActivity(AnalysisActivity.class).setup();
		Activity screen = controller.get();
		// a lift at 9mph, then a run in turns at 20mph that speeds up to 31mph
		SkiPoint[] lift = TestApp.skiDay(System.currentTimeMillis() - 300_000, 1);
		for (int i = 0; i < 200; i++)
			hand(main, lift[i]);
		double lat = lift[199].position.latitude, alt = lift[199].position.altitude;
		for (int i = 1; i <= 200; i++) {
			float speed = i <= 100 ? 9 : 14;
			lat -= speed * 0.95 / 111_000;
			alt -= speed * 0.3;
			hand(main, new SkiPoint(lat, 11.0 + 0.0001 * (i % 10), alt, lift[199].timestamp + 1000 * i, 5f, speed, 8));
		}
		String[] lines = text(screen.getWindow().getDecorView(), R.id.currentStateButton).split("\\n");
		assertEquals(3, TestApp.app().getPipeline().getCurrentIndex());
		assertTrue(lines[2], lines[2].matches(".*, 3\\dmph max"));
		// closing the screen releases its binding to the service
		int bound = shadowOf(TestApp.app()).getBoundServiceConnections().size();
		controller.destroy();
		assertEquals(bound - 1, shadowOf(TestApp.app()).getBoundServiceConnections().size());
	}

	/** Hands on a fix as the GPS feeder does. */
	private static void hand(MainSwipeActivity main, SkiPoint fix) {
		main.getService().onResult(fix);
		main.getService().onComplete();
	}

	/** Stored-segment analysis: the segment is found and the seek bar walks through its samples. */
	@Test
	public void segmentAnalysisSeeksThroughSamples() throws Exception {
		recordDays(2);
		Segment segment = timeline().getStage(0).loadBody().segmentAt(1);
		ShadowAlertDialog.reset();
		Activity screen = RunApp.start(new Intent(TestApp.app(), SegmentAnalyzeActivity.class).putExtra("sequenceNumber", segment.sequenceStart));
		assertNull(dialog());
		// This edition keeps no sample points (debug mode is off), so the position is read from the screen
		Field position = SegmentAnalyzeActivity.class.getDeclaredField("currentIndex");
		position.setAccessible(true);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.segment_details_seekBar);
		int[] expected = {0, 0, segment.pointCount / 2, segment.pointCount, segment.pointCount};
		int[] progress = {0, 5, 50, 95, 100};
		for (int i = 0; i < progress.length; i++) {
			bar.setProgress(progress[i]);
			assertEquals(expected[i], position.getInt(screen));
		}
	}

	/** Parameter editor: a number reaches the app's speed curve when the page closes; other text keeps the old value. */
	@Test
	public void parameterPageCommitsNumbersOnClose() throws Exception {
		SpeedCurve curve = TestApp.app().getConfig();
		float minEdgeSpeed = curve.minEdgeSpeed;
		ParametersTabActivity tabs = Robolectric.setupActivity(ParametersTabActivity.class);
		// the tab host starts the page from its tab's intent
		Intent lift = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("Lift")).getContentAsIntent();
		ActivityController<? extends Activity> page = Robolectric.buildActivity(Class.forName(lift.getComponent().getClassName()).asSubclass(Activity.class), lift).setup();
		((TextView) page.get().findViewById(R.id.lift_max_forward_speed)).setText("36");
		((TextView) page.get().findViewById(R.id.lift_min_forward_speed)).setText("fast");
		page.pause().stop().destroy();
		assertEquals(10f, curve.topCarveSpeed, 1e-4f);
		assertEquals(minEdgeSpeed, curve.minEdgeSpeed, 1e-4f);
	}

	/** Store as input data: the stage screen writes the stage's fixes to the .dat file named. */
	@Test
	public void stageScreenStoresStageAsDatFile() throws Exception {
		MainSwipeActivity main = launch();
		SkiPoint[] day = TestApp.skiDay(System.currentTimeMillis() - 3_600_000, 2);
		TestApp.feed(main.getService(), day);
		Activity screen = open(new Intent(TestApp.app(), StageSwipeActivity.class).putExtra("sequenceNumber", timeline().getStage(0).getSequenceBegin()));
		shadowOf(screen).clickMenuItem(R.id.export_stage_input_data);
		File file = new File(screen.getCacheDir(), "stage");
		((EditText) shadowOf(dialog()).getView()).setText(file.getPath());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		SkiPoint[] read;
		try (DataInputStream in = new DataInputStream(new FileInputStream(file.getPath() + ".dat"))) {
			read = SkiPoint.readAll(in);
		}
		assertTrue(read.length > day.length * 9 / 10);
		for (SkiPoint fix : read) {
			SkiPoint recorded = day[(int) ((fix.timestamp - day[0].timestamp + 500) / 1000)];
			assertEquals(recorded.position.latitude, fix.position.latitude, 1e-5);
		}
	}

	/** Debug summary: the main screen's dialog lists its notification counters. */
	@Test
	public void debugSummaryListsNotificationCounters() throws Exception {
		MainSwipeActivity main = recordDays(1);
		shadowOf(main).clickMenuItem(R.id.display_debug_summary);
		String summary = message(dialog());
		assertTrue(summary, summary.startsWith("stageChangedNotificationsCount = "));
		// the recorded day reached the screen as segment changes
		assertTrue(summary, summary.matches("(?s).*\nsegmentChangedNotificationsCount = [1-9]\\d*\n.*"));
	}
}
