/*
 * Fragment for the storage and backup service page. It shows the size and free space of the
 * versions storage and of the user data folder, and wires each of its six buttons to a click
 * listener built on itself. Most operations are static helpers that take the fragment. Each one
 * gathers ContentStorage, the UnitFormatter and a new BackupManager from the application, then
 * starts a BackupTask subclass, usually with an OK listener. File choice uses the system document
 * picker from API 19 on, and the app's FileDialog below that. The size labels are refreshed on
 * resume, by the refresh button and after an import task's OK.
 */
package pellera.skiapp.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import pellera.skiapp.TrackBuffer;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.backup.BackupManager;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.lite.R;
import pellera.skiapp.storage.ContentStorage;
import pellera.skiapp.tasks.BackupTask;
import pellera.skiapp.tasks.CreateBackupTask;
import pellera.skiapp.tasks.ImportBackupTask;
import pellera.skiapp.tasks.VerifyBackupTask;
import pellera.skiapp.tasks.WipeAppDataTask;
import pellera.skiapp.tasks.WipeUserDataTask;

public final class ServiceFragment extends Fragment {
	/**
	 * The activity given to the constructor; onActivityCreated checks that it is the host, and
	 * every helper reads the application and resources through it.
	 */
	final MainSwipeActivity mainActivity;

	private TextView appDataSizeText;

	private TextView userDataFolderText;

	private TextView userDataSizeText;

	private Button refreshButton;

	private Button createBackupButton;

	private Button verifyBackupButton;

	private Button importBackupButton;

	private Button wipeAppDataButton;

	private Button wipeUserDataButton;

	private View rootView;

	/**
	 * Fills the two size labels as used size, a resource string, free size and a second resource
	 * string. The first is for the versions storage, the second for user data, and the folder
	 * label shows backupName. Needs onCreateView to have run, since it writes to the views found
	 * there.
	 */
	final void updateSizeLabels() {
		final SkiApplication app = this.mainActivity.getApp();
		final ContentStorage content = app.getLocationSource();
		final UnitFormatter fmt = app.getTrackStore();
		final StringBuffer buffer = new StringBuffer();
		fmt.appendBytes(buffer, content.getVersionsSize());
		buffer.append(this.mainActivity.getResources().getString(R.string.service_size_available_1));
		fmt.appendBytes(buffer, content.getVersionsFreeSpace());
		buffer.append(this.mainActivity.getResources().getString(R.string.service_size_available_2));
		this.appDataSizeText.setText(buffer.toString());
		// One buffer is reused; emptying it here keeps the first label's text out of the second.
		buffer.setLength(0);
		this.userDataFolderText.setText(content.backupName());
		fmt.appendBytes(buffer, content.getUserSize());
		buffer.append(this.mainActivity.getResources().getString(R.string.service_size_available_1));
		fmt.appendBytes(buffer, content.getUserFreeSpace());
		buffer.append(this.mainActivity.getResources().getString(R.string.service_size_available_2));
		this.userDataSizeText.setText(buffer.toString());
		buffer.setLength(0);
	}

	/**
	 * Starts an ImportBackupTask for the file, with the log directory as temporary storage.
	 */
	static void importBackup(final ServiceFragment fragment, final BackupFile backupFile) {
		final SkiApplication app = fragment.mainActivity.getApp();
		final ContentStorage content = app.getLocationSource();
		final UnitFormatter fmt = app.getTrackStore();
		// The flag passed to the task is false only for a ".zip" extension on a dev build. For
		// example, "x.zip" on a release build or "x.backup" on any build passes true.
		final boolean isZipArchive = backupFile.getExtension().equals(".zip") && app.isDevBuild();
		final File tmpStorageDir = content.logDir();
		final BackupManager backupMgr = new BackupManager(content, app.getVersionCode());
		final BackupTask task = new ImportBackupTask(fragment.mainActivity, content, fmt, backupMgr, backupFile, tmpStorageDir, !isZipArchive, app.getVersionCode());
		// After the task's OK, the size labels are refreshed to show the imported data.
		task.setOkListener(new RefreshDialogClickListener(fragment));
		task.start();
	}

