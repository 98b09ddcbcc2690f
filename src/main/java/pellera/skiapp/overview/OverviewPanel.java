/*
 * Drives the overview screen for one track segment: bind() takes the inflated layout and host, and
 * later calls fill labels, icons, charts and a map view for a segment and cursor. Two flags,
 * attached and active, decide what shows; showSegment, hideSegment and setActive each change one
 * flag and call refresh, which swaps the map sublayout into the placeholder's slot for the
 * configured map type and reapplies the segment, or puts in the empty sublayout when detached.
 * Text and chart updates go through updateSegment, and the live readout at the overlay position
 * goes through updateOverviewTexts. Settings, formatter and pipeline all come from the host, and
 * each accessor returns null when no host is bound.
 */
package pellera.skiapp.overview;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pellera.skiapp.AppSettings;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.segment.StorageLocations;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.segment3.TrackSegment;
import pellera.skiapp.views.GraphOverlay;
import pellera.skiapp.views.SegmentHeightView;
import pellera.skiapp.views.SegmentVelocityView;
import pellera.skiapp.views.map.MapSurface;
import pellera.skiapp.views.map.osm.MapConfigurator;
import pellera.skiapp.views.map.osm.SkiappOsmMapView;

import org.osmdroid.config.Configuration;

public final class OverviewPanel
{
	private LayoutInflater inflater;

	private View rootView;

	private ViewGroup container;

	/**
	 * Child index in the container where the current map sublayout sits, first taken from the
	 * placeholder view in bind().
	 */
	private int placeholderIndex;

	private MapSurface mapView;

	private SegmentHeightView heightView;

	private SegmentVelocityView velocityView;

	/**
	 * Map type whose sublayout is currently in place; -1 stands for the empty sublayout and for
	 * "nothing built yet".
	 */
	private int currentState = -1;

	private boolean nightMode;

	private TextView speedText;

	private TextView heightText;

	private TextView timeText;

	private TextView trackText;

	private String placeholderText;

	/**
	 * Set by showSegment and cleared by hideSegment; together with active, it gates all segment
	 * content.
	 */
	private boolean attached;

	private boolean active;

	private SkiApplication host;

	private void updateMapView(int state)
	{
		if (this.rootView == null)
		{
			this.currentState = -1;
			return;
		}
		// Rebuilding only on a change keeps repeated refreshes from inflating a new map each time.
		if (this.currentState == state)
		{
			return;
		}
		this.currentState = state;
		// Removes whatever sits at the slot, either the original placeholder or the previous map
		// sublayout, before inflating its replacement.
		final View placeholder = this.container.getChildAt(this.placeholderIndex);
		if (placeholder != null)
		{
			placeholder.setVisibility(View.GONE);
			this.container.removeView(placeholder);
		}
		this.mapView = null;
		MapSurface newMapView = null;
		// Type 0 uses the schematic map; types 1 and 2 use the osmdroid map, and -1 inserts the
		// empty sublayout with no map view.
		if ((this.currentState == 0))
		{
			final View mapviewLayout = this.inflater.inflate(R.layout.schematic_mapview_sublayout, this.container, false);
			this.container.addView(mapviewLayout, this.placeholderIndex);
			newMapView = (MapSurface) this.rootView.findViewById(R.id.schematicMapView);
		}
		else if ((this.currentState == 2) || (this.currentState == 1))
		{
			// The osmdroid configuration provider is set before inflating, so the new map view is
			// created with these storage settings.
			Configuration.setConfigurationProvider(MapConfigurator.create(this.getMapSettings()));
			final View mapviewLayout = this.inflater.inflate(R.layout.osmdroid_mapview_sublayout, this.container, false);
			this.container.addView(mapviewLayout, this.placeholderIndex);
			final SkiappOsmMapView view = (SkiappOsmMapView) this.rootView.findViewById(R.id.skiappOsmMapView);
			newMapView = view;
			view.setup(this.getColors(), this.getMapSettings());
		}
		else if (this.currentState == -1)
		{
			final View mapviewLayout = this.inflater.inflate(R.layout.void_mapview_sublayout, this.container, false);
			this.container.addView(mapviewLayout, this.placeholderIndex);
		}
		this.mapView = newMapView;
	}

