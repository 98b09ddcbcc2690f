/*
 * Shows the map and the text fields for the current stage, with a map view that can be swapped in
 * and out of the overview layout. bind records the inflater, root view and application, and
 * remembers where the placeholder sits in its parent; applyMapType later puts a newly inflated
 * sublayout in that same spot. activate, deactivate and setVisible flip two flags, and refreshMap
 * reads them. Only when the panel is both active and visible does it build the map type chosen in
 * settings and push data through update, which fills the texts via bindSlot. Deactivating swaps in
 * the empty sublayout. bind must come first, because without a root view applyMapType only records
 * -1.
 */
package pellera.skiapp.overview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pellera.skiapp.AppSettings;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment.StorageLocations;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.views.GraphOverlay;
import pellera.skiapp.views.map.MapSurface;
import pellera.skiapp.views.map.osm.MapConfigurator;
import pellera.skiapp.views.map.osm.SkiappOsmMapView;

import org.osmdroid.config.Configuration;

public final class MapPanel
{
  /**
   * Current map surface; it is null before any map is built, for type -1, and for any type value
   * the switch does not handle, so every map call below checks for null.
   */
  private MapSurface mapView;
  private View rootView;
  private String emptyText;
  private ViewGroup mapContainer;
  /**
   * Position of the placeholder inside mapContainer; each new sublayout is inserted here so the
   * map keeps its place among its siblings.
   */
  private int mapIndex;
  /**
   * Type of the map now shown, or -1; applyMapType compares against it to skip rebuilding the same
   * type.
   */
  private int mapType;
  private boolean active;
  private boolean visible;
  private LayoutInflater inflater;
  private SkiApplication activity;

  public MapPanel()
  {
    this.mapType = -1;
  }

  // Map types: -1 = no map, 0 = schematic map, 1 and 2 = osmdroid map
  private void applyMapType(int nextMapType)
  {
	MapSurface nextView = null;
    // Without a root view there is nothing to inflate into, so only -1 is recorded; the next call
    // after bind then sees a different type and builds the view.
    if (this.rootView == null)
    {
      this.mapType = -1;
      return;
    }
    // Requesting the type already shown keeps the existing view instead of inflating it again.
    if (this.mapType == nextMapType)
      return;
    this.mapType = nextMapType;
    // On the first build this child is the placeholder itself; later it is the previous sublayout,
    // which is removed so the new one can take the same index.
    View oldView = this.mapContainer.getChildAt(this.mapIndex);
    if (oldView != null)
    {
      // 8 is View.GONE.
      oldView.setVisibility(8);
      this.mapContainer.removeView(oldView);
    }
    this.mapView = null;
    switch (this.mapType)
    {
      case 1:
      case 2:
        // The osmdroid configuration is installed before the sublayout is inflated, so the map
        // view it contains is created with that tile source already in place.
        Configuration.setConfigurationProvider(MapConfigurator.create(getTileSource()));
        View newView = this.inflater.inflate(R.layout.osmdroid_mapview_sublayout, this.mapContainer, false);
        this.mapContainer.addView(newView, this.mapIndex);
        // Looked up from the root view rather than from newView, so this id must be unique under
        // the root.
        SkiappOsmMapView osmView = (SkiappOsmMapView)this.rootView.findViewById(R.id.skiappOsmMapView);
        osmView.setup(getTheme(), getTileSource());
        nextView = osmView;
        break;
      case 0:
        View newView2 = this.inflater.inflate(R.layout.schematic_mapview_sublayout, this.mapContainer, false);
        this.mapContainer.addView(newView2, this.mapIndex);
        nextView = (MapSurface)this.rootView.findViewById(R.id.schematicMapView);
        break;
      // Type -1 still inflates a placeholder layout so the slot is not left empty, while mapView
      // stays null and the map calls become no-ops.
      case -1:
        View newView3 = this.inflater.inflate(R.layout.void_mapview_sublayout, this.mapContainer, false);
        this.mapContainer.addView(newView3, this.mapIndex);
        nextView = null;
    }
    this.mapView = nextView;
  }

  /**
   * Missing TextViews are skipped, so a layout may leave out any of these fields.
   */
  private void setText(View mapViewParent, int resId, String s, boolean dynamic)
  {
    TextView textView = (TextView)mapViewParent.findViewById(resId);
    if (textView != null)
      textView.setText(s);
  }

