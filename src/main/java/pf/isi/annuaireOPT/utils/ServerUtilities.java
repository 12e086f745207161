/*
 * Registers or unregisters a push id with the application server by POSTing it form-encoded, then
 * records success in GCMRegistrar's registered-on-server flag. Only a 200 response counts as
 * success. On any other status or an I/O failure, the flag is left unchanged.
 */
package pf.isi.annuaireOPT.utils;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Inscription et désinscription de l'appareil (son id de push) auprès du serveur de l'application.
 */
public final class ServerUtilities {

	private static final String SERVER_URL = "https://www.directory.example/gcm_server";

	/**
	 * @return true quand le serveur a enregistré l'id
	 */
	public static boolean register(Context context, String regId) {
		if (post(SERVER_URL + "/register.php", regId)) {
			GCMRegistrar.setRegisteredOnServer(context, true);
			return true;
		}
		return false;
	}

	public static void unregister(Context context, String regId) {
		if (post(SERVER_URL + "/unregister.php", regId))
			GCMRegistrar.setRegisteredOnServer(context, false);
	}

	private static boolean post(String endpoint, String regId) {
		try {
			HttpURLConnection connexion = (HttpURLConnection) new URL(endpoint).openConnection();
			connexion.setDoOutput(true);
			connexion.setRequestMethod("POST");
			connexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = connexion.getOutputStream();
			// The id is URL-encoded as UTF-8, so characters such as + or = reach the server intact
			// in the regId field.
			out.write(("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8"));
			out.close();
			int status = connexion.getResponseCode();
			connexion.disconnect();
			// Any status other than 200, including other 2xx codes, returns false.
			return status == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