	static void pickBackupFile(final ServiceFragment fragment, final boolean verify) {
		final SkiApplication app = fragment.mainActivity.getApp();
		// Request codes tell the pickers apart: 10000 import, 10001 verify, 10002 create. They are
		// started on the activity, so the results arrive there.
		final int requestCode = verify ? 10001 : 10000;
		// the system document picker is available from KitKat on
		if (Build.VERSION.SDK_INT >= 19) {
			final Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
			intent.addCategory("android.intent.category.OPENABLE");
			intent.setType("*/*");
			fragment.mainActivity.startActivityForResult(intent, requestCode);
			return;
		}
		// Older devices use FileDialog instead. It starts in the backup folder, allows files only,
		// is titled for verify or import, and filters to "backup", plus "zip" on dev builds.
		final Intent intent = new Intent(fragment.mainActivity.getBaseContext(), FileDialog.class);
		intent.putExtra("START_PATH", app.getLocationSource().backupName());
		intent.putExtra("CAN_SELECT_DIR", false);
		final Resources res = fragment.mainActivity.getResources();
		if (verify) {
			intent.putExtra("TITLE", res.getString(R.string.verify_backup_dialog_title));
		} else {
			intent.putExtra("TITLE", res.getString(R.string.import_backup_dialog_title));
		}
		if (app.isDevBuild()) {
			intent.putExtra("FORMAT_FILTER", new String[]{"backup", "zip"});
		} else {
			intent.putExtra("FORMAT_FILTER", new String[]{"backup"});
		}
		fragment.mainActivity.startActivityForResult(intent, requestCode);
	}

	static void createBackup(final ServiceFragment fragment) {
		final ContentStorage content = ((SkiApplication) fragment.mainActivity.getApplication()).getLocationSource();
		final SkiApplication app = fragment.mainActivity.getApp();
		final Resources res = fragment.mainActivity.getResources();
		// Default name is a resource prefix, an underscore and the current time from
		// TrackBuffer.timestampName.
		final String defaultName = res.getString(R.string.backup_default_name_prefix) + "_" + TrackBuffer.timestampName();
		// From API 19 on, the system document creator is offered the default name plus a resource
		// suffix, with request code 10002. Older versions ask for the name in an AlertDialog
		// prefilled with the default name without the suffix.
		if (Build.VERSION.SDK_INT >= 19) {
			final Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
			intent.addCategory("android.intent.category.OPENABLE");
			intent.setType("*/*");
			intent.putExtra("android.intent.extra.TITLE", defaultName + fragment.getString(R.string.backup_default_name_suffix));
			fragment.mainActivity.startActivityForResult(intent, 10002);
			return;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.mainActivity);
		builder.setTitle(res.getString(R.string.create_backup_dialog_title));
		builder.setMessage(res.getString(R.string.create_backup_dialog_message1) + " \"" + content.backupName() + "\"" + res.getString(R.string.create_backup_dialog_message2));
		final EditText nameInput = new EditText(fragment.mainActivity);
		nameInput.setText(defaultName);
		builder.setView(nameInput);
		// The OK button hands the EditText and the application to BackupNameClickListener, which
		// reads the name when pressed.
		builder.setPositiveButton(res.getString(R.string.ok), new BackupNameClickListener(fragment, nameInput, app));
		builder.setNegativeButton(res.getString(R.string.cancel), null);
		builder.show();
	}