  private void refreshMap(SlotCursor stage, GraphOverlay profile)
  {
    // Only an active and visible panel builds the map type from settings and refreshes it.
    if ((this.active) && (this.visible))
    {
      applyMapType(getTheme().getMapType());
      update(stage, profile);
    }
    else
    {
      // A panel that is active but hidden keeps its current map; only deactivation tears it down
      // to type -1.
      if (!this.active)
        applyMapType(-1);
    }
  }

  private AppSettings getTheme()
  {
    return this.activity != null ? this.activity.getController() : null;
  }

  private void bindSlot(SlotCursor stage, GraphOverlay profile)
  {
    if (this.rootView == null)
      return;
    UnitFormatter formatter = getFormatter();
    // A stage with an invalid current index or no entries shows emptyText in every field and
    // passes a null stage to the map.
    if ((stage.isCurrentIndexValid()) && (stage.size() > 0))
    {
      // The index is zero-based, so index 0 is shown as "#1".
      setText(this.rootView, R.id.number, "#" + Integer.toString(stage.getCurrentIndex() + 1), true);
      setText(this.rootView, R.id.name, stage.getLabel(), true);
      // One buffer is reused for every field and cleared with setLength(0) before each value.
      StringBuffer sb = new StringBuffer();
      formatter.appendDistance(sb, stage.getTotal());
      setText(this.rootView, R.id.track, sb.toString(), true);
      sb.setLength(0);
      formatter.appendDurationMs(sb, stage.getDuration());
      setText(this.rootView, R.id.duration, sb.toString(), true);
      setText(this.rootView, R.id.date, formatter.formatDateShort(stage.getFirstStart(), stage.getSlotMode()), true);
      sb.setLength(0);
      // The time field joins the first start and the last end with '-', both formatted for the
      // stage's slot mode.
      sb.append(formatter.formatTime(stage.getFirstStart(), stage.getSlotMode()));
      sb.append('-');
      sb.append(formatter.formatTime(stage.getLastEnd(), stage.getSlotMode()));
      setText(this.rootView, R.id.time, sb.toString(), true);
      // The range is ceil minus floor; for example, a floor of 1600 and a ceil of 2400 give 800.
      float floor = stage.getMinLeft();
      float ceil = stage.getMaxRight();
      sb.setLength(0);
      formatter.appendAltitude(sb, ceil);
      setText(this.rootView, R.id.height_ceil, sb.toString(), true);
      sb.setLength(0);
      formatter.appendAltitude(sb, floor);
      setText(this.rootView, R.id.height_floor, sb.toString(), true);
      sb.setLength(0);
      formatter.appendAltitude(sb, ceil - floor);
      setText(this.rootView, R.id.height_range, sb.toString(), true);
      if (this.mapView != null)
        this.mapView.update(stage, null, profile, getSettings(), formatter, getTheme(), false);
    }
    else
    {
      setText(this.rootView, R.id.number, this.emptyText, true);
      setText(this.rootView, R.id.name, this.emptyText, true);
      setText(this.rootView, R.id.track, this.emptyText, true);
      setText(this.rootView, R.id.duration, this.emptyText, true);
      setText(this.rootView, R.id.date, this.emptyText, true);
      setText(this.rootView, R.id.time, this.emptyText, true);
      setText(this.rootView, R.id.height_ceil, this.emptyText, true);
      setText(this.rootView, R.id.height_floor, this.emptyText, true);
      setText(this.rootView, R.id.height_range, this.emptyText, true);
      if (this.mapView != null)
        this.mapView.update(null, null, profile, getSettings(), formatter, getTheme(), false);
    }
  }

  private UnitFormatter getFormatter()
  {
    return this.activity != null ? this.activity.getTrackStore() : null;
  }

  private TrackBuffer getSettings()
  {
    return this.activity != null ? this.activity.getPipeline() : null;
  }

  private StorageLocations getTileSource()
  {
    return this.activity != null ? this.activity.getLocationSource() : null;
  }

  private boolean shouldShowSequenceRange()
  {
    return this.activity != null ? this.activity.isDebugMode() : false;
  }

