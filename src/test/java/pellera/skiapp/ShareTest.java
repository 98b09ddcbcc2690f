package pellera.skiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import pellera.skiapp.lite.R;
import pellera.skiapp.services.SkiAppService;
import pellera.skiapp.share.SegmentShare;
import pellera.skiapp.share.StageShare;

/** Share a stage or a segment as an image, or meet the lite share limit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
	private Activity main;
	private SkiApplication app;
	private SkiAppService service;

	@Before
	public void setUp() throws Exception {
		main = RunApp.launch();
		app = TestApp.app();
		service = RunApp.bindService(app);
		// Host stand-in: FileProvider caches its roots in a static map, which Robolectric keeps
		// across tests although each test gets new storage dirs (a phone has one per process).
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		while (shadowOf(main).getNextStartedActivity() != null)
			; // start-up permission requests
	}

	/** Main menu "share" on the newest stage → PNG + chooser with a content Uri. */
	@Test
	public void shareNewestStageSendsPng() throws Exception {
		TestApp.feed(service, TestApp.skiDay(System.currentTimeMillis() - 3_600_000, 3));
		shadowOf(main).clickMenuItem(R.id.share_stage);
		assertPng(awaitShare(), new File(app.getExternalCacheDir(), "skiapp_stage.png"), "Skiing day ");
	}

	/** Share the newest segment → PNG + chooser. */
	@Test
	public void shareSegmentSendsPng() throws Exception {
		TestApp.feed(service, TestApp.skiDay(System.currentTimeMillis() - 3_600_000, 3));
		new SegmentShare(app, 5).share(main);
		assertPng(awaitShare(), new File(app.getExternalCacheDir(), "skiapp_segment.png"), "Skiing segment \"Downhill\"");
	}

	/** Limits: an older stage and an old (hidden) segment get the share-limit dialog. */
	@Test
	public void olderStageAndHiddenSegmentHitShareLimit() throws Exception {
		TestApp.feed(service, TestApp.skiDay(System.currentTimeMillis() - 50 * 3_600_000L, 9));
		TestApp.feed(service, TestApp.skiDay(System.currentTimeMillis() - 3_600_000, 3));
		assertEquals(2, app.getCache().getStageCount());
		new StageShare(app, 0).share(main);
		assertLimit();
		new SegmentShare(app, 0).share(main);
		assertLimit();
	}

	private void assertLimit() {
		AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share limit", String.valueOf(shadowOf(limit).getTitle()));
		assertNull(shadowOf(main).getNextStartedActivity());
		limit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
	}

	/** The PNG is on disk at 1064x712 and is what the shared content Uri opens. */
	private void assertPng(Intent send, File png, String text) throws Exception {
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
		assertEquals("image/png", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("pellera.skiapp.lite.provider", uri.getAuthority());
		Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
		assertEquals(1064, bitmap.getWidth());
		assertEquals(712, bitmap.getHeight());
		try (InputStream in = main.getContentResolver().openInputStream(uri)) {
			assertEquals(png.length(), in.readAllBytes().length);
		}
	}

	/** Polls (the image is drawn on a real background thread) for the share chooser. */
	private Intent awaitShare() throws Exception {
		for (int i = 0; i < 500; i++) {
			TestApp.idle(50);
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction()))
				return next.getParcelableExtra(Intent.EXTRA_INTENT);
			Thread.sleep(20);
		}
		throw new AssertionError("no share chooser");
	}
}
