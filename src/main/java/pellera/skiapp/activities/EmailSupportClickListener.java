/*
 * Dialog button listener that composes a support email. The subject carries the device's
 * ANDROID_ID. The body begins with blank lines, then lists the response string given at
 * construction, the app variant and version, many Build fields and the track store locale. It
 * opens a mail chooser and finishes the activity; if launching throws ActivityNotFoundException, a
 * toast is shown instead. In both cases agreementOk is set and checkAndProceed runs afterwards.
 */
package pellera.skiapp.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import pellera.skiapp.lite.R;

final class EmailSupportClickListener implements OnClickListener {
    
    private TitleActivity activity;
    private String response;
    
    EmailSupportClickListener(final TitleActivity theActivity, 
        final String theResponse) {
        this.activity = theActivity;
        this.response = theResponse;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail messages.
        emailIntent.setType("message/rfc822");
        final String[] mailRecipients = new String[] {
            activity.getString(R.string.email)
        };
        emailIntent.putExtra(Intent.EXTRA_EMAIL, mailRecipients);
        // The subject format is the support subject string, a space, a dash, a space, then the
        // ANDROID_ID value.
        final String androidId = Settings.Secure.getString(
            activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, 
            activity.getString(R.string.licence_support_subject) + " - "
            + androidId);
        final StringBuffer buffer = new StringBuffer();
        // Three leading newlines leave empty lines above the device info header.
        buffer.append("\n");
        buffer.append("\n");
        buffer.append("\n");
        buffer.append(activity.getString(R.string.license_support_devinfo_header));
        buffer.append("Response: \"" + response + "\"\n");
        final String versionType;
        // Maps the version_type integer resource to an app name: 0 gives free, 1 pro, 2 dev. Any
        // other value gives an empty name, so that line starts with ": ".
        switch (activity.getResources().getInteger(R.integer.version_type)) {
          case 0: versionType = activity.getString(R.string.app_name_free);  break;
          case 1: versionType = activity.getString(R.string.app_name_pro);   break;
          case 2: versionType = activity.getString(R.string.app_name_dev);   break;
          default: versionType = ""; break;
        }
        buffer.append(versionType + ": "
                + activity.getString(R.string.version) 
                + " " + activity.getString(R.string.version_name) + "\n");
        buffer.append("Android: " + Build.VERSION.RELEASE + "\n");
        buffer.append("Board: " + Build.BOARD + "\n");
        buffer.append("Bootloader: " +  Build.BOOTLOADER + "\n");
        buffer.append("Brand: " + Build.BRAND + "\n");
        buffer.append("Cpu ABI: " + Build.CPU_ABI + "\n");
        buffer.append("Cpu ABI2: " + Build.CPU_ABI2 + "\n");
        buffer.append("Device: " + Build.DEVICE + "\n");
        buffer.append("Display: " + Build.DISPLAY + "\n");
        buffer.append("Fingerprint:" + Build.FINGERPRINT + "\n");
        buffer.append("Hardware: " + Build.HARDWARE + "\n");
        buffer.append("Host: " + Build.HOST + "\n");
        buffer.append("ID: " + Build.ID + "\n");
        buffer.append("Manufacturer: " + Build.MANUFACTURER + "\n");
        buffer.append("Model: " + Build.MODEL + "\n");
        buffer.append("Product: " + Build.PRODUCT + "\n");
        buffer.append("Tags: " + Build.TAGS + "\n");
        buffer.append("Time: " + Build.TIME + "\n");
        buffer.append("Type: " + Build.TYPE + "\n");
        buffer.append("User: " + Build.USER + "\n");
        // The locale comes from the track store's getLocale, not from the system configuration.
        buffer.append("Locale: " + activity.app.getTrackStore().getLocale().toString() + "\n");
        String emailBody = buffer.toString();
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        try {
            final String title = activity.getString(
                R.string.mail_chooser_title);
            activity.startActivity(Intent.createChooser(emailIntent, title));
            // The title activity finishes once the chooser is launched. If the launch throws, it
            // stays open and only the toast appears.
            activity.finish();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(
                R.string.mail_no_clients), Toast.LENGTH_SHORT).show();
        }
        // Runs after both the success and the failure path, so a failed mail launch still counts
        // as agreement.
        activity.agreementOk = true;
        activity.checkAndProceed();
    }
}