  public final void detach()
  {
    if ((this.mapView instanceof SkiappOsmMapView))
      ((SkiappOsmMapView)this.mapView).onDetach();
  }

  public final void bind(LayoutInflater inflater, View parent, SkiApplication parentActivity, boolean enabled)
  {
    this.inflater = inflater;
    this.rootView = parent;
    this.activity = parentActivity;
    // The empty-field label comes from resources and falls back to "---" when there is no
    // application or no resources.
    String emptyLabel = (this.activity != null) && (this.activity.getResources() != null) ? this.activity.getResources().getString(R.string.overview_empty_value) : null;
    this.emptyText = (emptyLabel != null ? emptyLabel : "---");
    View placeholder = parent.findViewById(R.id.mapViewPlaceholder);
    this.mapContainer = ((ViewGroup)placeholder.getParent());
    // Index of the placeholder inside its parent; applyMapType later replaces the child at this
    // position.
    this.mapIndex = this.mapContainer.indexOfChild(placeholder);
    this.mapView = null;
    // Resetting to -1 makes the next applyMapType build a fresh view in the newly bound layout,
    // even if the type matches the old one.
    this.mapType = -1;
    if (getTheme() != null)
    {
      // enabled picks the colour through getColorFromArray; otherwise getThemeColor is used for
      // the same array.
      parent.findViewById(R.id.stage_sublayout).setBackgroundColor(enabled ? getTheme().getColorFromArray(R.array.skiday_title2) : getTheme().getThemeColor(R.array.skiday_title2));
      View stagePlaceholder = parent.findViewById(R.id.stage_placeholder);
      if (stagePlaceholder != null)
        stagePlaceholder.setBackgroundColor(enabled ? getTheme().getColorFromArray(R.array.skiday_title2) : getTheme().getThemeColor(R.array.skiday_title2));
    }
    // The sequence-range row is shown only in debug mode; otherwise it is set to View.GONE.
    if (!shouldShowSequenceRange())
    {
      View seqRangeRow = parent.findViewById(R.id.overviewRow_seq_range);
      if (seqRangeRow != null)
        seqRangeRow.setVisibility(8);
    }
  }

  public final void update(SlotCursor stage, GraphOverlay profile)
  {
    // Texts are refreshed only for a non-null stage on a panel that is visible and active.
    if ((stage != null) && (this.visible) && (this.active))
    {
      bindSlot(stage, profile);
      if ((shouldShowSequenceRange()) && (this.rootView != null))
      {
        // The first and last indices are shown in hexadecimal; for example, 26 and 255 give "1a -
        // ff".
        String range = Integer.toHexString(stage.getFirstIndex()) + " - " + Integer.toHexString(stage.getLastIndex());
        setText(this.rootView, R.id.overview_sequence_range, range, true);
      }
    }
    // Readiness is passed to the map even when no stage was given, so hiding or deactivating the
    // panel always reaches the map.
    if (this.mapView != null)
      this.mapView.setReady((this.visible) && (this.active));
  }

  public final void setOverlayEnabled(boolean enable)
  {
    if (this.mapView != null)
      this.mapView.getRenderer().setVisible(enable);
  }

  public final void setVisible(boolean visible, SlotCursor stage, GraphOverlay graph)
  {
    // Acts only on a real change, so repeating the same value does not rebuild or refresh the map.
    if (this.visible != visible)
    {
      this.visible = visible;
      refreshMap(stage, graph);
    }
  }

  public final void invalidateMap()
  {
    if (this.mapView != null)
      this.mapView.invalidate();
  }

  public final void deactivate(SlotCursor stage, GraphOverlay profile)
  {
    // A second deactivate has no effect; the first one drops the map to the empty layout through
    // refreshMap.
    if (this.active)
    {
      this.active = false;
      refreshMap(stage, profile);
    }
  }

  public final void pauseMap()
  {
    if (this.mapView != null)
      this.mapView.restartAnimation();
  }

  public final void activate(SlotCursor stage, GraphOverlay profile)
  {
    // Only the first activate acts; refreshMap then builds the map if the panel is also visible.
    if (!this.active)
    {
      this.active = true;
      refreshMap(stage, profile);
    }
  }

  public final MapSurface getMapView()
  {
    return this.mapView;
  }
}
