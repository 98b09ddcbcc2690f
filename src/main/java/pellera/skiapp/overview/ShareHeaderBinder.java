/*
 * Builds share texts and fills in a share header view. The static helpers build the app title and
 * the segment or stage description from resources and the formatter, and the instance methods
 * write those strings, a logo chosen by version type, and a background colour into views under the
 * bound root. bind must run before showSegment or showStage, since both use the stored activity
 * and root view. A segment's header colour depends on its type code, while a stage always uses one
 * fixed colour.
 */
package pellera.skiapp.overview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pellera.skiapp.AppSettings;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.lite.R;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.segment3.TrackSegment;

public final class ShareHeaderBinder
{
  private View rootView;
  private android.view.LayoutInflater inflater;
  private SkiApplication activity;

  public static String appTitle(SkiApplication parentActivity)
  {
    StringBuffer sb = new StringBuffer();
    // The version_type integer selects the app name; a value outside 0 to 2 adds no name, and the
    // result then begins with the space.
    switch (parentActivity.getResources().getInteger(R.integer.version_type))
    {
      case 0:
        sb.append(parentActivity.getString(R.string.app_name_free));
        break;
      case 1:
        sb.append(parentActivity.getString(R.string.app_name_pro));
        break;
      case 2:
        sb.append(parentActivity.getString(R.string.app_name_dev));
        break;
    }
    // The result reads as the name, a space, the version name, " - ", and the store text.
    sb.append(" ");
    sb.append(parentActivity.getString(R.string.version_name));
    sb.append(" - ");
    sb.append(parentActivity.getString(R.string.app_available_playstore));
    return sb.toString();
  }
  
  public static String segmentShareText(SkiApplication parentActivity, TrackSegment currentSegment)
  {
    // Builds the share label, the segment type name in quotes, then "@", the date, ", " and the
    // start time, all formatted with the segment's time zone offset.
    StringBuffer sb = new StringBuffer();
    sb.append(parentActivity.getString(R.string.share_skiing_segment));
    sb.append(" \"");
    sb.append(Segment.typeName(parentActivity.getResources(), currentSegment.getTypeCode()));
    sb.append("\" @ ");
    sb.append(parentActivity.getTrackStore().formatDateShort(currentSegment.getStartTime(), currentSegment.getTimeZoneOffset()));
    sb.append(", ");
    sb.append(parentActivity.getTrackStore().formatTime(currentSegment.getStartTime(), currentSegment.getTimeZoneOffset()));
    return sb.toString();
  }
  
  public static String stageShareText(SkiApplication parentActivity, SlotCursor stage)
  {
    // Like the segment text, but it quotes the stage label and ends with a start-end time range
    // formatted for the slot mode.
    StringBuffer sb = new StringBuffer();
    sb.append(parentActivity.getString(R.string.share_skiing_stage));
    sb.append(" \"");
    sb.append(stage.getLabel());
    sb.append("\" ");
    sb.append("@ ");
    sb.append(parentActivity.getTrackStore().formatDateShort(stage.getFirstStart(), stage.getSlotMode()));
    sb.append(", ");
    sb.append(parentActivity.getTrackStore().formatTime(stage.getFirstStart(), stage.getSlotMode()));
    sb.append("-");
    sb.append(parentActivity.getTrackStore().formatTime(stage.getLastEnd(), stage.getSlotMode()));
    return sb.toString();
  }

  private void setHeaderText(int resId, String s)
  {
    TextView tv = (TextView)this.rootView.findViewById(resId);
    if (tv != null)
      tv.setText(s);
  }

  private void applyLogo()
  {
    // The generic logo stays in place when version_type matches none of the cases.
    int appLogoResId = R.drawable.logo;
    switch (this.activity.getResources().getInteger(R.integer.version_type))
    {
      case 0:
        appLogoResId = R.drawable.logo_lite;
        break;
      case 1:
        appLogoResId = R.drawable.logo_pro;
        break;
      case 2:
        appLogoResId = R.drawable.logo_dev;
    }
    setHeaderText(R.id.share_header_subtitle, appTitle(this.activity));
    ImageView logoView = (ImageView)this.rootView.findViewById(R.id.share_logo);
    if (logoView != null)
      logoView.setImageDrawable(this.activity.getResources().getDrawable(appLogoResId));
  }

  public final void bind(android.view.LayoutInflater inflater, View view, SkiApplication parentActivity)
  {
    this.inflater = inflater;
    this.rootView = view;
    this.activity = parentActivity;
  }

  public final void showSegment(TrackSegment currentSegment)
  {
    // A null segment leaves the title text as it is, but the logo and the background below are
    // still set.
    if (currentSegment != null)
      setHeaderText(R.id.share_header_title, segmentShareText(this.activity, currentSegment));
    applyLogo();
    // 0 is fully transparent as an ARGB colour; it stays in place when there is no theme, no
    // segment, or a type code outside -1 to 3.
    int bgColor = 0;
    AppSettings theme = this.activity.getController();
    if ((theme != null) && (currentSegment != null))
      switch (currentSegment.getTypeCode())
      {
        case -1:
          bgColor = theme.getColorFromArray(R.array.unknown);
          break;
        case 0:
          bgColor = theme.getColorFromArray(R.array.hold);
          break;
        case 1:
          bgColor = theme.getColorFromArray(R.array.walk);
          break;
        case 2:
          bgColor = theme.getColorFromArray(R.array.lift);
          break;
        case 3:
          bgColor = theme.getColorFromArray(R.array.downhill);
      }
    View headerView = this.rootView.findViewById(R.id.share_header);
    if (headerView != null)
      headerView.setBackgroundColor(bgColor);
  }

  public final void showStage(SlotCursor stage)
  {
    // stage must not be null, since stageShareText reads its label and times.
    setHeaderText(R.id.share_header_title, stageShareText(this.activity, stage));
    applyLogo();
    int bgColor = 0;
    AppSettings theme = this.activity.getController();
    // A stage header always uses the skiday_title2 colour, or transparent when there is no theme.
    if (theme != null)
      bgColor = theme.getColorFromArray(R.array.skiday_title2);
    View headerView = this.rootView.findViewById(R.id.share_header);
    if (headerView != null)
      headerView.setBackgroundColor(bgColor);
  }
}
