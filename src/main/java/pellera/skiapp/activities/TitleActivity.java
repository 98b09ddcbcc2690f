/*
 * Title screen that stays visible until several start-up steps finish, then moves on to
 * MainSwipeActivity. A Handler re-runs checkAndProceed every 250 ms. Each pass starts the listener
 * notification and the licence check once, then proceeds only when the agreement and licence
 * results have arrived through onMessage and onLicenceCheckResult and two seconds have passed
 * since the first resume. The finishing flag makes proceedToMain run once, and it may show an
 * upgrade or agreement dialog first. When the application is already running, every flag is preset
 * and the screen is skipped.
 */
package pellera.skiapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import pellera.skiapp.AppDialogs;
import pellera.skiapp.ErrorListener;
import pellera.skiapp.MessageListener;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.data.error.LicenceCheckException;
import pellera.skiapp.lite.R;
import pellera.skiapp.storage.ContentStorage;

/**
 * Title screen
 */
public class TitleActivity extends Activity implements MessageListener {
	SkiApplication app;
	private ContentStorage licence;
	private boolean retryAllowed;
	private boolean licenceChecked;
	boolean licenceOk;
	private boolean checkStarted;
	boolean agreementOk;
	private boolean resumedOnce;
	private boolean minimumTimeElapsed;
	private boolean finishing;
	private long startTime;

	private final Handler handler = new Handler();
	private final Runnable delayedCheck = new TitleRunnable(this);

	private final ErrorListener licenceCallback = new ErrorCallback(this);

	/**
	 * proceeds once all startup checks are done and the minimum display time has elapsed,
	 * otherwise schedules the next check
	 */
	final void checkAndProceed() {

		if (!checkStarted) {
			checkStarted = true;
			((SkiApplication) getApplication()).notifyListener(this);
		}
		if (!licenceChecked) {
			licenceChecked = true;

			app.getLocationSource().startSilently(this, licenceCallback, false);
		}

		long currentTime = System.currentTimeMillis();

		// The delay is measured from startTime, which onResume resets on the first resume. For
		// example, a check at 1750 ms gives a delay of 250 ms, so the screen waits; at 2000 ms or
		// later the delay is zero or less. The |= keeps the flag true once it has been reached.
		long delay = MINIMUM_TIMEOUT - (currentTime - startTime);
		minimumTimeElapsed |= delay <= 0 && resumedOnce;

		// Any missing condition reschedules the check, so polling goes on until all are met or
		// onDestroy removes the callback.
		if (checkStarted && agreementOk && licenceChecked && licenceOk && minimumTimeElapsed) {
			// start, initially
			if (!finishing) {
				finishing = true;

				proceedToMain();
			}
		} else {
			// schedule next time
			scheduleCheck();
		}
	}

	static void onLicenceCheckResult(TitleActivity activity, Exception e) {
		// On any error a failure dialog is shown and licenceOk stays false, so the polling loop
		// never proceeds.
		if (e != null) {
			if (e instanceof LicenceCheckException) {
				AppDialogs.showLicenceCheckFailedDialog(activity);
				return;
			}
			AppDialogs.showLicenceCheckFailedDialog(activity);
			return;
		}
		activity.licenceOk = true;
		activity.checkAndProceed();
	}

