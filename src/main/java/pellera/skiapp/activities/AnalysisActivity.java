/*
 * Shows live analysis from SkiAppService. It binds to the service in onCreate, and once
 * ServiceBindingConnection hands the service to onServiceBound, it listens to it only while
 * resumed. Each onServiceUpdated callback redraws the bars from the last 16 samples of the
 * TrackBuffer. It also rebuilds the current-state button's text, icons and colour from the
 * buffer's current index, and shows the history description plus the buffer log. The buffer,
 * history, formatter and settings all come from SkiApplication. onPause and onResume switch
 * listening and buffer logging together, and onDestroy unbinds.
 */
package pellera.skiapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import pellera.skiapp.AppSettings;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.SkiPoint;
import pellera.skiapp.SampleHistory;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.services.ServiceListener;
import pellera.skiapp.services.SkiAppService;
import pellera.skiapp.views.AnalysisBarsView;
import pellera.skiapp.views.CurrentStateButton;

/** 
 *  Activity which shows the analysis bars and the current state
 *  reported by the {@link SkiAppService}.
 */
public class AnalysisActivity extends Activity implements ServiceListener {
    
    private AnalysisBarsView analysisView;
    private TextView infoView;
    private CurrentStateButton stateButton;
    private TrackBuffer trackBuffer;
    private SampleHistory sampleHistory;
    private UnitFormatter unitFormatter;
    private AppSettings appSettings;
    /**
     * Read by onServiceBound, so a service that connects while the activity is paused is stored
     * but gets no listener until onResume.
     */
    boolean resumed;
    /**
     * Null until the binding connects. setServiceListening checks for null, so lifecycle calls
     * made before that do nothing.
     */
    SkiAppService service;
    /**
     * The same instance goes to bindService and unbindService, which onDestroy needs in order to
     * release this binding.
     */
    private ServiceConnection serviceConnection = new ServiceBindingConnection(
        this);
    
    /** Store the bound service and register the activity as its listener
     *  if the activity is resumed. */
    static void onServiceBound(final AnalysisActivity activity, 
        final SkiAppService boundService) {
        // The service is stored first because setServiceListening does nothing while the field is
        // null.
        activity.service = boundService;
        activity.setServiceListening(activity.resumed);
    }
    
    /** Set this activity as listener of the service or clear the 
     *  service's listener.
     *  @param addAsListener true if this activity instance should 
     *  become the service's listener, otherwise the listener is cleared
     */
    private void setServiceListening(final boolean addAsListener) {
        if (service != null) {
            service.setListener(addAsListener ? this : null);
        }
    }
    