	/**
	 * Missing views are skipped; with showText false the shared placeholder text is shown instead
	 * of the value.
	 */
	private void setTextOrDefault(int resId, String text, boolean showText)
	{
		final TextView targetView = (TextView) this.rootView.findViewById(resId);
		if (targetView != null)
		{
			if (showText)
			{
				targetView.setText(text);
			}
			else
			{
				targetView.setText(this.placeholderText);
			}
		}
	}

	private void updateStateIcons(TrackSegment segment)
	{
		final AppSettings settings = this.getColors();
		Drawable drawable = null;
		Drawable drawableLarge = null;
		int themeColor = R.array.unknown;
		// Type codes 0-3 and -1 map to an icon pair and colour array; any other code leaves both
		// icons null with the unknown colour.
		switch (segment.getTypeCode())
		{
			case 2:
				themeColor = R.array.lift;
				drawable = this.host.getResources().getDrawable(R.drawable.lift_2);
				drawableLarge = this.host.getResources().getDrawable(R.drawable.lift_2_large);
				break;
			case 1:
				themeColor = R.array.walk;
				drawable = this.host.getResources().getDrawable(R.drawable.walk);
				drawableLarge = this.host.getResources().getDrawable(R.drawable.walk_large);
				break;
			case 0:
				themeColor = R.array.hold;
				drawable = this.host.getResources().getDrawable(R.drawable.hold);
				drawableLarge = this.host.getResources().getDrawable(R.drawable.hold_large);
				break;
			case 3:
				themeColor = R.array.downhill;
				drawable = this.host.getResources().getDrawable(R.drawable.downhill);
				drawableLarge = this.host.getResources().getDrawable(R.drawable.downhill_large);
				break;
			case -1:
				themeColor = R.array.unknown;
				drawable = this.host.getResources().getDrawable(R.drawable.unknown);
				drawableLarge = this.host.getResources().getDrawable(R.drawable.unknown_large);
				break;
		}
		final View state_layout = this.rootView.findViewById(R.id.segment_sublayout);
		if (state_layout != null)
		{
			// Night mode reads the colour straight from the array, the normal theme goes through
			// the settings' theme colour.
			state_layout.setBackgroundColor(this.nightMode ? settings.getColorFromArray(themeColor) : settings.getThemeColor(themeColor));
		}
		final ImageView state_image = (ImageView) this.rootView.findViewById(R.id.current_state_image);
		if (state_image != null)
		{
			state_image.setImageDrawable(drawable);
		}
		final ImageView state_image_large = (ImageView) this.rootView.findViewById(R.id.current_state_image_large);
		if (state_image_large != null)
		{
			state_image_large.setImageDrawable(drawableLarge);
		}
	}

	private void updateOverviewTexts(TrackSegment segment, GraphOverlay overlay)
	{
		UnitFormatter recorder = null;
		String fSpeed = this.placeholderText;
		String fHeightRange = this.placeholderText;
		String fDuration = this.placeholderText;
		String fDistance = this.placeholderText;
		// Unless the panel is active and attached and a formatter and segment are present, all
		// four readouts keep the placeholder text.
		if (this.active && this.attached)
		{
			recorder = this.getFormatter();
			if (recorder != null && segment != null)
			{
				final float[] pool = segment.getKinematics();
				int pointCount = segment.getPointCount();
				// The overlay's end index is clamped to the point count, turned into a zero-based
				// point and floored at 0; an end index of 12 with 10 points gives point 9.
				int entry = overlay.getEndIndex();
				if (entry > pointCount)
				{
					entry = pointCount;
				}
				if (--entry <= 0)
				{
					entry = 0;
				}
				if (pool != null && pointCount > 0)
				{
					// each point occupies 9 consecutive floats
					entry *= 9;
					final StringBuffer buffer = new StringBuffer();
					recorder.appendSpeed(buffer, pool[entry]);
					fSpeed = buffer.toString();
					buffer.setLength(0);
					recorder.appendAltitude(buffer, pool[entry + 3]);
					fHeightRange = buffer.toString();
					buffer.setLength(0);
					UnitFormatter.appendDuration(buffer, (int) pool[entry + 4]);
					fDuration = buffer.toString();
					buffer.setLength(0);
					recorder.appendDistance(buffer, pool[entry + 2]);
					fDistance = buffer.toString();
					buffer.setLength(0);
				}
			}
		}
		if (this.speedText != null)
		{
			this.speedText.setText(fSpeed);
		}
		if (this.heightText != null)
		{
			this.heightText.setText(fHeightRange);
		}
		if (this.timeText != null)
		{
			this.timeText.setText(fDuration);
		}
		if (this.trackText != null)
		{
			this.trackText.setText(fDistance);
		}
	}

