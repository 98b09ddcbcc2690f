/*
 * Robolectric tests of the stage screen and the segment screen, each opened by an intent that
 * carries a "sequenceNumber" extra. Each test records days through StageFixture, opens a screen
 * for a stage or segment taken from the timeline, and checks titles, tabs, the lite stage limit,
 * volume-key stepping, saved notes and the details fragment's colouring. Native graphics mode lets
 * the tests lay out and draw views into bitmaps, so the action bar colour and the height graph are
 * checked as real pixels.
 */
package pellera.skiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pellera.skiapp.StageFixture.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pellera.skiapp.activities.SegmentDetailsFragment;
import pellera.skiapp.activities.SegmentSwipeActivity;
import pellera.skiapp.activities.StageSwipeActivity;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.track.segment.Segment;

/** The stage screen and the segment screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageScreenTest {

	/**
	 * Opens the stage screen at the stage whose first sequence number is given.
	 */
	private static Activity openStage(int sequenceNumber) throws Exception {
		return open(new Intent(TestApp.app(), StageSwipeActivity.class).putExtra("sequenceNumber", sequenceNumber));
	}

	/**
	 * The segment screen takes a segment's first sequence number in the same extra.
	 */
	private static SegmentSwipeActivity openSegment(int sequenceNumber) throws Exception {
		return (SegmentSwipeActivity) open(new Intent(TestApp.app(), SegmentSwipeActivity.class).putExtra("sequenceNumber", sequenceNumber));
	}

	private static String title(Activity activity) {
		// Both screens keep their title in the support action bar.
		return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
	}

	private static void key(Activity activity, int code) {
		// The volume keys step between items; the idle lets the screen finish switching before a
		// test reads its title or a dialog.
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		TestApp.idle(500);
	}

	/** Types a note on the screen's note tab, applies it, lets the app save and reloads the stages. */
	private static void applyNote(Activity activity, String note) {
		tab(activity, 0);
		View page = page(activity);
		((EditText) page.findViewById(R.id.editText1)).setText(note);
		page.findViewById(R.id.apply_note_button).performClick();
		// After the apply click, notifying the storage listeners lets the note be written, and the
		// reload makes later lookups read the saved stages.
		TestApp.app().getLocationSource().notifyListeners();
		timeline().reload();
	}

	/** The newest stage opens with its number; each tab shows the page it is named after. */
	@Test
	public void stageScreenShowsTabsOfNewestStage() throws Exception {
		recordDays(3, 3);
		// With two stages, index 1 is the newest and is titled "Stage #2", so stages are numbered
		// from one.
		Activity screen = openStage(timeline().getStage(1).getSequenceBegin());
		assertEquals("Stage #2", title(screen));

		tab(screen, 0);
		assertNotNull("Note", page(screen).findViewById(R.id.apply_note_button));
		tab(screen, 1);
		assertNotNull("Overview", page(screen).findViewById(R.id.stage_placeholder));
		tab(screen, 2);
		// The segments tab of a three-run stage lists six segments.
		assertEquals("Segments", 6, ((ListView) page(screen).findViewById(R.id.segments_list)).getAdapter().getCount());
		tab(screen, 3);
		assertEquals("Statistics", "3 (3)", text(page(screen), R.id.count_ski));
	}

	/** Lite limit: stepping back to the older stage shows the stage-view limit; OK closes. */
	@Test
	public void previousStageShowsStageViewLimit() throws Exception {
		recordDays(3, 3);
		Activity screen = openStage(timeline().getStage(1).getSequenceBegin());
		// Volume down steps back to the older stage, which lite does not show; OK then finishes
		// the whole stage screen.
		key(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
		AlertDialog dialog = dialog();
		assertNotNull(dialog);
		assertTrue(message(dialog).startsWith("The Lite version shows only the last stage: "));
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen.isFinishing());
	}

	/** A stage note applied on the note tab is saved with the stage. */
	@Test
	public void stageNoteIsSavedWithStage() throws Exception {
		recordDays(3);
		// The stage is found again by its first sequence number, so the assertion reads the
		// reloaded stage.
		int first = timeline().getStage(0).getSequenceBegin();
		applyNote(openStage(first), "Powder in the morning");
		assertEquals("Powder in the morning", timeline().getStageAt(first).getNote());
	}

	/** The segment screen is titled and coloured by the segment; volume keys step. */
	@Test
	public void segmentScreenStepsThroughSegments() throws Exception {
		recordDays(3);
		SegmentTrack body = timeline().getStage(0).loadBody();
		// Opens the last of six segments, titled #6, whose action bar takes the downhill theme
		// colour.
		SegmentSwipeActivity screen = openSegment(body.lastSegment().sequenceStart);
		assertEquals("Segment #6", title(screen));
		assertEquals(TestApp.app().getController().getThemeColor(R.array.downhill), barColour(screen));

		// Volume down moves to segment 5, a lift at body index 4, so a title number is the index
		// plus one; volume up steps forward again.
		key(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("Segment #5", title(screen));
		assertEquals(TestApp.app().getController().getThemeColor(R.array.lift), barColour(screen));
		assertEquals(body.segmentAt(4).sequenceStart, screen.getCurrentSegment().getStartSerial());
		key(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("Segment #6", title(screen));
	}

	/** Overview tab: the segment's height range in text and its run on the height graph. */
	@Test
	public void segmentOverviewShowsHeights() throws Exception {
		recordDays(3);
		Segment run = timeline().getStage(0).loadBody().lastSegment();
		SegmentSwipeActivity screen = openSegment(run.sequenceStart);
		tab(screen, 1);
		View page = page(screen);
		// The expected heights are formatted through the track store, as in the list tests.
		StringBuffer ceil = new StringBuffer(), floor = new StringBuffer();
		TestApp.app().getTrackStore().appendAltitude(ceil, run.maxHeight);
		TestApp.app().getTrackStore().appendAltitude(floor, run.minHeight);
		assertEquals(ceil.toString(), text(page, R.id.height_ceil));
		assertEquals(floor.toString(), text(page, R.id.height_floor));

		// Called only for its layout: measuring and laying out the window at 480 by 800 gives the
		// graph a size, so the bitmap below can be created.
		barColour(screen);
		View graph = page.findViewById(R.id.segmentHeightView1);
		Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
		graph.draw(new Canvas(bitmap));
		// Looks for any opaque white pixel, which the test takes as the run's position dot.
		boolean dot = false;
		for (int x = 0; x < bitmap.getWidth() && !dot; x++)
			for (int y = 0; y < bitmap.getHeight() && !dot; y++)
				dot = bitmap.getPixel(x, y) == 0xFFFFFFFF;
		assertTrue("the position dot of the run lies on the height graph", dot);
	}

	/** The colour of the action bar as drawn, sampled at its right end. */
	private static int barColour(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Measures and lays out at a fixed 480 by 800 so every view has a size and position to
		// draw at.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		View bar = root.findViewById(android.support.v7.appcompat.R.id.action_bar);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		// Samples two pixels in from the bar's right edge and two down from its top, the point the
		// test uses for the bar colour.
		return bitmap.getPixel(at[0] + bar.getWidth() - 2, at[1] + 2);
	}

	/** The details seek bar picks the shown sample; colour-by altitude spans the heights. */
	@Test
	public void segmentDetailsScrubAndColourByAltitude() throws Exception {
		recordDays(3);
		Segment run = timeline().getStage(0).loadBody().lastSegment();
		SegmentSwipeActivity screen = openSegment(run.sequenceStart);
		tab(screen, 2);
		// Gets the details fragment at pager position 2 through the pager's adapter, to read its
		// indexes and call its colouring.
		SegmentDetailsFragment details = (SegmentDetailsFragment) ((android.support.v4.app.FragmentPagerAdapter) ((android.support.v4.view.ViewPager) screen.findViewById(R.id.pager)).getAdapter()).getItem(2);
		int points = screen.getCurrentSegment().getPointCount();

		((SeekBar) page(screen).findViewById(R.id.segment_details_seekBar)).setProgress(50);
		// Progress 50 expects an end index of half the point count, within one: with 21 points, 10
		// is expected and 9 to 11 pass.
		assertEquals(points / 2, details.getEndIndex(), 1);

		// Colouring by altitude sets value index 3; decorate then maps the run's lowest height to
		// heat colour 0 and its highest to heat colour 1, at alpha 255.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.color_by_altitude));
		assertEquals(3, details.getValueIndex());
		Paint paint = new Paint();
		details.decorate(paint, run.minHeight, 255);
		assertEquals(TrackBuffer.heatColor(0f, 255), paint.getColor());
		details.decorate(paint, run.maxHeight, 255);
		assertEquals(TrackBuffer.heatColor(1f, 255), paint.getColor());
	}

	/** A segment note applied on the segment's note tab is saved with its stage. */
	@Test
	public void segmentNoteIsSavedWithStage() throws Exception {
		recordDays(3);
		// The note goes on the segment at body index 3 of the first stage and is checked on the
		// segment found by the same start.
		int start = timeline().getStage(0).loadBody().segmentAt(3).sequenceStart;
		applyNote(openSegment(start), "Icy at the bottom");
		assertEquals("Icy at the bottom", timeline().getSegment(start).getNote());
	}
}