	/**
	 * Asks for confirmation before wiping app data. Only the positive button carries an action;
	 * cancel, or back through setCancelable, just closes the dialog.
	 */
	static void confirmWipeAppData(final ServiceFragment fragment) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.mainActivity);
		final Resources res = fragment.mainActivity.getResources();
		builder.setTitle(res.getString(R.string.wipe_app_data_question_title));
		builder.setMessage(res.getString(R.string.wipe_app_data_question_message));
		builder.setCancelable(true);
		builder.setPositiveButton(res.getString(R.string.wipe_app_data_question_go), new ClearClickListener(fragment));
		builder.setNegativeButton(res.getString(R.string.cancel), null);
		builder.show();
	}

	/**
	 * Same confirmation pattern for user data, with the user data folder named in the message.
	 */
	static void confirmWipeUserData(final ServiceFragment fragment) {
		final SkiApplication app = fragment.mainActivity.getApp();
		final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.mainActivity);
		final Resources res = fragment.mainActivity.getResources();
		builder.setTitle(res.getString(R.string.wipe_user_data_question_title));
		builder.setMessage(res.getString(R.string.wipe_user_data_question_message1) + " \"" + app.getLocationSource().backupName() + "\"" + res.getString(R.string.wipe_user_data_question_message2));
		builder.setCancelable(true);
		builder.setPositiveButton(res.getString(R.string.wipe_user_data_question_go), new DialogDismissListener(fragment));
		builder.setNegativeButton(res.getString(R.string.cancel), null);
		builder.show();
	}

	/**
	 * Starts a WipeAppDataTask on the log directory; its OK goes to DismissClickListener.
	 */
	static void wipeAppData(final ServiceFragment fragment) {
		final SkiApplication app = fragment.mainActivity.getApp();
		final ContentStorage content = app.getLocationSource();
		final BackupManager backupMgr = new BackupManager(content, app.getVersionCode());
		final File internalDir = content.logDir();
		final BackupTask task = new WipeAppDataTask(fragment.mainActivity, content, backupMgr, internalDir);
		task.setOkListener(new DismissClickListener(fragment));
		task.start();
	}

	/**
	 * Starts a WipeUserDataTask on the folder named by backupName.
	 */
	static void wipeUserData(final ServiceFragment fragment) {
		final SkiApplication app = fragment.mainActivity.getApp();
		final ContentStorage content = app.getLocationSource();
		final BackupManager backupMgr = new BackupManager(content, app.getVersionCode());
		final BackupTask task = new WipeUserDataTask(fragment.mainActivity, backupMgr, new File(content.backupName()));
		task.setOkListener(new CancelClickListener(fragment));
		task.start();
	}

	/**
	 * Verifies a backup using the same flag rule as importBackup. No OK listener is set here.
	 */
	final void startVerifyBackup(final BackupFile backupFile) {
		final SkiApplication app = this.mainActivity.getApp();
		final ContentStorage content = app.getLocationSource();
		final boolean isZipArchive = backupFile.getExtension().equals(".zip") && app.isDevBuild();
		final BackupManager mgr = new BackupManager(content, app.getVersionCode());
		final VerifyBackupTask tsk = new VerifyBackupTask(this.mainActivity, mgr, backupFile, !isZipArchive);
		tsk.start();
	}

	/**
	 * Shows the backup's name and asks for confirmation. The positive button goes through
	 * ImportBackupClickListener to importBackup.
	 */
	final void confirmImport(final BackupFile backupFile) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
		final Resources res = this.mainActivity.getResources();
		builder.setTitle(res.getString(R.string.import_backup_question_title));
		builder.setMessage(res.getString(R.string.import_backup_question_message1) + " \"" + backupFile.getName() + "\"" + res.getString(R.string.import_backup_question_message2));
		builder.setCancelable(true);
		builder.setPositiveButton(res.getString(R.string.import_backup_question_go), new ImportBackupClickListener(this, backupFile));
		builder.setNegativeButton(res.getString(R.string.cancel), null);
		builder.show();
	}

	@SuppressLint("DefaultLocale")
	final void startImport(final BackupFile backupFile) {
		final SkiApplication app = this.mainActivity.getApp();
		final ContentStorage content = app.getLocationSource();
		// The non-short-circuit & evaluates getExtension even on release builds. The result is
		// true only for a ".zip" file on a dev build.
		final boolean isEncrypted = app.isDevBuild() & backupFile.getExtension().equals(".zip");
		final BackupManager backupManager = new BackupManager(content, app.getVersionCode());
		// Runs a CreateBackupTask for the given file with the negated flag; its OK goes to
		// ConfirmClickListener2.
		final BackupTask task = new CreateBackupTask(this.mainActivity, content, backupManager, backupFile, !isEncrypted);
		task.setOkListener(new ConfirmClickListener2(this));
		task.start();
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (this.getActivity() != this.mainActivity) {
			throw new IllegalStateException("this fragment class must be used within same MainSwipeActivity as passed to the constructor.");
		}
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent intentData) {
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Looks up the label views used by updateSizeLabels and attaches a listener to each
		// button. Only the refresh button's listener, RefreshClickListener, is shown to call
		// updateSizeLabels.
		this.rootView = inflater.inflate(R.layout.main_service_fragment, container, false);
		this.appDataSizeText = (TextView) this.rootView.findViewById(R.id.appDataSizeText);
		this.userDataFolderText = (TextView) this.rootView.findViewById(R.id.userDataFolderText);
		this.userDataSizeText = (TextView) this.rootView.findViewById(R.id.userDataSizeText);
		this.refreshButton = (Button) this.rootView.findViewById(R.id.refreshButton);
		this.createBackupButton = (Button) this.rootView.findViewById(R.id.createBackupButton);
		this.verifyBackupButton = (Button) this.rootView.findViewById(R.id.verifyBackupButton);
		this.importBackupButton = (Button) this.rootView.findViewById(R.id.importBackupButton);
		this.wipeAppDataButton = (Button) this.rootView.findViewById(R.id.wipeAppDataButton);
		this.wipeUserDataButton = (Button) this.rootView.findViewById(R.id.wipeUserDataButton);
		this.refreshButton.setOnClickListener(new RefreshClickListener(this));
		this.createBackupButton.setOnClickListener(new ActionClickListener(this));
		this.verifyBackupButton.setOnClickListener(new EnableClickListener(this));
		this.importBackupButton.setOnClickListener(new DisableClickListener(this));
		this.wipeAppDataButton.setOnClickListener(new RefreshClickListener2(this));
		this.wipeUserDataButton.setOnClickListener(new ResetClickListener2(this));
		return this.rootView;
	}

	public ServiceFragment(final MainSwipeActivity mainSwipeActivity) {
		super();
		this.mainActivity = mainSwipeActivity;
	}

	/**
	 * Labels are recomputed each time the page resumes, so changes made by tasks or outside the
	 * app show up.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		this.updateSizeLabels();
	}
}
