package pf.isi.annuaireOPT.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bannière publicitaire OpenX : affiche la bannière de la zone, téléchargée depuis le serveur de
 * publicité, et en garde une copie OPT_<zone>_pub.png dans le cache pour l'affichage hors connexion.
 */
public class OpenXWidget extends ImageView implements ImageReceivedCallback {

	private String server;
	private int zoneId;

	public OpenXWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * Lance le téléchargement de la bannière de la zone sur le serveur donné par setServer.
	 */
	public void setZoneId(int zoneId) {
		this.zoneId = zoneId;
		new ImageReceiverNoCache("http://" + server + "/avw.php?zoneid=" + zoneId, this, this);
	}

	@Override
	public void onImageReceived(ImageDisplayer output) {
		if (output.getBitmap() == null)
			return;
		File cache = new File(getContext().getCacheDir(), "OPT_" + zoneId + "_pub.png");
		try {
			FileOutputStream out = new FileOutputStream(cache);
			output.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		post(output);
	}
}