	private void refresh(boolean focusEnabled, SlotCursor doubleView, TrackSegment doubleSeg, GraphOverlay ronInfo)
	{
		// Attached and active rebuilds the map for the configured type and refills the segment;
		// detached shows the empty map; attached but inactive leaves the view as it is.
		if (this.attached && this.active)
		{
			this.updateMapView(this.getColors().getMapType());
			// Passes false, so focusEnabled given to refresh never reaches the map here.
			this.applySegment(false, doubleView, doubleSeg, ronInfo);
		}
		else if (!this.attached)
		{
			this.updateMapView(-1);
		}
	}

	private void updateSegment(boolean focusEnabled, SlotCursor doubleView, TrackSegment doubleSeg, GraphOverlay ronInfo)
	{
		boolean notNullOrZero = false;
		if (this.rootView != null && doubleView != null && doubleSeg != null)
		{
			final UnitFormatter recorder = this.getFormatter();
			// Kinematics are recomputed before anything is read, since the labels and the readout
			// below use the segment's current values.
			doubleSeg.updateKinematics(this.getHelper());
			if (doubleSeg.hasData() && doubleView.size() > 0)
			{
				// Grade is shown for every type except 0, and calories only for type 3; other
				// fields always show their values.
				boolean newVar = true;
				if( doubleSeg.getTypeCode() == 0 )
				{
					newVar = false;
				}
				notNullOrZero = true;
				if( doubleSeg.getTypeCode() != 3 )
				{
					notNullOrZero = false;
				}
				
				this.updateStateIcons(doubleSeg);
				this.setTextOrDefault(R.id.number, "#" + (doubleSeg.getSegmentIndex() + 1), true);
				this.setTextOrDefault(R.id.name, (doubleSeg.getLabel()), true);
				// Debug builds show the segment's serial range in hexadecimal.
				if (this.isSequenceShown())
				{
					this.setTextOrDefault(
							R.id.overview_sequence_range,
							(Integer.toHexString(doubleSeg.getStartSerial()) + " - " + Integer.toHexString(doubleSeg
									.getEndSerial())), true);
				}
				final ImageView gps_accuracy = (ImageView) this.rootView.findViewById(R.id.gps_state_image);
				if (gps_accuracy != null)
				{
					gps_accuracy.setImageDrawable(this.host.getResources().getDrawable(
							SegmentTrack.iconForAccuracy(doubleSeg.getMeanSlope())));
				}
				final StringBuffer valData = new StringBuffer();
				recorder.appendDistance(valData, doubleSeg.getTotalDistance());
				this.setTextOrDefault(R.id.track, (valData.toString()), true);
				valData.setLength(0);
				recorder.appendDurationMs(valData, doubleSeg.getDurationMillis());
				this.setTextOrDefault(R.id.duration, (valData.toString()), true);
				this.setTextOrDefault(R.id.date,
						(recorder.formatDateShort(doubleSeg.getStartTime(), doubleSeg.getTimeZoneOffset())), true);
				this.setTextOrDefault(R.id.time,
						(recorder.formatDate(doubleSeg.getStartTime(), doubleSeg.getTimeZoneOffset())), true);
				StringBuffer speedData = new StringBuffer();
				recorder.appendSpeed(speedData, doubleSeg.getMaxSpeed());
				this.setTextOrDefault(R.id.speed_max, (speedData.toString()), true);
				speedData = new StringBuffer();
				recorder.appendSpeed(speedData, doubleSeg.getAverageSpeed());
				this.setTextOrDefault(R.id.speed_avg, (speedData.toString()), true);
				// The range row shows maximum minus minimum height, for example 1850 and 1200 give
				// 650 in the formatter's unit.
				final float hRange = doubleSeg.getMinHeight();
				final float hCeiling = doubleSeg.getMaxHeight();
				valData.setLength(0);
				recorder.appendAltitude(valData, hCeiling);
				this.setTextOrDefault(R.id.height_ceil, (valData.toString()), true);
				valData.setLength(0);
				recorder.appendAltitude(valData, hRange);
				this.setTextOrDefault(R.id.height_floor, (valData.toString()), true);
				valData.setLength(0);
				recorder.appendAltitude(valData, hCeiling - hRange);
				this.setTextOrDefault(R.id.height_range, (valData.toString()), true);
				speedData = new StringBuffer();
				recorder.appendGradePercent(speedData, doubleSeg.getGradient());
				this.setTextOrDefault(R.id.pitch, (speedData.toString()), newVar);
				speedData = new StringBuffer();
				recorder.appendCalories(speedData, doubleSeg.getVerticalRate());
				this.setTextOrDefault(R.id.calories, (speedData.toString()), notNullOrZero);
				if (this.mapView != null)
				{
					this.mapView.update(doubleView, doubleSeg, ronInfo, this.getHelper(), recorder, this.getColors(),
							focusEnabled);
				}
				if (this.heightView != null)
				{
					this.heightView.setData(doubleSeg, ronInfo, recorder, this.getColors());
				}
				if (this.velocityView != null)
				{
					this.velocityView.setData(doubleSeg, ronInfo, recorder, this.getColors());
				}
				this.updateOverviewTexts(doubleSeg, ronInfo);
			}
			else if (this.mapView != null)
			{
				this.mapView.update(null, null, ronInfo, this.getHelper(), recorder, this.getColors(), false);
			}
		}
	}

