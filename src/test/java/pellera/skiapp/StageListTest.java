/*
 * Robolectric tests of the lite main screen's segment, statistics and stage-history tabs. Each
 * test records days through StageFixture helpers and reads the expected data back from the stage
 * timeline. Expected heights and lengths are formatted through the app's own track store, so the
 * assertions follow the active unit setting rather than fixed strings. A row tap is judged by the
 * intent the main activity started, or by the limit dialog it showed instead.
 */
package pellera.skiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pellera.skiapp.StageFixture.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pellera.skiapp.activities.MainSwipeActivity;
import pellera.skiapp.activities.SegmentSwipeActivity;
import pellera.skiapp.activities.StageSwipeActivity;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.track.segment.Segment;

/** Main tabs 3 (segments), 4 (statistics) and 5 (stage history). */
@RunWith(RobolectricTestRunner.class)
public class StageListTest {

	/**
	 * Formats a height with the track store, so the expected row text uses whatever units the app
	 * currently has.
	 */
	private static String altitude(float metres) {
		StringBuffer sb = new StringBuffer();
		TestApp.app().getTrackStore().appendAltitude(sb, metres);
		return sb.toString();
	}

	/**
	 * The same for lengths; used for the summed downhill length on the statistics tab.
	 */
	private static String distance(float metres) {
		StringBuffer sb = new StringBuffer();
		TestApp.app().getTrackStore().appendDistance(sb, metres);
		return sb.toString();
	}

	/** The segment tab lists every segment newest first; tapping the newest opens it. */
	@Test
	public void segmentRowsAndTapOnNewestOpensSegmentScreen() throws Exception {
		MainSwipeActivity main = recordDays(9);
		// Looks up the first stage's body by that stage's first sequence number; its last segment
		// is the newest, which row 0 must show.
		SegmentTrack body = timeline().getStageDataAt(timeline().getStage(0).getSequenceBegin());
		Segment newest = body.lastSegment();
		ListView list = (ListView) main.findViewById(R.id.segments_list);

		// Nine runs give 18 rows, as three runs give six segments elsewhere, and the newest is
		// numbered #18, so the list numbers from one and runs newest first.
		assertEquals(18, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("#18", text(row, R.id.number));
		assertEquals(altitude(newest.maxHeight), text(row, R.id.height_ceil));
		assertEquals(altitude(newest.minHeight), text(row, R.id.height_floor));

		tapRow(list, 0);
		Intent intent = started(main);
		assertEquals(SegmentSwipeActivity.class.getName(), intent.getComponent().getClassName());
		// The segment screen learns which segment to show from that segment's first sequence
		// number in the "sequenceNumber" extra.
		assertEquals(newest.sequenceStart, intent.getIntExtra("sequenceNumber", -1));
	}

	/** Lite limit: the segments older than the newest 15 open the limit dialog only. */
	@Test
	public void hiddenSegmentShowsSegmentLimitDialog() throws Exception {
		MainSwipeActivity main = recordDays(9);
		ListView list = (ListView) main.findViewById(R.id.segments_list);

		// Rows 0 to 14 are the newest 15 segments; row 14 is the last allowed one and still opens
		// the segment screen without a dialog.
		tapRow(list, 14);
		assertNull(dialog());
		assertEquals(SegmentSwipeActivity.class.getName(), started(main).getComponent().getClassName());

		// Row 15 is the 16th newest, the first one past the lite limit.
		tapRow(list, 15);
		AlertDialog dialog = dialog();
		assertNotNull(dialog);
		assertTrue(message(dialog), message(dialog).startsWith("The Lite version shows only 15 segments per stage."));
		// The neutral button only dismisses: nothing is started and the main activity stays open.
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());
		assertNull(started(main));
		assertFalse(main.isFinishing());
	}

	/** The statistics tab counts runs and rides; lift waits and calories are pro-only. */
	@Test
	public void statisticsTabShowsStageValues() throws Exception {
		MainSwipeActivity main = recordDays(3);
		tab(main, 4);
		View page = page(main);
		SegmentTrack body = timeline().getStageDataAt(timeline().getStage(0).getSequenceBegin());
		// Sums the length of every state-3 segment, since the tab's ski length must equal this sum
		// formatted by distance().
		float downhill = 0;
		for (int i = 0; i < body.size(); i++)
			if (body.segmentAt(i).state == 3)
				downhill += body.segmentAt(i).length;

		// With three runs, both the ski and lift counts read "3 (3)".
		assertEquals("3 (3)", text(page, R.id.count_ski));
		assertEquals("3 (3)", text(page, R.id.count_lift));
		assertEquals(distance(downhill), text(page, R.id.length_ski));
		assertEquals("Pro version only", text(page, R.id.duration_lifthold));
		assertEquals("Pro version only", text(page, R.id.calories_total));
	}