    @Override
    public final void onServiceUpdated(final SkiAppService updatedService) {
        // Each view is null-checked on its own, so a layout lacking one of them still updates the
        // others.
        if (analysisView != null) {
            analysisView.setSamples(trackBuffer.recentSamples(16));
        }
        if (stateButton != null) {
            final TrackBuffer stage = trackBuffer;
            final UnitFormatter unitFmt = unitFormatter;
            final SampleHistory receiver = sampleHistory;
            final AppSettings controller = appSettings;
            
            // With no history, or when peekNewest returns null, the first line holds only the
            // "now" label and a colon.
            final SkiPoint item = (receiver != null) ? receiver.peekNewest() 
                    : null;
            final StringBuffer buffer = new StringBuffer();
            buffer.append(stateButton.getResources().getString(
                R.string.current_state_button_now) + ": ");
            if (item != null) {
                unitFmt.appendSpeed(buffer, item.height);
                buffer.append(", ");
                unitFmt.appendAltitude(buffer, 
                    item.getBaseAltitude());
                buffer.append(" " + stateButton.getResources().getString(
                    R.string.current_state_button_height));
            }
            buffer.append("\n");
            // The accuracy icon, chosen from the buffer's average rate, goes on the right side of
            // the button. Each case below puts the state icon on the left.
            final Drawable accuracyImage = stateButton.getResources().getDrawable(
                SegmentTrack.iconForAccuracy(stage.getAverageRate()));
            final int stateName;
            final boolean moving;
            // -1: unknown, 0: hold, 1: walk, 2: lift, 3: downhill
            switch (stage.getCurrentIndex()) {
                case -1:
                    stateButton.setCompoundDrawablesWithIntrinsicBounds(
                        stateButton.getResources().getDrawable(R.drawable.unknown), 
                        null, accuracyImage, null);
                    stateName = R.array.unknown;
                    moving = false;
                    break;
                case 0:
                    stateButton.setCompoundDrawablesWithIntrinsicBounds(
                        stateButton.getResources().getDrawable(R.drawable.hold), 
                        null, accuracyImage, null);
                    stateName = R.array.hold;
                    moving = false;
                    break;
                case 1:
                    stateButton.setCompoundDrawablesWithIntrinsicBounds(
                        stateButton.getResources().getDrawable(R.drawable.walk), 
                        null, accuracyImage, null);
                    stateName = R.array.walk;
                    moving = true;
                    break;
                case 2:
                    stateButton.setCompoundDrawablesWithIntrinsicBounds(
                        stateButton.getResources().getDrawable(R.drawable.lift_2), 
                        null, accuracyImage, null);
                    stateName = R.array.lift;
                    moving = true;
                    break;
                case 3:
                    stateButton.setCompoundDrawablesWithIntrinsicBounds(
                        stateButton.getResources().getDrawable(R.drawable.downhill), 
                        null, accuracyImage, null);
                    stateName = R.array.downhill;
                    moving = true;
                    break;
                // Any other index keeps the previous icons and colour and adds nothing after the
                // first line.
                default:
                    stateName = -1;
                    moving = false;
                    break;
            }
            // The state's string-array id doubles as the key for the theme colour lookup.
            if (stateName != -1) {
                stateButton.setBackgroundColor(controller
                    .getThemeColor(stateName));
                // Walk, lift and downhill add total distance with time, then average speed and max
                // value on a further line. Unknown and hold add only the duration.
                if (moving) {
                    unitFmt.appendSpeedAndTime(buffer, stage.getTotalDistance(), 
                        stage.getTotalTime());
                    buffer.append("\n");
                    unitFmt.appendSpeedRange(buffer, stage.getAverageSpeed(), 
                        stage.getMaxValue());
                } else {
                    unitFmt.appendDurationMs(buffer, 
                        (stage.getTotalTime()));
                    buffer.append("\n");
                }
            }
            stateButton.setText(buffer.toString());
        }
        if (infoView != null) {
            // Shows the history description immediately followed by the buffer log, with no
            // separator added here.
            infoView.setText(sampleHistory.describe()
                + trackBuffer.getLog());
        }
    }
    
    /** Handle the user click on the current state button.   */
    public void currentStateButtonClicked(final View view) {
        // Shows only a short toast with the method name.
        Toast.makeText(this, "currentStateButtonClicked()", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.analyze);
        analysisView = (AnalysisBarsView)findViewById(R.id.analysis_drawView);
        infoView = (TextView)findViewById(R.id.status_output);
        stateButton = (CurrentStateButton) findViewById(R.id.currentStateButton);
        // These objects are assigned before bindService is called, so they are set by the time the
        // connection or any service update reaches this activity.
        trackBuffer = ((SkiApplication) getApplication()).getPipeline();
        sampleHistory = ((SkiApplication) getApplication())
            .getRecorder();
        unitFormatter = ((SkiApplication) getApplication())
            .getTrackStore();
        appSettings = ((SkiApplication)getApplication()).getController();
        // BIND_AUTO_CREATE creates the service if it is not running. onDestroy releases the
        // binding.
        bindService(new Intent(this, SkiAppService.class), 
            serviceConnection, BIND_AUTO_CREATE);
        // Lets the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.analyze, menu);
        return true;
    }
    
    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Outside debug mode the item is still reported as handled, and nothing opens.
        if (item.getItemId() == R.id.edit_params) {
            if (((SkiApplication)getApplication()).isDebugMode()) {
                final Intent intent = new Intent(this, 
                    ParametersTabActivity.class);
                startActivity(intent);
            } 
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        // Detaching on pause stops updates to hidden views, and buffer logging is switched off
        // with it. onResume turns both back on.
        resumed = false;
        setServiceListening(resumed);
        trackBuffer.setLogEnabled(resumed);
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Set before setServiceListening so that an already bound service gets this activity as
        // its listener.
        resumed  = true;
        setServiceListening(resumed);
        trackBuffer.setLogEnabled(resumed);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
}
