/*
 * Lists stages in a ListView backed by the activity's DayListAdapter and limits them to a month
 * range picked with four month and year spinners. Months are plain integer indices, which
 * selectMonthYear splits as year times 12 plus month. The range lives in a SpinnerRangeState kept
 * in the app extras, so it outlasts view re-creation, and onItemSelected and applyRange turn it
 * into millisecond bounds on the adapter. applyRange works only while the fragment is both visible
 * and resumed, so onResume and setFragmentVisible restore the saved scroll row after it, while
 * onPause or hiding save the row first. Item clicks and the context menu open stage views or
 * AppDialogs actions.
 */
package pellera.skiapp.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import pellera.skiapp.AppDialogs;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.Stage;
import pellera.skiapp.lite.R;
import pellera.skiapp.share.StageShare;
import pellera.skiapp.segment2.DayListAdapter;
import pellera.skiapp.segment3.SlotCursor;

import java.util.ArrayList;
import java.util.List;

/** list of stages */
public final class StageListFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	/** private constructor cannot be called, use constructor with parent activity instead. */
	@SuppressLint("ValidFragment")
	private StageListFragment() {
		// The final field must be set; with a null activity, onActivityCreated throws because
		// getActivity() is not null once the fragment is attached.
		activity = null;
	}
	
	/** must be constructed with parent activity */
	@SuppressLint("ValidFragment")
	public StageListFragment(MainSwipeActivity activity) {
		// Every later step uses this activity rather than getActivity(), and onActivityCreated
		// checks that the two are the same.
		this.activity = activity;
	}
	
	//----------------------------- callbacks ----------------------------------
	
	/** open detailed view on item click */
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		// Same steps as openStage: the list item id is the stage sequence number, sent to
		// StageSwipeActivity under the "sequenceNumber" extra.
		int mtSequenceNumber = (int)id;
		//make sure month buffer has been loaded
		Stage ts = activity.getStageManager().getStageAt(mtSequenceNumber);
		SlotCursor sl = new SlotCursor(activity.getApp(), ts, false);
		// open error message if limit exceeded
		 if (sl.isNextAvailable()) {
			// When isNextAvailable is true, the limit dialog opens and the stage view does not,
			// even if the cursor is valid.
			AppDialogs.showStageViewLimitDialog(activity, activity.getStageManager(), false);
			// open statistics window
		} else if (sl.isCurrentValid()) {
	        Intent partStatIntent = new Intent(this.activity, StageSwipeActivity.class);
	        partStatIntent.putExtra("sequenceNumber", mtSequenceNumber);
	        startActivity(partStatIntent);
	    }
	}
	
	/** applys the visible range */
	@Override
	public void onItemSelected(AdapterView<?> spinner, View text, int position, long id) {
		// Only the side whose spinner changed is recomputed; a change on either from spinner
		// rereads both from spinners, and the same holds for the to side.
		DayListAdapter dayListAdapter = activity.getSecondaryView();
		if (spinner == fromMonthSpinner || spinner == fromYearSpinner) {
	        Object fromYearString = fromYearSpinner.getSelectedItem();
	        // getSelectedItem gives null while the year spinner has no items, so no bound changes
	        // until year labels exist.
	        if (fromYearString instanceof String) {
	        	int month = fromMonthSpinner.getSelectedItemPosition();
		        // The year label is parsed back to a number and joined with the month position
		        // into one month index.
		        int fromIndex = TrackBuffer.monthIndex(Integer.parseInt((String)fromYearString), month);
	        	// allow for displaying the complete available range
				int minIndex = TrackBuffer.monthIndexOf(dayListAdapter.getStartTime());
		        // A start at or before the first month with data is stored as 0, meaning no lower
		        // bound; with minIndex 30, choosing 30 stores 0 and choosing 31 stores 31.
		        rangeState.fromIndex = (fromIndex > minIndex ? fromIndex : 0);
		        // An open start becomes Long.MIN_VALUE; otherwise the bound is the first
		        // millisecond of the chosen month.
		        dayListAdapter.setMinTime(rangeState.fromIndex > minIndex ? TrackBuffer.monthStartMillis(rangeState.fromIndex) : Long.MIN_VALUE);
	        }
		} else if (spinner == toMonthSpinner || spinner == toYearSpinner) {
	        Object toYearString = toYearSpinner.getSelectedItem();
	        if (toYearString instanceof String) {
	        	int month = toMonthSpinner.getSelectedItemPosition();
		        int toIndex = TrackBuffer.monthIndex(Integer.parseInt((String)toYearString), month);
	        	// allow for displaying the complete available range
		        int maxIndex = TrackBuffer.monthIndexOf(dayListAdapter.getEndTime());
		        // An end at or past the last month with data is stored as Integer.MAX_VALUE,
		        // meaning no upper bound.
		        rangeState.toIndex = (toIndex >= maxIndex ? Integer.MAX_VALUE : toIndex);
				// The bound is one millisecond before the next month starts, so the whole chosen
				// month stays in; toIndex 40 gives monthStartMillis(41)-1.
				dayListAdapter.setMaxTime(rangeState.toIndex < maxIndex ? TrackBuffer.monthStartMillis(rangeState.toIndex+1)-1 : Long.MAX_VALUE);
	        }		
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// do nothing
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// List rows registered in applyRange carry AdapterContextMenuInfo; other menu info adds no
		// items.
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
			int sequenceNumber = (int) adapterInfo.id;
			Stage ts = activity.getStageManager().getStageAt(sequenceNumber);
			if (ts != null) {				
				// Unlike the click path, this cursor uses the two-argument constructor, and its
				// checks decide which actions are shown below.
				SlotCursor sl = new SlotCursor(activity.getApp(), ts);
				if (sl.isCurrentValid()) {
					// The header is the stage string followed by the cursor label in quotes.
					menu.setHeaderTitle(activity.getResources().getString(R.string.stage) + " \"" + sl.getLabel() + "\"");
	                MenuInflater inflater = activity.getMenuInflater();
	                inflater.inflate(R.menu.stage_context, menu);
	                menu.findItem(R.id.rename_stage).setVisible(sl.isIndexInRange());
	                menu.findItem(R.id.store_stage).setVisible(sl.isStartInRange());
	                menu.findItem(R.id.resolve_stage).setVisible(sl.isFitsInDay());
	                menu.findItem(R.id.delete_stage).setVisible(sl.isCurrentValid());
	                menu.findItem(R.id.share_stage).setVisible(sl.isEndInRange());
	            }
			}
		}
		// Called in every case, also when no items were added because the stage or cursor check
		// failed.
		super.onCreateContextMenu(menu, view, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Object tmp = menuItem.getMenuInfo();
		if (tmp instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)tmp;
			int sequenceNumber = (int) menuInfo.id;
			int itemID = menuItem.getItemId();
			// Each known item opens its dialog, share or stage view for the sequence number, and
			// returns true to end dispatch.
			if (itemID == R.id.store_stage) {
				AppDialogs.showStageExportFormatDialog(activity, activity.getStageManager(), sequenceNumber);
				return true;
			} else if (itemID == R.id.rename_stage) {
				AppDialogs.showRenameStageDialog(activity, activity.getStageManager(), sequenceNumber);
				return true;
			} else if (itemID == R.id.resolve_stage) {
				AppDialogs.showResolveStageDialog(activity, activity.getStageManager(), sequenceNumber);
				return true;
			} else if (itemID == R.id.share_stage) {
				StageShare stageShare = new StageShare(activity.getApp(), sequenceNumber);
				stageShare.share(activity);
				return true;
			} else if (itemID == R.id.delete_stage) {
				AppDialogs.showDeleteStageDialog(activity, activity.getStageManager(), sequenceNumber, false);
				return true;
			} else if (itemID == R.id.overview_stage) {
				openStage(sequenceNumber);
				return true;
			}
			// Item ids not handled above go to the base class.
			return super.onContextItemSelected(menuItem);
		}
		// Menu info of another type returns false, so other handlers can take the item.
		return false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Enforces the constructor's rule, since the stored activity is used everywhere instead of
		// getActivity().
		if (getActivity() != activity)
			throw new IllegalStateException("this fragment class must be used within same MainSwipeActivity as passed to the constructor.");
	}
	
	@Override
	public void onPause() {
		// save the scroll position to be restored when the list resumes
		if (visibleToUser && resumed) {
	        // The row is saved only when applyRange has set up the list, which needs both flags.
	        saveScrollPosition();
		}
		// Cleared after saving, so the check above sees the state from before the pause.
		resumed = false;
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// Set first because applyRange does nothing unless resumed is true.
		resumed = true;
		// apply last scroll position 
		if (applyRange()) {
	        // The restore only follows a successful applyRange, when the list has its adapter
	        // again.
	        restoreScrollPosition();
		}
		super.onResume();
	}
	
	/** inflate view layout */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.stage_list, container, false);
		dayList = (ListView)rootView.findViewById(R.id.dayListView);
		// determine recent spinner range state and set it
		String key = SpinnerRangeState.class.getName();
		// The range state is shared through app extras under the class name, so a new view or
		// fragment instance picks up the last range; on first use, a fresh state is stored there.
		Object tmpVal = activity.getApp().getExtra(key);
		if (tmpVal instanceof SpinnerRangeState)
			rangeState = (SpinnerRangeState)tmpVal;
		else {
			rangeState = new SpinnerRangeState();
			activity.getApp().setExtra(key, rangeState);
		}
		// find range spinners
		fromMonthSpinner = (Spinner)rootView.findViewById(R.id.spinnerFromMonth);
		fromYearSpinner = (Spinner)rootView.findViewById(R.id.spinnerFromYear);
		toMonthSpinner = (Spinner)rootView.findViewById(R.id.spinnerToMonth);
		toYearSpinner = (Spinner)rootView.findViewById(R.id.spinnerToYear);
		// apply month selection string adapter
		ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(activity, R.array.months_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Both month spinners share one adapter from months_array, and the selected position is
		// used as the month part of an index.
		fromMonthSpinner.setAdapter(monthAdapter);
		toMonthSpinner.setAdapter(monthAdapter);
		// Resetting the cached years makes the next applyRange build year adapters for these new
		// spinners, which start without one.
		currentFromYear = currentToYear = 0;
		return rootView;
	}
	
	/** use container view visibility */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Pager visibility goes through setFragmentVisible before the base class records it.
		setFragmentVisible(isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	/** use container view visibility */
	public void setFragmentVisible(boolean isVisibleToUser) {
		// Repeated calls with the same value change nothing.
		if (visibleToUser != isVisibleToUser) {
			visibleToUser = isVisibleToUser;
			// Becoming visible while resumed reapplies the range and restores the row; becoming
			// hidden makes applyRange return false, so the row is saved if the fragment is
			// resumed.
			boolean hasFocus = applyRange();
	        if (hasFocus)
	        	restoreScrollPosition();
			else if (resumed)
				saveScrollPosition(); 
		}
	}
	
	//---------------------------- helper methods -------------------------------
	
	/** selects a month of the year in the spinners */
	private void selectMonthYear(Spinner monthSpinner, Spinner yearSpinner, int date) {
		// Index 25 gives year 2 and month position 1.
		int year = date / 12;
		int month = date % 12;
		int yearIndex = yearLabels.indexOf(Integer.toString(year));
		// A year missing from the labels leaves the year spinner unchanged, while the month is
		// still set.
		if (yearIndex >= 0)
			yearSpinner.setSelection(yearIndex);
		monthSpinner.setSelection(month);
	}
	
	/** activate overview of a single stage or open error message if segment limit exceeded */
	private void openStage(int sequenceNumber) {
		//make sure month buffer has been loaded
		Stage ts = activity.getStageManager().getStageAt(sequenceNumber);
		SlotCursor sl = new SlotCursor(activity.getApp(), ts, false);
		// open error message if limit exceeded
		 if (sl.isNextAvailable()) {
			AppDialogs.showStageViewLimitDialog(activity, activity.getStageManager(), false);
			// open statistics window
		} else if (sl.isCurrentValid()) {
	        Intent partStatIntent = new Intent(this.activity, StageSwipeActivity.class);
	        partStatIntent.putExtra("sequenceNumber", sequenceNumber);
	        startActivity(partStatIntent);
	    }
	}
	
	//--------------------------- private operations ---------------------------

    /** save scroll state */
    private void saveScrollPosition() {
    	// Position 0 stores -1, so a list at its top restores nothing instead of jumping to a
    	// stored row.
    	int visibleIndex = dayList.getFirstVisiblePosition();
    	if (visibleIndex > 0) {
    		// The anchor is the item id rather than the position, so the restore can find the row
    		// again after the filtered list shifts.
    		long visibleId = activity.getSecondaryView().getItemId(visibleIndex);
    		rangeState.selectedItemId = (int)visibleId;
    	} else {
    		rangeState.selectedItemId = -1;
    	}
    }
    
    /** restore scroll state */
    private void restoreScrollPosition() {
    	if (rangeState.selectedItemId != -1) {
    		int itemIndex = activity.getSecondaryView().findStageIndex(rangeState.selectedItemId);
    		if (itemIndex >= 0) {
    			// The index from findStageIndex is mirrored to a list position; with 10 items,
    			// index 2 gives position 7.
    			itemIndex = activity.getSecondaryView().getCount()-1-itemIndex;
    			dayList.setSelection(itemIndex);
    		} else {
    			// An id no longer present clears the anchor, so later restores skip it.
    			rangeState.selectedItemId = -1;
    		}
    	}
    }
    
    /** apply recent spinner ranges */
    final boolean applyRange() {
        // apply only while visible and resumed
        if (visibleToUser && resumed) {
            // apply dataSource to list view 
            dayList.setAdapter(activity.getSecondaryView());
            // The adapter, click and context menu hookups are redone on each call, because
            // applyRange runs every time the fragment becomes visible and resumed.
            dayList.setClickable(true);
            dayList.setOnItemClickListener(this);
    		this.dayList.setClickable(true);
    		registerForContextMenu(dayList);    
        	// apply initial filter parameters
			fromMonthSpinner.setOnItemSelectedListener(this);
			fromYearSpinner.setOnItemSelectedListener(this);
			toMonthSpinner.setOnItemSelectedListener(this);
			toYearSpinner.setOnItemSelectedListener(this);
			// restore range
        	final DayListAdapter dayListAdapter = activity.getSecondaryView();
	        // The first and last month with data bound both the year labels and the stored range.
	        int minIndex = TrackBuffer.monthIndexOf(dayListAdapter.getStartTime());
	        int maxIndex = TrackBuffer.monthIndexOf(dayListAdapter.getEndTime());
	        int fromYear = minIndex/12;
	        int toYear = maxIndex/12;
	        // Year labels and adapters are rebuilt only when the first or last year changes, or
	        // after onCreateView has reset the cache.
	        if (currentFromYear != fromYear || currentToYear != toYear) {
	        	currentFromYear = fromYear;
	        	currentToYear = toYear;
		        // The label list is edited in place: missing entries are added, differing ones
		        // replaced and extra ones removed, so years 5 to 7 over four old labels leave "5",
		        // "6", "7".
		        int yearLabelIndex = 0;
		        for (int year=fromYear; year<=toYear; year++) {
		        	String yearString = Integer.toString(year);
		        	if (yearLabels.size() <= yearLabelIndex)
			        	yearLabels.add(yearString);
		        	else if (!yearLabels.get(yearLabelIndex).equals(yearString))
		        		yearLabels.set(yearLabelIndex, yearString);
		        	yearLabelIndex++;
		        }
		        while (yearLabels.size() > yearLabelIndex)
		        	yearLabels.remove(yearLabelIndex);
	        	// set string adapter
	    		ArrayAdapter<String> stringAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, yearLabels);
	    		// Specify the layout to use when the list of choices appears
	    		stringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    		// Apply the adapter to the spinner
	    		fromYearSpinner.setAdapter(stringAdapter);
	    		// Both year spinners use one adapter over yearLabels, so the same position picks
	    		// the same year in each.
	    		toYearSpinner.setAdapter(stringAdapter);
	        }
	        // Stored bounds are renormalized with the same rules as onItemSelected, since minIndex
	        // and maxIndex may have moved after they were stored.
	        rangeState.fromIndex = (rangeState.fromIndex > minIndex ? rangeState.fromIndex : 0);
	        rangeState.toIndex = (rangeState.toIndex >= maxIndex ? Integer.MAX_VALUE : rangeState.toIndex);
	        // The spinners show the stored bound or, when the bound is open, the first or last
	        // month with data.
	        selectMonthYear(fromMonthSpinner, fromYearSpinner, rangeState.fromIndex > minIndex ? rangeState.fromIndex : minIndex);
	        selectMonthYear(toMonthSpinner, toYearSpinner, rangeState.toIndex < maxIndex ? rangeState.toIndex : maxIndex);
	        // These are the same millisecond bounds that onItemSelected computes.
	        dayListAdapter.setMinTime(rangeState.fromIndex > minIndex ? TrackBuffer.monthStartMillis(rangeState.fromIndex) : Long.MIN_VALUE);
			dayListAdapter.setMaxTime(rangeState.toIndex < maxIndex ? TrackBuffer.monthStartMillis(rangeState.toIndex+1)-1 : Long.MAX_VALUE);
			// true tells callers the list is ready for restoreScrollPosition.
			return true;
        }
        // While hidden or paused nothing is touched, and callers skip the scroll restore.
        return false;
    }
    
	//----------------------------- private members ----------------------------
	
	/** first and last year of the current year labels */
	private int currentFromYear, currentToYear;
	/** month and year spinners of range constraint */
	private Spinner fromMonthSpinner, fromYearSpinner, toMonthSpinner, toYearSpinner;
	/** current spinner selection */
	private SpinnerRangeState rangeState;
	/** the parent activity */
	private final MainSwipeActivity activity;
	/** the root view to dissect resources from */
	private View rootView;
	/** label strings of years */
	private final List<String> yearLabels = new ArrayList<String>();
	/** the list view */
	private ListView dayList;
	/** flag indicates that fragment is currently visible to the user */
	private boolean visibleToUser;
	/** flag indicates that fragment is currently resumed */
	private boolean resumed;
}
