package pellera.skiapp;

import android.os.Looper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pellera.skiapp.services.SkiAppService;

import static org.robolectric.Shadows.shadowOf;

/** Shared test input: a recorded ski day, and the app's own service to feed it through. */
final class TestApp {
	static final long START = 1_700_000_000_000L;

	private TestApp() {
	}

	static SkiApplication app() {
		return (SkiApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * A day of {@code runs} lift rides, each followed by a downhill run, one fix a second: the lift
	 * climbs 300 m at 4 m/s, the run drops them again at 12 m/s.
	 */
	static SkiPoint[] skiDay(long start, int runs) {
		List<SkiPoint> fixes = new ArrayList<>();
		double lat = 47.0, alt = 1500;
		long t = start;
		for (int r = 0; r < runs; r++) {
			for (int i = 0; i < 200; i++, t += 1000) {
				lat += 3.4 / 111_000;
				alt += 1.5;
				fixes.add(new SkiPoint(lat, 11.0, alt, t, 5f, 4f, 8));
			}
			for (int i = 0; i < 100; i++, t += 1000) {
				lat -= 11.0 / 111_000;
				alt -= 3.0;
				fixes.add(new SkiPoint(lat, 11.0 + 0.0001 * (i % 10), alt, t, 5f, 12f, 8));
			}
		}
		return fixes.toArray(new SkiPoint[0]);
	}

	/** Writes fixes in the recorder's history file format. */
	static File writeTrack(File file, SkiPoint[] fixes) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(fixes.length);
			for (SkiPoint p : fixes)
				p.write(out);
		}
		return file;
	}

	/** Hands each fix to the service as its GPS feeder does, then ends the run. */
	static void feed(SkiAppService service, SkiPoint[] fixes) {
		for (SkiPoint p : fixes)
			service.onResult(p);
		service.onResult(null);
		idle(3000);
	}

	static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
