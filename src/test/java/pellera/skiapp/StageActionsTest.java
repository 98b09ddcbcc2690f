package pellera.skiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pellera.skiapp.StageFixture.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pellera.skiapp.activities.MainSwipeActivity;
import pellera.skiapp.activities.SegmentSwipeActivity;
import pellera.skiapp.activities.StageSwipeActivity;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.storage.ContentStorage;
import pellera.skiapp.titles.android.AndroidMetaDataPostprocessor;

/** Stage and segment actions, each through its screen's menu and its dialog. */
@RunWith(RobolectricTestRunner.class)
public class StageActionsTest {

	/** Picks a menu item of the screen (it must be offered) and returns the dialog it opens. */
	private static AlertDialog menu(Activity screen, int id) {
		MenuItem item = item(screen, id);
		assertTrue(item.getTitle() + " offered", item.isVisible());
		ShadowAlertDialog.reset();
		screen.onOptionsItemSelected(item);
		TestApp.idle(100);
		AlertDialog dialog = dialog();
		assertNotNull(dialog);
		return dialog;
	}

	/** The item of the screen's options menu as the action bar builds and prepares it. */
	private static MenuItem item(Activity screen, int id) {
		android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	private static AlertDialog typed(AlertDialog dialog, String text) {
		((EditText) shadowOf(dialog).getView()).setText(text);
		return dialog;
	}

	private static Activity stageScreen(int stageIndex) throws Exception {
		return open(new Intent(TestApp.app(), StageSwipeActivity.class).putExtra("sequenceNumber", timeline().getStage(stageIndex).getSequenceBegin()));
	}

	/** The segment screen for segment index of the first stage. */
	private static Activity segmentScreen(int index) throws Exception {
		int seq = timeline().getStage(0).loadBody().segmentAt(index).sequenceStart;
		return open(new Intent(TestApp.app(), SegmentSwipeActivity.class).putExtra("sequenceNumber", seq));
	}

	private static SegmentTrack body() {
		return timeline().getStage(0).loadBody();
	}

	/** The main screen renames the current stage; its default title resets the name. */
	@Test
	public void renameStage() throws Exception {
		MainSwipeActivity main = recordDays(3);
		Stage stage = timeline().getStage(0);
		String original = AndroidMetaDataPostprocessor.getInstance().title(stage);
		AlertDialog dialog = menu(main, R.id.rename_stage);
		assertEquals(original, ((EditText) shadowOf(dialog).getView()).getText().toString());

		press(typed(dialog, "Run A"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Run A", stage.getName2());
		press(typed(menu(main, R.id.rename_stage), original), DialogInterface.BUTTON_POSITIVE);
		assertNull(stage.getName2());
	}

	/** From the stage history: a long press on the newest stage offers its context menu. */
	@Test
	public void renameStageFromHistoryList() throws Exception {
		MainSwipeActivity main = recordDays(3, 3);
		tab(main, 5);
		View root = main.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		ListView days = (ListView) main.findViewById(R.id.dayListView);
		ShadowAlertDialog.reset();
		assertTrue(days.showContextMenuForChild(days.getChildAt(0)));
		TestApp.idle(100);
		AlertDialog menu = dialog();
		assertNotNull(menu);
		ListAdapter items = menu.getListView().getAdapter();
		int rename = -1;
		for (int i = 0; i < items.getCount(); i++)
			if ("Rename stage".equals(((MenuItem) items.getItem(i)).getTitle().toString()))
				rename = i;
		assertTrue(rename >= 0);
		shadowOf(menu).clickOnItem(rename);
		TestApp.idle(100);
		press(typed(dialog(), "Second day"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Second day", timeline().getStage(1).getName2());
	}

	/** The segment screen renames its segment. */
	@Test
	public void renameSegment() throws Exception {
		recordDays(3);
		Activity screen = segmentScreen(3);
		press(typed(menu(screen, R.id.rename_segment), "Long run"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Long run", body().segmentAt(3).getName());
		assertEquals("Long run", AndroidMetaDataPostprocessor.getInstance().title(body().segmentAt(3)));
	}

	/** The stage screen deletes its stage; the next save removes its files. */
	@Test
	public void deleteStage() throws Exception {
		recordDays(3, 3);
		File dir = timeline().getDirectory();
		TestApp.app().getLocationSource().notifyListeners();
		assertEquals(2, dir.list().length);
		Activity screen = stageScreen(1);
		press(menu(screen, R.id.delete_stage), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, timeline().getStageCount());
		TestApp.app().getLocationSource().notifyListeners();
		assertEquals(1, dir.list().length);
	}

	/** The segment screen deletes its segment from the stage. */
	@Test
	public void deleteSegment() throws Exception {
		recordDays(3);
		int seq = body().segmentAt(3).sequenceStart;
		Activity screen = segmentScreen(3);
		press(menu(screen, R.id.delete_segment), DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, body().size());
		for (int i = 0; i < body().size(); i++)
			assertTrue(body().segmentAt(i).sequenceStart != seq);
	}

	/** The stage screen merges its stage with the one before, also one rebuilt after its header file was lost. */
	@Test
	public void mergeStages() throws Exception {
		recordDays(3, 3, 3);
		press(menu(stageScreen(2), R.id.resolve_stage), DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, timeline().getStageCount());
		assertEquals(12, timeline().getStage(1).loadBody().size());
		ContentStorage storage = TestApp.app().getLocationSource();
		storage.notifyListeners();
		File[] stageDirs = storage.listStageDirectories(timeline().getDirectory());
		Arrays.sort(stageDirs);
		assertTrue(storage.stageHeaderFile(stageDirs[stageDirs.length - 1]).delete());
		timeline().reload();
		press(menu(stageScreen(1), R.id.resolve_stage), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, timeline().getStageCount());
		assertEquals(18, body().size());
		assertEquals("", timeline().getStage(0).getNote());
	}

	/** The segment screen merges its segment with its neighbours. */
	@Test
	public void mergeSegment() throws Exception {
		recordDays(3);
		Activity screen = segmentScreen(3);
		press(menu(screen, R.id.resolve_segment), DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, body().size());
		assertEquals(2, body().segmentAt(2).state);
	}

	/** The segment screen splits its stage where the segment starts, not at its first one. */
	@Test
	public void splitStage() throws Exception {
		recordDays(3);
		assertFalse(item(segmentScreen(0), R.id.split_stage).isVisible());
		int seq = body().segmentAt(2).sequenceStart;
		Activity screen = segmentScreen(2);
		press(menu(screen, R.id.split_stage), DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, timeline().getStageCount());
		assertEquals(seq, timeline().getStage(1).getSequenceBegin());
		assertEquals(2, timeline().getStage(0).loadBody().size());
		assertEquals(4, timeline().getStage(1).loadBody().size());
	}

	/** The segment screen changes a downhill segment into a lift ride. */
	@Test
	public void changeSegmentType() throws Exception {
		recordDays(3);
		Activity screen = segmentScreen(3);
		AlertDialog dialog = menu(screen, R.id.override_segment);
		assertTrue(((RadioButton) dialog.findViewById(R.id.radioButton_downhill)).isChecked());
		((RadioButton) dialog.findViewById(R.id.radioButton_lift)).performClick();
		assertFalse(((RadioButton) dialog.findViewById(R.id.radioButton_downhill)).isChecked());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, body().segmentAt(3).state);
	}
}