	/** While a replay feeds the service, the statistics tab offers its playback controls. */
	@Test
	public void replayShowsPlaybackControls() throws Exception {
		MainSwipeActivity main = recordDays();
		// A three-run day is written into the cache directory as a track file for replay.
		File track = TestApp.writeTrack(new File(main.getCacheDir(), "day.dat"), TestApp.skiDay(TestApp.START, 3));
		tab(main, 4);
		// Hands the file path to the main activity as a result for request code 1000, which starts
		// the replay in the service.
		main.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", track.getPath()));
		TestApp.idle(100);
		ReplayLocationProvider playback = main.getService().getPlayback();
		View page = page(main);

		assertEquals("day.dat", text(page, R.id.playback_file_name));
		ToggleButton play = (ToggleButton) page.findViewById(R.id.playback_toggleButton1);
		assertTrue(play.isChecked());
		// The index before and after an 860 ms idle counts only the fixes played in that window:
		// at speed 50, at most one every 86 ms gives between one and ten.
		int played = playback.index;
		TestApp.idle(860);
		int fixes = playback.index - played;
		assertTrue("at most one fix every 86 ms at speed 50: " + fixes, fixes > 0 && fixes <= 10);
		// Clicking the checked toggle pauses playback; the speed seek bar's progress then maps one
		// to one, 100 giving speed 100.
		play.performClick();
		assertFalse(playback.isRunning());
		((SeekBar) page.findViewById(R.id.playback_speed_seekBar)).setProgress(100);
		assertEquals(100, playback.getSpeed());
	}

	/**
	 * The stage history lists the stages; a from-month after the first ones hides them,
	 * also a run late on that month's last day.
	 */
	@Test
	public void stageHistoryFiltersByMonth() throws Exception {
		MainSwipeActivity main = launch();
		Calendar lastEvening = Calendar.getInstance();
		// clear() zeroes every field, seconds and milliseconds included, so the stage starts
		// exactly ten minutes before midnight on the month's last day.
		lastEvening.clear();
		lastEvening.set(2023, Calendar.NOVEMBER, 30, 23, 50);
		// Three separate feeds give three stages: the fixture start, the late evening and forty
		// days after the start.
		TestApp.feed(main.getService(), TestApp.skiDay(TestApp.START, 3));
		TestApp.feed(main.getService(), TestApp.skiDay(lastEvening.getTimeInMillis(), 1));
		TestApp.feed(main.getService(), TestApp.skiDay(TestApp.START + 40 * DAY, 3));
		tab(main, 5);
		ListView days = (ListView) main.findViewById(R.id.dayListView);
		assertEquals(3, days.getAdapter().getCount());

		Spinner fromMonth = (Spinner) main.findViewById(R.id.spinnerFromMonth);
		// The from-month spinner starts at position 10; moving it to 11 must hide the first stage
		// and the late-evening one alike.
		assertEquals(10, fromMonth.getSelectedItemPosition());
		fromMonth.setSelection(11);
		// Gives the filter time to rebuild the list adapter.
		TestApp.idle(500);
		assertEquals(1, days.getAdapter().getCount());
		// The only row left is the third stage, whose item id is its first sequence number.
		assertEquals(timeline().getStage(2).getSequenceBegin(), days.getAdapter().getItemId(0));
	}

	/** The newest stage opens the stage screen; older ones show the stage-view limit. */
	@Test
	public void tapOnStageOpensNewestOnly() throws Exception {
		// Three days of three runs each give three stages.
		MainSwipeActivity main = recordDays(3, 3, 3);
		tab(main, 5);
		ListView days = (ListView) main.findViewById(R.id.dayListView);
		assertEquals(3, days.getAdapter().getCount());

		// Row 0 is timeline index 2, the newest stage, so the history is listed newest first.
		tapRow(days, 0);
		Intent intent = started(main);
		assertEquals(StageSwipeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(timeline().getStage(2).getSequenceBegin(), intent.getIntExtra("sequenceNumber", -1));
		assertNull(dialog());

		// Each older row shows the stage-limit dialog and starts nothing; the neutral button
		// dismisses it before the next tap.
		for (int row = 1; row <= 2; row++) {
			tapRow(days, row);
			AlertDialog dialog = dialog();
			assertNotNull("row " + row, dialog);
			assertTrue(message(dialog).startsWith("The Lite version shows only the last stage: "));
			assertNull(started(main));
			press(dialog, DialogInterface.BUTTON_NEUTRAL);
		}
		assertFalse(main.isFinishing());
	}
}
