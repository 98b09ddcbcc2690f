/*
 * Dialog button handler that reads the typed backup name, builds a file with that name in the
 * download directory and passes it to the fragment's startImport.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;
import android.widget.EditText;

import pellera.skiapp.SkiApplication;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.lite.R;

import java.io.File;

final class BackupNameClickListener implements DialogInterface.OnClickListener {
    private ServiceFragment activity;
    private EditText nameInput;
    private SkiApplication settings;

    BackupNameClickListener(ServiceFragment fragment, EditText editText, SkiApplication skiApplication) {
        activity = fragment;
        nameInput = editText;
        settings = skiApplication;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String name = this.nameInput.getText().toString();

        // The suffix is skipped only on a dev build whose name already ends in ".zip" in any
        // letter case. The non-short-circuit & evaluates both sides, so "Trip.ZIP" on a release
        // build still gets the suffix.
        if (!(this.settings.isDevBuild() & name.toLowerCase().endsWith(".zip"))) {

            name += activity.getString(R.string.backup_default_name_suffix);
        }
        File file = new File(this.activity.mainActivity.getFileSettings().downloadDir(), name);
        this.activity.startImport(new BackupFile(file));
    }
}
