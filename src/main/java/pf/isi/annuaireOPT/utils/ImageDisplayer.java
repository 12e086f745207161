package pf.isi.annuaireOPT.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Affiche une image téléchargée dans sa vue ; à lancer sur le thread de l'interface.
 */
public class ImageDisplayer implements Runnable {

	private ImageView view;
	private Bitmap bitmap;

	public ImageDisplayer(ImageView view, Bitmap bitmap) {
		this.view = view;
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public void run() {
		view.setImageBitmap(bitmap);
	}
}
