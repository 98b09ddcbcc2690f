/*
 * Shows one segment of the parent SegmentSwipeActivity through an OverviewPanel, with a seek bar
 * choosing how far into the segment is drawn and a color-by mode chosen from the options menu. The
 * fragment passes itself to the panel as GraphOverlay, so the panel reads the end sample from
 * getEndIndex and the mode from getValueIndex, and colors values through decorate. applyColorMode
 * precomputes a linear map, baseOffset + value * slope, meant to land roughly in 0..4. decorate
 * scales that result by 0.25 for the heat color. Panel show and hide follow onResume, onPause and
 * the user-visible hint.
 */
package pellera.skiapp.activities;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import pellera.skiapp.TrackBuffer;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.lite.R;
import pellera.skiapp.motion.SpeedCurve;
import pellera.skiapp.overview.OverviewPanel;
import pellera.skiapp.segment3.TrackSegment;
import pellera.skiapp.views.GraphOverlay;

/**
 * Segment details fragment used within a SegmentSwipeActivity.
 */
public final class SegmentDetailsFragment extends Fragment
	implements SeekBar.OnSeekBarChangeListener, GraphOverlay
{
	/**
	 * Pitch scaling limits: sine of 0.1745 radians (ten degrees) and 0.01745 radians (one degree),
	 * used to clamp the largest grade magnitude.
	 */
	private static float sinTenDegrees = (float)Math.sin(0.17453278601169586);
	private static float sinOneDegree = (float)Math.sin(0.017453279346227646);
	
	private View currentStatePane;
	private SeekBar seekBar;
	/**
	 * Usable seek span after padding is removed; set in onCreateView, where seekPadding is one
	 * twentieth of the bar's max.
	 */
	private int seekRange;
	private int seekPadding;
	/**
	 * Set while code moves the seek bar so onProgressChanged does not recompute sampleIndex from
	 * the rounded progress.
	 */
	private boolean updatingProgress;
	private final OverviewPanel swipeController = new OverviewPanel();
	private final SegmentSwipeActivity activity;
	private int sampleIndex;
	/**
	 * Color-by mode as set from the menu: 0 velocity, 1 pitch, 3 altitude, 5 accuracy, 7 motion
	 * mode.
	 */
	private int mode = 0;
	private float baseOffset = 2.0f;
	private float slope = 0.0f;
	private MenuItem menuVelocity;
	private MenuItem menuAltitude;
	private MenuItem menuPitch;
	private MenuItem menuAccuracy;
	private MenuItem menuMode;
	private MenuItem menuPerspective;

	/**
	 * Creates the fragment for the given activity.
	 *
	 * @param activity The parent activity.
	 */
	public SegmentDetailsFragment(SegmentSwipeActivity activity)
	{
		this.activity = activity;
	}

    /**
     * Inverse of the mapping in onProgressChanged. With span 90, padding 5 and 180 points, sample
     * 90 gives 90 * 90 / 180 + 5 = 50. Samples above the count are capped and negative ones become
     * 0, and with no segment or no points the result is 100.
     */
    private int toSeekProgress(int sampleNumber)
    {
    	TrackSegment segment = activity != null ? activity.getCurrentSegment() : null;
    	int sampleCount = segment != null ? segment.getPointCount() : 0;
    	sampleNumber = sampleNumber > sampleCount ? sampleCount : sampleNumber;

    	return sampleCount > 0
			? ((sampleNumber < 0 ? 0 : sampleNumber) * seekRange / sampleCount) + seekPadding
			: 100;
    }
    
    /**
     * Resets to offset 2 and slope 0, which draws every value at the middle heat input 0.5. It
     * then picks slope and offset for the mode when a segment exists. Velocity: the limit is at
     * least 5.555556, so a maximum speed of 10 gives slope 0.4 and speed 10 maps to 4.
     */
    private void applyColorMode(int mode)
    {
    	this.mode = mode;
    	this.baseOffset = 2.0f;
    	this.slope = 0.0f;

    	TrackSegment segment = activity != null ? activity.getCurrentSegment() : null;
    	SpeedCurve model = activity != null ? activity.getSessionStore() : null;

		if (segment != null) {
			if ((this.mode) == 0) {
				float limit = segment.getMaxSpeed() < 5.555556f ? 5.555556f : segment.getMaxSpeed();
				this.slope = 4.0f / limit;
	    		this.baseOffset = 0.0f;
	    	} else if ((this.mode) == 1) {
				// Pitch uses the larger absolute grade, clamped between the two sine limits, so a
				// grade of plus or minus that limit maps to 4 or 0 and a flat grade maps to 2.
				float limit = Math.abs(segment.getMinGrade());
				float other = Math.abs(segment.getMaxGrade());
				limit = limit > other ? limit : other;
				limit = limit > sinOneDegree ? limit : sinOneDegree;
				limit = limit < sinTenDegrees ? limit : sinTenDegrees;
				this.slope = 2.0f / limit;
	    		this.baseOffset = 2.0f;
			} else if ((this.mode) == 3) {
				float max = segment.getMaxHeight();
				float min = segment.getMinHeight();
				// Altitude spans at least 50 and is centred: heights 1000..1100 give slope 0.04
				// and offset 2 - 1050 * 0.04 = -40, so 1100 maps to 4 and 1000 to 0.
				float limit = (max - min) < 50.0f ? 50.0f : max - min;
				this.slope = 4.0f / limit;
	    		this.baseOffset = 2.0f - (max + min) * 0.5f * this.slope;
			} else if ((this.mode) == 5) {
				// Accuracy is scaled by the model's maxDistance, or by 40 when no model is
				// available.
				this.slope = 4.0f / (model != null ? model.maxDistance : 40);
	    		this.baseOffset = 0.0f;
			} else if ((this.mode) == 7) {
				this.slope = 4.0f / 3.0f;
	    		this.baseOffset = 0.0f;
			}
		}
    }
    
    /**
     * Disables the menu item of the active mode so it cannot be chosen again. Null checks cover
     * calls made before the options menu exists, and the perspective item is never disabled.
     */
    private void updateMenuItems()
    {
    	if (menuVelocity != null) {
    		menuVelocity.setEnabled((this.mode) != 0);
    	}
    	
    	if (menuAltitude != null) {
    		menuAltitude.setEnabled((this.mode) != 3);
    	}
    	
    	if (menuPitch != null) {
    		menuPitch.setEnabled((this.mode) != 1);
    	}
    	
    	if (menuAccuracy != null) {
    		menuAccuracy.setEnabled((this.mode) != 5);
    	}
    	
    	if (menuMode != null) {
    		menuMode.setEnabled((this.mode) != 7);
    	}
    }

	private void syncSeekBarProgress()
	{
		if (seekBar != null) {
			TrackSegment segment = activity.getCurrentSegment();
			updatingProgress = true;

			// A bar at 95 or above is pinned to the segment's current point count, so a growing
			// segment keeps showing its end. Otherwise the same sampleIndex is kept and its
			// position is recomputed for the new count.
			if (seekBar.getProgress() >= 95) {
				sampleIndex = segment != null ? segment.getPointCount() : 0;
				seekBar.setProgress(toSeekProgress(sampleIndex));
			} else {
				seekBar.setProgress(toSeekProgress(sampleIndex));
			}

			updatingProgress = false;
		}
	}

    private void refreshSwipeController()
    {
		swipeController.updateSegmentView(activity.getCurrentSegment(), this);
    }
	
	/**
	 * Move seek bar to the end and render current state.
	 */
	public void moveSeekBarToEnd()
	{
		seekBar.setProgress(seekBar.getMax());
	}
	
	/**
	 * Decorate the map paint depending to certain value.
	 * 
	 * @param paint The paint to be decorated.
	 * @param value The value for decorating.
	 * @param i Index handed on to the color scale.
	 */
	@Override
	public void decorate(Paint paint, float value, int i)
	{
		// Motion mode rounds the value to the nearest integer: 0, 1 and 2 pick the hold, walk and
		// lift colors. 3 sets the downhill color directly and returns, and any other value returns
		// leaving the paint as it was.
		if ((this.mode) == 7) {
			int sample = (int)(value + 0.5f);
			int clr;
			
			switch (sample) {
			case 0:
				clr = activity.getResources().getColor(R.color.hold);
				break;
			case 1:
				clr = activity.getResources().getColor(R.color.walk);
				break;
			case 2:
				clr = activity.getResources().getColor(R.color.lift);
				break;
			case 3:
				paint.setColor(activity.getResources().getColor(R.color.downhill));
			default:
				// other values leave the paint unchanged
				return;
			}
			
			paint.setColor(clr);
		} else {
			// Other modes feed the precomputed linear map, scaled by 0.25, into the heat color
			// together with the index i.
			int clr = TrackBuffer.heatColor((baseOffset + value * slope) * 0.25f, i);
			paint.setColor(clr);
		}
	}
	
	/**
	 * Update the view to be visible or invisible.
	 * 
	 * @param visible If <code>true</code>, shows the view.
	 */
	public void setActive(boolean visible)
	{
		swipeController.setActive(visible, activity.getSegments(),
			activity.getCurrentSegment(), this);
	}
	
	/**
	 * Clear any resources from current view.
	 */
	public void releaseController()
	{
		swipeController.invalidateMap();
	}
	
	/**
	 * Update the view to be visible or invisible.
	 * 
	 * @param visible If <code>true</code>, shows the view.
	 */
	public void applyVisibility(boolean visible)
	{
		// Order matters: the panel is given the possibly new segment first, then the seek position
		// is resynced to its point count. Only after that is the color scaling recomputed from
		// that segment's ranges, and finally the menu state.
		swipeController.applySegment(visible, activity.getSegments(),
			activity.getCurrentSegment(), this);
		syncSeekBarProgress();
		applyColorMode(mode);
		updateMenuItems();
	}
	
	/**
	 * Return last end index from SeekBar.
	 * 
	 * @return The end sample number as array index.
	 */
	@Override
	public int getEndIndex()
	{
		return sampleIndex;
	}
	
	/**
	 * Return current color-by index.
	 * 
	 * @return Publicly exposed color mode constant.
	 */
	@Override
	public int getValueIndex()
	{
		return mode;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// getActivity and the rest of this class must refer to the same activity, because all
		// segment data comes from the constructor argument.
		if (getActivity() != activity) {
			throw new IllegalStateException(
				"this fragment class must be used within same SegmentSwipeActivity as passed to the constructor.");
		}
		
		// Enables onCreateOptionsMenu and onPrepareOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// onPrepareOptionsMenu uses these items without null checks, so the menu must contain all
		// six ids.
		menuVelocity = menu.findItem(R.id.color_by_velocity);
		menuAltitude = menu.findItem(R.id.color_by_altitude);
		menuPitch = menu.findItem(R.id.color_by_pitch);
		menuAccuracy = menu.findItem(R.id.color_by_accuracy);
		menuMode = menu.findItem(R.id.color_by_mode);
		menuPerspective = menu.findItem(R.id.toggle_map_perspective);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.segment_details_fragment,
			container, false);

		swipeController.bind(inflater, view, activity.getApp(), false);
		seekBar = (SeekBar)view.findViewById(R.id.segment_details_seekBar);
		seekBar.setOnSeekBarChangeListener(this);
		// Example: a max of 100 gives padding 5 and a usable span of 90, leaving dead zones at
		// 0..5 and 95..100 that clamp to the first and last sample.
		seekRange = seekBar.getMax();
		seekPadding = seekRange / 20;
		seekRange -= 2 * seekPadding;
		currentStatePane = (View)view.findViewById(R.id.current_state_pane);
		// The pane's touch listener stops ancestors from intercepting its gestures.
		currentStatePane.setOnTouchListener(new SegmentDetailsTouchListener(this));

		// The default mode is velocity. The final setProgress runs outside the updatingProgress
		// guard, so it sets sampleIndex to the point count and refreshes the panel.
		applyColorMode(0);
		syncSeekBarProgress();
		seekBar.setProgress(seekBar.getMax());
		
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The color items change the mode and fall through to the menu and panel refresh. The
		// perspective item returns early without refreshing, and the overflow item reports itself
		// unhandled.
		boolean handled = true;
		int id = item.getItemId();
		
		if (id == R.id.color_by_velocity) {
			applyColorMode(0);
		} else if (id == R.id.color_by_altitude) {
			applyColorMode(3);
		} else if (id == R.id.color_by_pitch) {
			applyColorMode(1);
		} else if (id == R.id.color_by_accuracy) {
			applyColorMode(5);
		} else if (id == R.id.color_by_mode) {
			applyColorMode(7);
		} else if (id == R.id.toggle_map_perspective) {
			swipeController.pauseMap();
			return true;
		} else {
			handled = id == R.id.overflow_menu ? false : super.onOptionsItemSelected(item);
		}
		
		updateMenuItems();
		refreshSwipeController();
		
		return handled;
	}

	@Override
	public void onPause()
	{
		swipeController.hideSegment(activity.getSegments(), activity.getCurrentSegment(), this);
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		SkiApplication app = activity.getApp();
		// Without an application the menu falls back to non-debug mode, which hides the pitch,
		// accuracy and motion-mode items.
		boolean debugMode = app != null ? app.isDebugMode() : false;
		
		menuVelocity.setVisible(true);
		menuAltitude.setVisible(true);
		menuPitch.setVisible(debugMode);
		menuAccuracy.setVisible(debugMode);
		menuMode.setVisible(debugMode);
		menuPerspective.setVisible(true);
		
		updateMenuItems();
	}

	/* OnSeekBarChangeListener implementation */
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (!this.updatingProgress) {
	    	TrackSegment segment = activity != null ? activity.getCurrentSegment() : null;
	    	int sampleCount = segment != null ? segment.getPointCount() : 0;
	    	
			// Same mapping as toSeekProgress in reverse: progress 50 with padding 5, span 90 and
			// 180 points gives sample 90. Results are clamped to 0..point count.
			this.sampleIndex = ((progress - seekPadding) * sampleCount) / seekRange;
			this.sampleIndex = this.sampleIndex <= sampleCount ? this.sampleIndex : sampleCount;
			this.sampleIndex = this.sampleIndex < 0 ? 0 : this.sampleIndex;
			this.sampleIndex = this.sampleIndex;
			
			refreshSwipeController();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{}

	/* End OnSeekBarChangeListener implementation */

	@Override
	public void onResume()
	{
		// The panel is shown with the current segment before the superclass resumes.
		swipeController.showSegment(activity.getSegments(), activity.getCurrentSegment(), this);
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		// Active state follows the hint the pager passes in, before the superclass records it.
		setActive(isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
	}
}
