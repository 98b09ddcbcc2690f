/*
 * Dialog button handler that calls VoiceAnnouncer.openGoogleTtsInstall with the context given at
 * construction; it does not dismiss the dialog itself.
 */
package pellera.skiapp;

import android.content.Context;
import android.content.DialogInterface;

final class ClearDataClickListener implements DialogInterface.OnClickListener {

	private Context context;

	ClearDataClickListener(final Context context) {
		this.context = context;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		VoiceAnnouncer.openGoogleTtsInstall(context);
	}

}