	// region ///// host info //////////////////////////////////////////////////////////

	private AppSettings getColors()
	{
		// Controller settings act as the colour and map-type source for the whole panel.
		return this.host != null ? this.host.getController() : null;
	}

	private UnitFormatter getFormatter()
	{
		return this.host != null ? this.host.getTrackStore() : null;
	}

	private TrackBuffer getHelper()
	{
		return this.host != null ? this.host.getPipeline() : null;
	}

	private StorageLocations getMapSettings()
	{
		return this.host != null ? this.host.getLocationSource() : null;
	}

	private boolean isSequenceShown()
	{
		// Without a host the sequence row stays hidden.
		return this.host != null ? this.host.isDebuggable() : false;
	}

	// endregion

	public final void detach()
	{
		// Frees the charts' bitmaps and lets the osmdroid map release its resources; the panel's
		// state and views stay bound.
		if (this.heightView != null)
		{
			this.heightView.recycleBitmap();
		}
		if (this.velocityView != null)
		{
			this.velocityView.recycleBitmap();
		}
		if (this.mapView instanceof SkiappOsmMapView)
		{
			((SkiappOsmMapView) this.mapView).onDetach();
		}
	}

	public final void bind(LayoutInflater inflater, View rootView, SkiApplication info, boolean darkTheme)
	{
		this.inflater = inflater;
		this.nightMode = darkTheme;
		this.rootView = rootView;
		this.host = info;
		// Falls back to "---" when no host, resources or string is available, so placeholderText
		// is never null after binding.
		this.placeholderText = this.host != null && this.host.getResources() != null ? this.host.getResources().getString(
				R.string.overview_empty_value) : null;
		if (this.placeholderText == null)
		{
			this.placeholderText = "---";
		}
		// The layout must contain the placeholder view; its parent and index define where map
		// sublayouts are swapped in.
		this.container = (ViewGroup) rootView.findViewById(R.id.mapViewPlaceholder).getParent();
		this.placeholderIndex = this.container.indexOfChild(rootView.findViewById(R.id.mapViewPlaceholder));
		this.mapView = null;
		this.heightView = (SegmentHeightView) rootView.findViewById(R.id.segmentHeightView1);
		this.velocityView = (SegmentVelocityView) rootView.findViewById(R.id.segmentVelocityView1);
		this.speedText = (TextView) rootView.findViewById(R.id.speed_value);
		this.heightText = (TextView) rootView.findViewById(R.id.height_value);
		this.timeText = (TextView) rootView.findViewById(R.id.time_value);
		this.trackText = (TextView) rootView.findViewById(R.id.track_value);
		// Forces the next updateMapView with a real map type to rebuild, since the new layout
		// still holds the bare placeholder.
		this.currentState = -1;
		// Hides the whole sequence row outside debug builds so it does not show empty.
		if (!this.isSequenceShown())
		{
			final View item = rootView.findViewById(R.id.overviewRow_seq_range);
			if (item != null)
			{
				item.setVisibility(View.GONE);
			}
		}
	}

