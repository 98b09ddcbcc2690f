/*
 * Lists the segments of the current stage inside StageSwipeActivity, using the activity's stage
 * helper as adapter and its repository, settings, browser and filter for each segment. The adapter
 * is attached only when the page is both visible to the user and the fragment is resumed.
 * setUserVisibleHint, onResume and onPause track these two flags and save or restore the scroll
 * position whenever either changes. The position is kept as the id of the first visible item and
 * mapped back to a list position on restore. A tap opens the segment, and a long press builds a
 * context menu whose items follow the segment's flags.
 */
package pellera.skiapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import pellera.skiapp.AppDialogs;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment3.TrackSegment;
import pellera.skiapp.share.SegmentShare;
import pellera.skiapp.titles.android.AndroidMetaDataPostprocessor;

/** 
 *  Fragment class which represents the segments list of a stage.
 */
public final class SegmentListFragment extends Fragment
    implements OnItemClickListener {
    
    /**
     * Taken in the constructor and compared with getActivity in onActivityCreated, so the fragment
     * works only inside that same activity instance.
     */
    private final StageSwipeActivity activity;
    private View rootView;
    private ListView listView;
    /**
     * visibleToUser and resumed must both be true before attachAdapter sets the adapter.
     */
    private boolean visibleToUser;
    private boolean resumed;
    /**
     * Item id of the first visible row saved when the list was last hidden or paused. -1 means
     * nothing to restore, which also covers a list scrolled to its top.
     */
    private int savedItemId = -1;
    
    public SegmentListFragment(final StageSwipeActivity theActivity) {
        activity = theActivity;
    }
    
    private void openSegment(final int id) {
        // A new TrackSegment is built on each open, so its flags reflect the repository's current
        // data.
        final TrackSegment trackSgmt3 = new TrackSegment(activity.getStageRepository(),  
            activity.getSettings(), activity.getBrowser(), 
            AndroidMetaDataPostprocessor.getInstance(),
            activity.getFilter(), id);
        // Hidden segments show the segment limit dialog instead of opening. A segment that is
        // neither hidden nor visible opens nothing.
        if (trackSgmt3.isHidden()) {
            AppDialogs.showSegmentLimitDialog(activity, activity.getBrowser(), false);
            return;
        }
        if (trackSgmt3.isVisible()) {
            final Intent intent = new Intent(activity, 
                SegmentSwipeActivity.class);
            // The segment id is passed under the "sequenceNumber" extra key.
            intent.putExtra("sequenceNumber", id);
            startActivity(intent);
        }
    }
    
    private void saveScrollPosition() {
        final int firstVisiblePos = listView.getFirstVisiblePosition();
        // Position 0 is stored as -1, so a restore leaves a list that was at its top untouched.
        if (firstVisiblePos > 0) {
            savedItemId = (int)(activity.getStageHelper().getItemId(
                firstVisiblePos));
        } else {
            savedItemId = -1;
        }
    }
    
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != activity) {
            // Fails fast when the hosting activity is not the instance the constructor received,
            // since every method here reads that field.
            throw new IllegalStateException("this fragment class must be used "
                + "within same StageSwipeActivity as passed to the "
                + "constructor.");
        }
    }
    
    private void restoreScrollPosition() {
        if (savedItemId != -1) {
            // Finds the stage slot containing the saved id. A negative result means the item is
            // gone, so the saved id is dropped.
            final int pos = activity.getCurrentStage().findSlotContaining(
                savedItemId);
            if (pos < 0) {
                savedItemId = -1;
            } else {
                // The formula count-1-pos shows the list runs in reverse slot order. With 10
                // items, slot 2 becomes list position 7.
                final int firstVisiblePos = activity.getStageHelper().getCount() 
                        - 1 - pos;
                 listView.setSelection(firstVisiblePos);
            }
        }
    }
    
    /** Set whether the view belonging to this fragment is visible to the 
     *  user and to allow scroll position save and restore.   */
    public final void setPageVisible(final boolean newVisibleToUser) {
        // Only a real change acts. If the page becomes visible while resumed, the adapter is
        // attached and the position restored. Otherwise the page just became hidden, and the
        // position is saved if still resumed.
        if (visibleToUser != newVisibleToUser) {
            visibleToUser = newVisibleToUser;
            if (attachAdapter()) {
                restoreScrollPosition();
            } else {
                if (resumed) {
                    saveScrollPosition();
                }
            }
        }
    }
    
    /** Attach the adapter to the {@link android.widget.ListView} if the
     *  fragment is visible and the activity is in the resumed state; 
     *  otherwise do nothing.
     *  @return the success state of the attach.
     */
    public final boolean attachAdapter() {
        // resumed is only true after onCreateView has run, so listView is set whenever this branch
        // executes. The adapter is re-set on each resume or visibility change.
        if ((visibleToUser) && (resumed)) {
            listView.setAdapter(activity.getStageHelper());
            listView.setClickable(true);
            listView.setOnItemClickListener(this);
            listView.setClickable(true);
            // Registering the list makes long presses call onCreateContextMenu below.
            registerForContextMenu(listView);
            return true;
        }
        return false;
    }
    
    @Override
    public final boolean onContextItemSelected(final MenuItem item) {
        final ContextMenuInfo info = item.getMenuInfo();
        if (!(info instanceof AdapterContextMenuInfo)) {
            return false;
        }
        final AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)info;
        // The adapter's item id serves as the segment id, narrowed to int.
        final int id = (int)menuInfo.id;
        final int itemId = item.getItemId();
        if (itemId == R.id.store_segment) {
            AppDialogs.showSegmentExportFormatDialog(
                activity, activity.getStageRepository(), id);
            return true;
        } else if (itemId == R.id.rename_segment) {
            AppDialogs.showRenameSegmentDialog(
                activity, activity.getStageRepository(), id);
            return true;
        } else if (itemId == R.id.resolve_segment) {
            AppDialogs.showResolveSegmentDialog(
                activity, activity.getStageRepository(), id);
            return true;
        } else if (itemId == R.id.delete_segment) {
            AppDialogs.showDeleteSegmentDialog(
                activity, activity.getStageRepository(), id, false);
            return true;
        } else if (itemId == R.id.override_segment) {
            AppDialogs.showOverrideSegmentDialog(
                activity, activity.getStageRepository(), id);
            return true;
        } else if (itemId == R.id.share_segment) {
            final SegmentShare shrSegment = new SegmentShare(
                activity.getApp(), id);
            shrSegment.share(activity);
            return true;
        }  else if (itemId == R.id.split_stage) {
            AppDialogs.showSplitStageDialog(
                activity, activity.getStageRepository(), id);
            return true;
        } else if (itemId == R.id.analyze_segment) {
            final TrackSegment trackSegment = new TrackSegment(
                activity.getStageRepository(), activity.getSettings(), 
                activity.getBrowser(), 
                AndroidMetaDataPostprocessor.getInstance(), 
                activity.getFilter(), id);
            Intent intent;
            // Run segments open AnalysisActivity with no id. Other segments open
            // SegmentAnalyzeActivity with the id under "sequenceNumber".
            if (trackSegment.isRunSegment()) {
                intent = new Intent(activity, AnalysisActivity.class);
            } else {
                intent = new Intent(activity, SegmentAnalyzeActivity.class);
                intent.putExtra("sequenceNumber", id);
            }
            startActivity(intent);
            return true;
        } else if (itemId == R.id.overview_segment) {
            openSegment(id);
            return true;
        }
        // Items not matched here go to the superclass, which returns false by default.
        return super.onContextItemSelected(item);
    }
    
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final View view, 
        final ContextMenuInfo menuInfo) {
        if (menuInfo instanceof AdapterContextMenuInfo) {
            final AdapterContextMenuInfo info = 
                (AdapterContextMenuInfo)menuInfo;
            final int id = (int)info.id;
            // Builds the same TrackSegment as openSegment in order to read the flags that decide
            // which items appear.
            final TrackSegment trackSgmt3 = new TrackSegment(
                activity.getStageRepository(), activity.getSettings(), 
                activity.getBrowser(), 
                AndroidMetaDataPostprocessor.getInstance(), 
                activity.getFilter(), id);
            //fill the context menu only for segments with data which are not hidden
            if (trackSgmt3.hasData() && !trackSgmt3.isHidden()) {
                // The header is the segment string followed by the label in quotes, for example
                // Segment "Run 3".
                menu.setHeaderTitle(activity.getResources().getString(
                    R.string.segment) + " \"" + trackSgmt3.getLabel() + "\"");
                activity.getMenuInflater().inflate(R.menu.segment_context, menu);
                // Each item's visibility follows one flag of the segment, except analyze, which is
                // shown only in debug mode.
                menu.findItem(R.id.overview_segment).setVisible(
                    trackSgmt3.isVisible());
                menu.findItem(R.id.rename_segment).setVisible(
                    trackSgmt3.hasCompleted());
                menu.findItem(R.id.store_segment).setVisible(
                    trackSgmt3.hasLast());
                menu.findItem(R.id.resolve_segment).setVisible(
                    trackSgmt3.hasLeftTurn());
                menu.findItem(R.id.delete_segment).setVisible(
                    trackSgmt3.hasFirstPoint());
                menu.findItem(R.id.share_segment).setVisible(
                    trackSgmt3.hasMiddle());
                menu.findItem(R.id.split_stage).setVisible(
                    trackSgmt3.isExtra());
                menu.findItem(R.id.override_segment).setVisible(
                    trackSgmt3.hasHeaderLine());
                menu.findItem(R.id.analyze_segment).setVisible(
                    activity.getApp().isDebugMode());
            }
        }
        // Called whether or not items were inflated above.
        super.onCreateContextMenu(menu, view, menuInfo);
    }
    
    @Override
    public final View onCreateView(final LayoutInflater inflater, 
        final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.segment_list_fragment, container, 
            false);
        listView = (ListView)rootView.findViewById(R.id.segments_list);
        return rootView;
    }
    
    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, 
        final int position, final long id) {
        // The row id from the adapter is the segment id passed to openSegment.
        openSegment((int)id);
    }
    
    @Override
    public final void onPause() {
        // Saves only while the list is attached, that is both visible and resumed, and does so
        // before clearing resumed.
        if (visibleToUser && resumed) {
            saveScrollPosition();
        }
        resumed = false;
        super.onPause();
    }
    
    @Override
    public final void onResume() {
        // resumed must be set before attachAdapter, which checks it.
        resumed = true;
        if (attachAdapter()) {
            restoreScrollPosition();
        }
        super.onResume();
    }
    
    @Override
    public final void setUserVisibleHint(final boolean newUserVisibleHint) {
        // Visibility is applied before the superclass records the hint.
        setPageVisible(newUserVisibleHint);
        super.setUserVisibleHint(newUserVisibleHint);
    }
}