	static void showLicenceDowngradeDialog(TitleActivity activity, String description) {
		// Resets the app's licence before showing a non-cancelable dialog. Its neutral button
		// passes the description on to the support e-mail.
		if (!activity.isFinishing()) {
			activity.app.resetLicence();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getResources().getString(R.string.licence_downgrade_dialog_title));
			builder.setMessage(activity.getResources().getString(R.string.licence_downgrade_dialog_message));
			builder.setPositiveButton(activity.getResources().getString(R.string.ok), new ConfirmClickListener(activity));
			builder.setNeutralButton(activity.getResources().getString(R.string.license_support_send_email),
					new EmailSupportClickListener(activity, description));
			builder.setCancelable(false);
			builder.show();
		}
	}

	/**
	 * Offers a support e-mail that carries the message. The start-up state is left unchanged.
	 */
	static void sendErrorReport(TitleActivity activity, String message) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle e-mail. If none is
		// installed, a toast is shown instead.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.email) });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.licence_support_subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Response: \"" + message + "\"\n");
		try {
			activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.mail_chooser_title)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, activity.getString(R.string.mail_no_clients), Toast.LENGTH_SHORT).show();
		}
	}

	private void scheduleCheck() {
		handler.postDelayed(delayedCheck, 250);
	}

	final void proceedToMain() {
		final boolean isAgreed = app.getController().isAgreementRecent();

		// The finishing flag is set only by checkAndProceed after every condition holds, so a call
		// made any other way returns without acting.
		if (isFinishing())
			return;
		if (!finishing)
			return;

		if (isAgreed) {
			// The upgrade dialog appears only when the pro unlock is set, the build's version_type
			// is 0 (shown with the lite logo in onCreate) and the application is not running yet.
			boolean purchaseCheckNeeded = licence.getProUnlocked()
					&& getResources().getInteger(R.integer.version_type) == 0
					&& !app.isRunning();

			if (purchaseCheckNeeded) {

				// show an alert to launch upgrade
				showUpgradeDialog();
			} else {
				startMainActivity();
			}

		} else {
			// let user agree before Main Activity
			showAgreementDialog();
		}
	}

	private void showUpgradeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.use_pro_dialog_title));
		builder.setMessage(getResources().getString(R.string.use_pro_dialog_message));
		builder.setPositiveButton(getResources().getString(R.string.use_pro_dialog_positive), new RetryClickListener(this));
		builder.setNegativeButton(getResources().getString(R.string.use_pro_dialog_negative), new ProLaunchClickListener(this));
		builder.setCancelable(false);
		builder.show();
	}

	final void startMainActivity() {
		if (isFinishing())
			return;

		Intent i = new Intent(this, MainSwipeActivity.class);
		startActivity(i);
		// Finishing the title activity removes it from the back stack, so Back from the main
		// screen does not return here.
		finish();
	}

	private void showAgreementDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.agreement_title)).setMessage(getString(R.string.agreement_message))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.agreement_message_positive), new ResetClickListener(this))
				.setNeutralButton(getString(R.string.agreement_message_negative), new FinishClickListener(this));
		builder.show();
	}

	@Override
	public final void onMessage(int result, String description) {
		if (isFinishing())
			// ignore when activity results in finishing destruction
			return;

		// Result 8 counts as agreement only when no retry is pending. After any other result,
		// retryAllowed becomes true, so the next 8 shows the licence-ok dialog once and clears the
		// flag again.
		if (result == 8 && !retryAllowed) {
			agreementOk = true;
			checkAndProceed();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			retryAllowed = result != 8;

			// Titles and buttons are chosen only for results 3, 4, 8 and 9. Any other value shows
			// a dialog that has no title, message or button and cannot be cancelled.
			switch (result) {
				case 3:
					builder.setTitle(getResources().getString(R.string.licence_retry_dialog_title));
					builder.setMessage(getResources().getString(R.string.licence_retry_dialog_message));
					break;
				case 4:
					builder.setTitle(getResources().getString(R.string.licence_fail_dialog_title));
					builder.setMessage(getResources().getString(R.string.licence_fail_dialog_message));
					break;
				case 8:
					builder.setTitle(getResources().getString(R.string.licence_ok_dialog_title));
					builder.setMessage(getResources().getString(R.string.licence_ok_dialog_message));
					break;
				case 9:
					builder.setTitle(getResources().getString(R.string.licence_error_dialog_title));
					builder.setMessage(getResources().getString(R.string.licence_error_dialog_message));
					break;
			}

			switch (result) {
				case 3:
				case 9:
					builder.setPositiveButton(getResources().getString(R.string.retry), new ReloadClickListener(this));
					break;
				case 4:
					builder.setPositiveButton(getResources().getString(R.string.app_name_pro), new ResetDataClickListener(this));
					break;
				case 8:
					builder.setPositiveButton(getResources().getString(R.string.ok), new RetryConfirmClickListener(this));
					break;
			}

			// Results 3, 4 and 9 also get a neutral button that sends the description in an error
			// report.
			if (result == 9 || result == 3 || result == 4)
				builder.setNeutralButton(getResources().getString(R.string.ok), new ErrorReportClickListener(this, description));
			builder.setCancelable(false);
			builder.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		retryAllowed = false;
		checkStarted = false;

		agreementOk = false;
		licenceChecked = false;
		licenceOk = false;
		resumedOnce = false;
		minimumTimeElapsed = false;
		finishing = false;
		startTime = System.currentTimeMillis();

		app = (SkiApplication) getApplication();
		licence = ((SkiApplication) getApplication()).getLocationSource();

		// When the application is already running, every flag is set and checkAndProceed runs at
		// once, so no layout is set and no polling is scheduled.
		if (((SkiApplication) getApplication()).isRunning()) {
			// prevent license callbacks later
			licenceChecked = true;
			checkStarted = true;
			licenceOk = true;
			agreementOk = true;
			resumedOnce = true;
			minimumTimeElapsed = true;
			checkAndProceed();

		} else {

			setContentView(R.layout.title);

			// determine image
			int foundDrawable;
			// Picks the logo by version_type: 2 uses the dev logo, 1 the pro logo, and 0 or any
			// other value the lite logo.
			switch (getResources().getInteger(R.integer.version_type)) {
				case 2:
					foundDrawable = R.drawable.big_logo_dev;
					break;
				case 1:
					foundDrawable = R.drawable.big_logo_pro;
					break;
				case 0:
					foundDrawable = R.drawable.big_logo_lite;
					break;
				default:
					// unknown version, shown as Lite
					foundDrawable = R.drawable.big_logo_lite;
			}
			ImageView image = (ImageView) findViewById(R.id.title_logo);
			if (image != null)
				image.setImageResource(foundDrawable);

			scheduleCheck();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the first resume resets startTime, so the two-second minimum counts from when the
		// screen first became visible.
		if (!resumedOnce) {
			startTime = System.currentTimeMillis();
			resumedOnce = true;
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the pending check so that it cannot run against a destroyed activity.
		handler.removeCallbacks(delayedCheck);
		super.onDestroy();
	}

	private static final int MINIMUM_TIMEOUT = 2 * 1000;
}
