package pf.isi.annuaireOPT.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Messages du push montrés à l'utilisateur.
 */
public final class CommonUtilities {

	/**
	 * Affiche le message en toast. Les rappels du push arrivent sur un autre thread, d'où le
	 * passage par le thread principal.
	 */
	public static void displayMessage(final Context context, final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
