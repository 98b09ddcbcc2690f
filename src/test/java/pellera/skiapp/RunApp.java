/*
 * Starts the app from its manifest launcher intent and presses OK on each dialog that shows. It
 * does this until the title activity starts another activity, and then builds that activity.
 * Before that activity is built, the service is created and its binder registered, so binds made
 * during its setup receive it. launch, start and show are package-level helpers that other tests
 * reuse. run selects every action-bar tab, prints the visible text and saves a picture of each.
 */
package pellera.skiapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import pellera.skiapp.services.SkiAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way a phone does: the launcher activity from the manifest, its own start-up
 * checks, OK on each dialog that asks, then every tab of the main screen. Prints the text of each
 * screen and saves it as target/screens/*.png. Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	/** Launches the app and returns the first activity that the title screen starts. */
	static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity title = start(intent);
		show(title, "title");
		// Each of up to 200 rounds takes 20 ms of real time and 100 ms of looper time, so about 4
		// s real and 20 s looper time pass before giving up.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			// Only the latest dialog is checked in each round, so stacked dialogs are confirmed
			// one per round.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("dialog: " + shadowOf(dialog).getMessage());
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			Intent next = shadowOf(title).getNextStartedActivity();
			if (next != null) {
				// Registered before the next activity is built, so a bind made during its setup
				// gets this service.
				bindService(app);
				return start(next);
			}
		}
		throw new AssertionError("the title screen started nothing");
	}

	/** The phone creates the app's service on the first bind; Robolectric is handed the binder. */
	static SkiAppService bindService(Application app) {
		// create() runs the service's onCreate; the binder from onBind(null) is what Robolectric
		// returns for binds to this component.
		SkiAppService service = Robolectric.buildService(SkiAppService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkiAppService.class), service.onBind(null));
		return service;
	}

	static Activity start(Intent intent) throws Exception {
		// Needs an explicit intent, because the class is loaded from the intent's component name.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives the activity through create, start, resume and making it visible.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void run() throws Exception {
		Activity main = launch();
		ActionBar bar = ((AppCompatActivity) main).getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			bar.selectTab(bar.getTabAt(i));
			ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
			show(main, "main_" + i + " " + bar.getTabAt(i).getText());
		}
	}

	static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + name);
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// Runs of non-word characters become underscores, for example "main_0 Map" gives
		// main_0_Map.png.
		try (FileOutputStream out = new FileOutputStream(new File(dir, name.replaceAll("\\W+", "_") + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View view) {
		// Views that are not visible are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
