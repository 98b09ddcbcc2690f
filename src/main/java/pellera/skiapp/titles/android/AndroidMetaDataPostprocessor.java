/*
 * Provides titles and descriptions for segments and stages through one shared instance, which
 * initialize creates from the application's context and formatter; getInstance throws until then.
 * A stored name is used when present. Otherwise the title is formed from the start time and
 * offset: a full date for segments, and for stages a short and a full date set between three
 * string resources.
 */
package pellera.skiapp.titles.android;

import android.content.Context;

import pellera.skiapp.SkiApplication;
import pellera.skiapp.Stage;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment.LabelProvider;
import pellera.skiapp.track.segment.Segment;

public final class AndroidMetaDataPostprocessor implements LabelProvider {

    private static AndroidMetaDataPostprocessor instance;

	private final UnitFormatter preferences;
    private final Context context;

    private AndroidMetaDataPostprocessor(Context context, UnitFormatter unitFormatter) {
        this.context = context;
        this.preferences = unitFormatter;
    }

	/**
	 * SlotCursor calls this on each use, so initialize must have run before any slot or label is
	 * built.
	 */
	public static AndroidMetaDataPostprocessor getInstance() {
        if(instance == null) {
            throw new IllegalStateException("AndroidMetaDataPostprocessor is not initialized yet!");
        }

        return instance;
	}

    /**
     * Each call replaces the current instance.
     */
    public static void initialize(SkiApplication skiApplication) {
        instance = new AndroidMetaDataPostprocessor(skiApplication, skiApplication.getTrackStore());
    }

    private String generateTitle(Segment slot) {
		return preferences.formatDate(slot.startTime, slot.timeZoneOffset);
	}

	@Override
	public final String title(Segment slot) {
		String name = slot.getName();
		return name != null ? name : generateTitle(slot);
	}

	@Override
	public final String title(Stage stage) {
		String name = stage.getName2();
		return name != null ? name : defaultStageTitle(stage);
	}

	@Override
	public final String description(Segment slot) {
		return preferences.formatDateShort(slot.startTime, slot.timeZoneOffset);
	}

	@Override
	public final String description(Stage stage) {
		return preferences.formatDateShort(stage.getTimeBegin(), stage.getUtcOffset());
	}

	public final String fallbackTitle(Segment slot) {
		return generateTitle(slot);
	}

	/**
	 * Result is resource 1, the short date, resource 2, the full date, then resource 3, both dates
	 * taken from the stage's begin time and UTC offset.
	 */
	public final String defaultStageTitle(Stage stage) {
		StringBuffer sb = new StringBuffer();
		sb.append(context.getResources().getString(R.string.stage_default_name1));
		preferences.formatDateShort(stage.getTimeBegin(), stage.getUtcOffset());
		sb.append(preferences.formatDateShort(stage.getTimeBegin(),
				stage.getUtcOffset()));
		sb.append(context.getResources().getString(R.string.stage_default_name2));
		sb.append(preferences.formatDate(stage.getTimeBegin(),
				stage.getUtcOffset()));
		sb.append(context.getResources().getString(R.string.stage_default_name3));
		return sb.toString();
	}
}