	public final void updateSegmentView(TrackSegment segment, GraphOverlay overlay)
	{
		// Only redraws the map and charts and refreshes the readout; labels and chart data are not
		// refilled.
		this.invalidateMap();
		if (this.heightView != null)
		{
			this.heightView.invalidate();
		}
		if (this.velocityView != null)
		{
			this.velocityView.invalidate();
		}
		this.updateOverviewTexts(segment, overlay);
	}

	public final void hideSegment(SlotCursor segmentTree, TrackSegment count, GraphOverlay ronInfo)
	{
		// hide contents
		if (this.attached)
		{
			// Clearing attached before refresh makes it swap in the empty map layout.
			this.attached = false;
			this.refresh(false, segmentTree, count, ronInfo);
		}
	}

	public final void setMapInteraction(boolean interactive)
	{
		if (this.mapView != null)
		{
			this.mapView.getRenderer().setInteractive(interactive);
		}
	}

	public final void applySegment(boolean focusEnabled, SlotCursor doubleView, TrackSegment doubleSeg,
			GraphOverlay ronInfo)
	{
		// Content is refilled only when active and attached with both cursor and segment present,
		// but the map and charts are always told the current ready state.
		if (doubleView != null && doubleSeg != null && this.active && this.attached)
		{
			this.updateSegment(focusEnabled, doubleView, doubleSeg, ronInfo);
			// Overwrites the segment's serial range written by updateSegment with the cursor's
			// first and last index.
			if (this.isSequenceShown() && this.rootView != null)
			{
				this.setTextOrDefault(
						R.id.overview_sequence_range,
						(Integer.toHexString(doubleView.getFirstIndex()))
								+ " - " + (Integer.toHexString(doubleView.getLastIndex())), true);
			}
		}
		if (this.mapView != null)
		{
			this.mapView.setReady(this.active && this.attached);
			this.mapView.invalidate();
		}
		if (this.heightView != null)
		{
			this.heightView.setHighlightEnabled(this.active && this.attached);
			this.heightView.invalidate();
		}
		if (this.velocityView != null)
		{
			this.velocityView.setHighlightEnabled(this.active && this.attached);
			this.velocityView.invalidate();
		}
	}

	public final void invalidateMap()
	{
		if (this.mapView != null)
		{
			this.mapView.invalidate();
		}
	}

	public final void showSegment(SlotCursor segmentTree, TrackSegment count, GraphOverlay ronInfo)
	{
		// show contents
		if (!this.attached)
		{
			// Setting attached first makes refresh rebuild the map and refill the segment if the
			// panel is also active.
			this.attached = true;
			this.refresh(false, segmentTree, count, ronInfo);
		}
	}

	public final void setActive(boolean activeOverview, SlotCursor doubleView, TrackSegment doubleSeg, GraphOverlay ronInfo)
	{
		// Calls with an unchanged flag do nothing, so refresh runs only on a real change.
		if (this.active != activeOverview)
		{
			this.active = activeOverview;
			this.refresh(false, doubleView, doubleSeg, ronInfo);
		}
	}

	public final void pauseMap()
	{
		if (this.mapView != null)
		{
			// Forwards to the map view's restartAnimation; with no map view built, it does
			// nothing.
			this.mapView.restartAnimation();
		}
	}

	///// GETTER

	public final MapSurface getMapView()
	{
		// Null until a schematic or osmdroid sublayout has been built, and again after switching
		// to the empty layout.
		return this.mapView;
	}

}
