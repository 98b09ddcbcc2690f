/*
 * Fills a statistics table for one stage. The static fillStatistics reads ski, lift, walk and hold
 * figures from an OsmMapTiles source, writes counts, lengths, heights, durations, speeds and time
 * shares into fixed views, and then paints the rows in alternating colours. On the instance side,
 * the panel waits for two signals, setStage and setTrack. Only after both have arrived does
 * updateMap fetch the stage's data from the cache and call fillStatistics. The shown code only
 * ever sets these two flags to true, so each signal triggers at most once per instance.
 */
package pellera.skiapp.overview;

import android.view.View;
import android.widget.TextView;

import pellera.skiapp.AppSettings;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.Stage;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.titles.android.AndroidMetaDataPostprocessor;
import pellera.skiapp.views.map.osm.OsmMapTiles;

public final class StatisticsPanel
{
  private View rootView;
  private String emptyText;
  private SkiApplication activity;
  private boolean hasStage;
  private boolean hasTrack;
  private boolean dark;

  /**
   * Most views are used without a null check, so the layout must contain each of these ids; the
   * title is set only in the non-dark mode.
   */
  public static void fillStatistics(SkiApplication activity, View rootView, OsmMapTiles track, boolean dark)
  {
    Stage step = track.getTrackSegment();
    UnitFormatter formatter = activity.getTrackStore();
    AppSettings appSettings = activity.getController();
    // The title shows the stage description below the heading, or '-' when the track has no
    // segment.
    if (!dark)
      ((TextView)rootView.findViewById(R.id.statistics_title)).setText(new StringBuffer().append(activity.getResources().getString(R.string.statistics_title)).append("\n").append(step != null ? (Object) AndroidMetaDataPostprocessor.getInstance().description(step) : (Object) Character.valueOf('-')).toString());
    TextView tv_duration_lifthold = (TextView)rootView.findViewById(R.id.duration_lifthold);
    // When isAppActive() returns true, the lift-wait line shows the pro-only text instead of
    // figures.
    if (appSettings.isAppActive())
    {
      tv_duration_lifthold.setText(R.string.statistics_pro_only);
    }
    else
    {
      StringBuffer sb = new StringBuffer();
      sb.append(activity.getResources().getString(R.string.statistics_wait_for_lift_timeshare));
      sb.append(" ");
      // The percentage is appended as the raw number the track returns, followed by "%".
      sb.append(track.getLiftTimeSharePercent());
      sb.append("%, ");
      sb.append(activity.getResources().getString(R.string.statistics_wait_for_lift_duration));
      sb.append(" ");
      formatter.appendDurationMs(sb, track.getWaitForLiftDuration());
      tv_duration_lifthold.setText(sb.toString());
    }
    TextView calories_total = (TextView)rootView.findViewById(R.id.calories_total);
    StringBuffer sb = new StringBuffer();
    // The total calories follow the same rule and show the pro-only text when isAppActive() is
    // true.
    if (appSettings.isAppActive())
      sb.append(activity.getString(R.string.statistics_pro_only));
    else
      formatter.appendCalories(sb, track.getTotalCalories());
    calories_total.setText(sb.toString());
    TextView tv_height_range = (TextView)rootView.findViewById(R.id.height_range_total);
    // The line reads min-max, the difference in parentheses, then the altitude unit; for example,
    // 1200 and 2100 give a difference of 900.
    float minH = track.getMinHeight();
    float maxH = track.getMaxHeight();
    sb = new StringBuffer();
    formatter.appendFeet(sb, minH);
    sb.append("-");
    formatter.appendFeet(sb, maxH);
    sb.append(" (");
    formatter.appendFeet(sb, maxH - minH);
    sb.append(")");
    sb.append(" ");
    sb.append(formatter.getAltitudeUnit());
    tv_height_range.setText(sb.toString());
    TextView tv_duration_ski_lift = (TextView)rootView.findViewById(R.id.duration_text);
    sb = new StringBuffer();
    // In the non-dark mode the total duration goes in parentheses in front of the label.
    if (!dark)
    {
      sb.append("(");
      formatter.appendDurationMs(sb, track.getTotalDuration());
      sb.append(") ");
    }
    sb.append(activity.getString(R.string.statistics_duration));
    tv_duration_ski_lift.setText(sb.toString());
    TextView tv_ski_count = (TextView)rootView.findViewById(R.id.count_ski);
    sb = new StringBuffer();
    // The non-dark mode adds the total count in parentheses after this count; the lift count below
    // follows the same rule.
    sb.append(track.getSkiCount());
    if (!dark)
    {
      sb.append(" (");
      sb.append(track.getSkiCountAll());
      sb.append(")");
    }
    tv_ski_count.setText(sb.toString());
    TextView tv_length_ski = (TextView)rootView.findViewById(R.id.length_ski);
    sb = new StringBuffer();
    formatter.appendDistance(sb, track.getSkiLength());
    tv_length_ski.setText(sb.toString());
    TextView tv_height_ski = (TextView)rootView.findViewById(R.id.height_ski);
    sb = new StringBuffer();
    formatter.appendAltitude(sb, track.getSkiHeight());
    tv_height_ski.setText(sb.toString());
    TextView tv_duration_ski = (TextView)rootView.findViewById(R.id.duration_ski);
    sb = new StringBuffer();
    formatter.appendDurationMs(sb, track.getSkiDuration());
    tv_duration_ski.setText(sb.toString());
    TextView tv_avgvel_ski = (TextView)rootView.findViewById(R.id.avgvel_ski);
    sb = new StringBuffer();
    formatter.appendSpeed(sb, track.getSkiAverageSpeed());
    tv_avgvel_ski.setText(sb.toString());
    TextView tv_maxvel_ski = (TextView)rootView.findViewById(R.id.maxvel_ski);
    sb = new StringBuffer();
    formatter.appendSpeed(sb, track.getSkiMaxSpeed());
    tv_maxvel_ski.setText(sb.toString());
    ((TextView)rootView.findViewById(R.id.timeshare_ski)).setText(Integer.toString(track.getSkiTimeShare()) + "%");
    TextView tv_lift_count = (TextView)rootView.findViewById(R.id.count_lift);
    sb = new StringBuffer();
    sb.append(track.getLiftCount());
    if (!dark)
    {
      sb.append(" (");
      sb.append(track.getLiftCountAll());
      sb.append(")");
    }
    tv_lift_count.setText(sb.toString());
    TextView tv_length_lift = (TextView)rootView.findViewById(R.id.length_lift);
    sb = new StringBuffer();
    formatter.appendDistance(sb, track.getLiftLength());
    tv_length_lift.setText(sb.toString());
    TextView tv_height_lift = (TextView)rootView.findViewById(R.id.height_lift);
    sb = new StringBuffer();
    formatter.appendAltitude(sb, track.getLiftHeight());
    tv_height_lift.setText(sb.toString());
    TextView tv_duration_lift = (TextView)rootView.findViewById(R.id.duration_lift);
    sb = new StringBuffer();
    formatter.appendDurationMs(sb, track.getLiftDuration());
    tv_duration_lift.setText(sb.toString());
    TextView tv_avgvel_lift = (TextView)rootView.findViewById(R.id.avgvel_lift);
    sb = new StringBuffer();
    formatter.appendSpeed(sb, track.getLiftAverageSpeed());
    tv_avgvel_lift.setText(sb.toString());
    ((TextView)rootView.findViewById(R.id.timeshare_lift)).setText(Integer.toString(track.getLiftTimeShare()) + "%");
    ((TextView)rootView.findViewById(R.id.count_walk)).setText(Integer.toString(track.getWalkCount()));
    TextView tv_length_walk = (TextView)rootView.findViewById(R.id.length_walk);
    sb = new StringBuffer();
    formatter.appendDistance(sb, track.getWalkLength());
    tv_length_walk.setText(sb.toString());
    TextView tv_duration_walk = (TextView)rootView.findViewById(R.id.duration_walk);
    sb = new StringBuffer();
    formatter.appendDurationMs(sb, track.getWalkDuration());
    tv_duration_walk.setText(sb.toString());
    TextView tv_avgvel_walk = (TextView)rootView.findViewById(R.id.avgvel_walk);
    sb = new StringBuffer();
    formatter.appendSpeed(sb, track.getWalkAverageSpeed());
    tv_avgvel_walk.setText(sb.toString());
    ((TextView)rootView.findViewById(R.id.timeshare_walk)).setText(Integer.toString(track.getWalkTimeShare()) + "%");
    ((TextView)rootView.findViewById(R.id.count_hold)).setText(Integer.toString(track.getHoldCount()));
    TextView duration_hold = (TextView)rootView.findViewById(R.id.duration_hold);
    sb = new StringBuffer();
    formatter.appendDurationMs(sb, track.getHoldDuration());
    duration_hold.setText(sb.toString());
    ((TextView)rootView.findViewById(R.id.timeshare_hold)).setText(Integer.toString(track.getHoldTimeShare()) + "%");
    // Dark mode takes the colours from getColorFromArray and the other mode from getThemeColor.
    int row0Color = dark ? appSettings.getColorFromArray(R.array.statistics_row0) : appSettings.getThemeColor(R.array.statistics_row0);
    int row1Color = dark ? appSettings.getColorFromArray(R.array.statistics_row1) : appSettings.getThemeColor(R.array.statistics_row1);
    // The table background and the odd rows use row0, and the even rows use row1, so the rows
    // alternate from tableRow1 to tableRow11.
    rootView.findViewById(R.id.statisticsTableLayout).setBackgroundColor(row0Color);
    rootView.findViewById(R.id.tableRow1).setBackgroundColor(row0Color);
    rootView.findViewById(R.id.tableRow2).setBackgroundColor(row1Color);
    rootView.findViewById(R.id.tableRow3).setBackgroundColor(row0Color);
    rootView.findViewById(R.id.tableRow4).setBackgroundColor(row1Color);
    rootView.findViewById(R.id.tableRow5).setBackgroundColor(row0Color);
    rootView.findViewById(R.id.tableRow6).setBackgroundColor(row1Color);
    rootView.findViewById(R.id.tableRow7).setBackgroundColor(row0Color);
    rootView.findViewById(R.id.tableRow8).setBackgroundColor(row1Color);
    rootView.findViewById(R.id.tableRow9).setBackgroundColor(row0Color);
    rootView.findViewById(R.id.tableRow10).setBackgroundColor(row1Color);
    rootView.findViewById(R.id.tableRow11).setBackgroundColor(row0Color);
  }

