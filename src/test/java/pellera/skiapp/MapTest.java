/*
 * Tests the map tab. Expected panel texts are built with the app's own track-store formatters from
 * the stage's loaded track. Map movement is checked in two ways: by comparing the osmdroid map's
 * centre before and after a pan, and by comparing rendered bitmaps of the schematic map after each
 * gesture. Tile tests call the archive provider directly and wait for its callback on the test
 * thread. Native graphics mode makes drawing produce real pixels, which every bitmap and pixel
 * comparison here relies on.
 */
package pellera.skiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pellera.skiapp.StageFixture.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pellera.skiapp.activities.MainSwipeActivity;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.views.map.osm.ExpirableTileDrawable;
import pellera.skiapp.views.map.osm.FileArchiveTileProvider;
import pellera.skiapp.views.map.osm.SkiappOsmMapView;
import pellera.skiapp.views.map.osm.SkiappTileProviderArray;

/** Main tab 2, the map overview of the current stage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

	/**
	 * Uses the same formatter as the app, so units and rounding match the panel whatever the unit
	 * setting; altitude true selects the altitude form, false the distance form.
	 */
	private static String format(float metres, boolean altitude) {
		StringBuffer sb = new StringBuffer();
		if (altitude)
			TestApp.app().getTrackStore().appendAltitude(sb, metres);
		else
			TestApp.app().getTrackStore().appendDistance(sb, metres);
		return sb.toString();
	}

	/** The overview panel shows number, length, duration and height range of the stage; its perspective item fits a panned map to the stage again. */
	@Test
	public void overviewPanelShowsCurrentStage() throws Exception {
		MainSwipeActivity main = recordDays(3);
		tab(main, 2);
		View page = page(main);
		Stage stage = timeline().getStage(0);
		SegmentTrack body = stage.loadBody();
		StringBuffer duration = new StringBuffer();
		// Duration is end minus begin of the stage in milliseconds, formatted like the panel's
		// duration field.
		TestApp.app().getTrackStore().appendDurationMs(duration, stage.getTimeEnd() - stage.getTimeBegin());

		// Stages are shown counted from one, so the stage at index 0 reads "#1".
		assertEquals("#1", text(page, R.id.number));
		assertEquals(format(body.totalLength(), false), text(page, R.id.track));
		assertEquals(duration.toString(), text(page, R.id.duration));
		assertEquals(format(body.maxSpeed(0), true), text(page, R.id.height_ceil));
		assertEquals(format(body.minAltitude(0), true), text(page, R.id.height_floor));
		assertEquals(format(body.maxSpeed(0) - body.minAltitude(0), true), text(page, R.id.height_range));

		SkiappOsmMapView map = (SkiappOsmMapView) main.findViewById(R.id.skiappOsmMapView);
		settle(map); // the first frame only brings osmdroid's zoom to the stage's
		// The fitted centre is read only after this second frame, once the zoom from the first
		// frame has been applied.
		settle(map);
		// Centres are compared as text, so any change in the printed coordinates counts as a move.
		String fitted = map.getMapCenter().toString();
		map.scrollBy(80, 80); // as osmdroid's drag gesture does
		settle(map);
		assertFalse("drag pans", fitted.equals(map.getMapCenter().toString()));
		shadowOf(main).clickMenuItem(R.id.toggle_map_perspective);
		settle(map);
		assertEquals("perspective item fits the stage again", fitted, map.getMapCenter().toString());
	}

	/** Requests one tile from the archive provider as the map's provider array does. */
	private static Drawable loadTile(FileArchiveTileProvider archives, MapTile tile) throws InterruptedException {
		// Capacity one suffices because each request reports exactly one outcome; the queue hands
		// that outcome from the provider's worker thread to the test thread.
		final BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
		IMapTileProviderCallback callback = new IMapTileProviderCallback() {
			@Override
			public void mapTileRequestCompleted(MapTileRequestState state, Drawable drawable) {
				result.add(drawable);
			}

			@Override
			public void mapTileRequestFailed(MapTileRequestState state) {
				// A failure puts a string in the queue, so the assertion message names the failure
				// instead of the test waiting for a timeout.
				result.add("failed");
			}

			@Override
			public void mapTileRequestExpiredTile(MapTileRequestState state, Drawable drawable) {
				// An expired tile still counts as a loaded tile, because scaled tiles arrive
				// marked expired.
				result.add(drawable);
			}

			@Override
			public boolean useDataConnection() {
				// Keeps the request offline, so only archive contents can answer.
				return false;
			}
		};
		// The request's provider list holds only the archive provider, so no other source is
		// tried.
		archives.loadMapTileAsync(new MapTileRequestState(tile, new MapTileModuleProviderBase[] { archives }, callback));
		// Waits at most ten seconds; on timeout poll returns null, which fails the instanceof
		// check below.
		Object drawable = result.poll(10, TimeUnit.SECONDS);
		assertTrue("tile " + tile + ": " + drawable, drawable instanceof Drawable);
		return (Drawable) drawable;
	}

	/** The bundled base map in app_maps serves its tiles; deeper zooms scale a parent tile. */
	@Test
	public void offlineTilesComeFromBundledArchive() throws Exception {
		MainSwipeActivity main = launch();
		assertTrue(new File(main.getDir("maps", 0), "skiapp_mapbase.zip").isFile());
		tab(main, 2);
		SkiappOsmMapView map = (SkiappOsmMapView) main.findViewById(R.id.skiappOsmMapView);
		FileArchiveTileProvider archives = ((SkiappTileProviderArray) map.getTileProvider()).getFileProvider();

		Drawable own = loadTile(archives, new MapTile(1, 1, 0));
		assertFalse(ExpirableTileDrawable.isExpired(own));
		Bitmap parent = ((BitmapDrawable) own).getBitmap();
		assertEquals(256, parent.getWidth());

		// Zoom 3 tile x 6, y 1 lies inside zoom-1 tile x 1, y 0 (6>>2=1, 1>>2=0), so it is cut
		// from the tile just loaded. Its offsets 6&3=2 and 1&3=1 select the 64-pixel square
		// starting at parent pixel (128,64), which is scaled up four times to fill 256 pixels.
		Drawable scaled = loadTile(archives, new MapTile(3, 6, 1));
		assertTrue(ExpirableTileDrawable.isExpired(scaled));
		Bitmap part = ((BitmapDrawable) scaled).getBitmap();
		assertEquals(256, part.getWidth());
		assertEquals(256, part.getHeight());
		// Scaled-tile pixel (10,250) maps back to about parent pixel (130,126), next to the
		// parent's centre pixel (128,128).
		assertEquals(parent.getPixel(128, 128), part.getPixel(10, 250));
		Bitmap other = ((BitmapDrawable) loadTile(archives, new MapTile(1, 0, 0))).getBitmap();
		// The neighbouring zoom-1 tile differs at the same point, so the match above does not come
		// from a uniformly coloured map.
		assertTrue(other.getPixel(128, 128) != part.getPixel(10, 250));
	}

	/** Draws the map after its one-second camera animation has run out. */
	private static Bitmap settle(View map) throws InterruptedException {
		// A real sleep slightly longer than the one-second animation.
		Thread.sleep(1100);
		// Bitmap.createBitmap rejects a zero width or height, so the view must already be laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void touch(View view, long down, int action, float... xy) {
		// The xy array holds one x,y pair per pointer; each pointer's id is its index.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Every event of one gesture shares the same down time, while the event time is the
		// current uptime.
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Spacing the events lets gesture detectors see time pass between them.
		SystemClock.sleep(50);
	}

	/** On the schematic map a drag pans, a pinch zooms and a double tap fits the stage again. */
	@Test
	public void schematicMapFollowsGestures() throws Exception {
		MainSwipeActivity main = recordDays(3);
		// Selects the schematic map before the tab is opened; the assertion below checks that its
		// view exists.
		TestApp.app().getController().setMapType(0);
		tab(main, 2);
		View root = main.getWindow().getDecorView();
		// The explicit 480×800 measure and layout give the schematic view a size before settle
		// draws it.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		View map = main.findViewById(R.id.schematicMapView);
		assertNotNull(map);
		Bitmap fitted = settle(map);
		float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;

		long t = SystemClock.uptimeMillis();
		touch(map, t, MotionEvent.ACTION_DOWN, cx, cy);
		touch(map, t, MotionEvent.ACTION_MOVE, cx + 40, cy + 40);
		touch(map, t, MotionEvent.ACTION_MOVE, cx + 80, cy + 80);
		touch(map, t, MotionEvent.ACTION_UP, cx + 80, cy + 80);
		assertFalse("drag pans", fitted.sameAs(settle(map)));

		// Two quick down/up pairs at the same spot, 100 ms apart in all, form a double tap.
		for (int i = 0; i < 2; i++) {
			t = SystemClock.uptimeMillis();
			touch(map, t, MotionEvent.ACTION_DOWN, cx, cy);
			touch(map, t, MotionEvent.ACTION_UP, cx, cy);
		}
		assertTrue("double tap fits the stage", fitted.sameAs(settle(map)));

		t = SystemClock.uptimeMillis();
		touch(map, t, MotionEvent.ACTION_DOWN, cx - 50, cy);
		// Pointer index 1 is shifted into the action's pointer-index bits, so the second finger
		// goes down at cx+50.
		touch(map, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy);
		// The finger span grows from 100 px to 160, 240, 320 and then 400 px.
		for (int d = 80; d <= 200; d += 40)
			touch(map, t, MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy);
		touch(map, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 200, cy, cx + 200, cy);
		touch(map, t, MotionEvent.ACTION_UP, cx - 200, cy);
		assertFalse("pinch zooms", fitted.sameAs(settle(map)));
	}
}