  private void updateMap(SlotCursor stage)
  {
    // Does nothing until both setStage and setTrack have been called.
    if ((!this.hasStage) || (!this.hasTrack)) return;
    if ((stage != null) && (this.hasTrack) && (this.hasStage))
    {
      // Stage data is looked up in the cache by the stage's first index.
      SegmentTrack segment = this.activity.getCache().getStageDataAt(stage.getFirstIndex());
      // When the cache has no data for that index, the table is filled from an empty OsmMapTiles
      // instead.
      OsmMapTiles slot = segment != null ? segment.getOverlay() : new OsmMapTiles(null);
      // bind sets dark to true, so after binding this fill always takes the dark branch.
      fillStatistics(this.activity, this.rootView, slot, this.dark);
    }
  }

  public final void bind(View parent, SkiApplication parentActivity, boolean title)
  {
    this.rootView = parent;
    this.activity = parentActivity;
    // dark starts as true here and is not changed by the code shown, so fillStatistics is called
    // in dark mode.
    this.dark = true;
    String emptyLabel = (this.activity != null) && (this.activity.getResources() != null) ? this.activity.getResources().getString(R.string.overview_empty_value) : null;
    this.emptyText = (emptyLabel != null ? emptyLabel : "---");
  }

  public final void setStage(SlotCursor stage)
  {
    // Only the first call acts; later stages passed here are ignored because hasStage stays true.
    if (!this.hasStage)
    {
      this.hasStage = true;
      updateMap(stage);
    }
  }

  public final void setTrack(boolean hasData, SlotCursor stage)
  {
    // Only the first call acts, and the table is filled only if setStage has already been called.
    if (!this.hasTrack)
    {
      this.hasTrack = true;
      updateMap(stage);
    }
  }
}
