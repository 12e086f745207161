/*
 * Downloads one image over HTTP on its own thread, decodes it into a Bitmap and passes it to the
 * callback, paired with the target ImageView in an ImageDisplayer. Nothing is cached, so each
 * instance fetches its URL once. On an I/O error the stack trace is printed and the callback is
 * not called.
 */
package pf.isi.annuaireOPT.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageReceiverNoCache extends Thread {

	String url;
	ImageView view;
	ImageReceivedCallback callback;
	private int IO_BUFFER_SIZE = 8 * 1024;

	// The download starts as soon as the receiver is created
	public ImageReceiverNoCache(String url, ImageReceivedCallback callback,
			ImageView view) {

		this.url = url;
		this.callback = callback;
		this.view = view;
		// The fields are set before start(), so run() on the new thread sees them.
		start();

	}

	@Override
	public void run() {

		InputStream in = null;
		BufferedOutputStream out = null;
		try {
			URL uri = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) uri
					.openConnection();
			urlConnection.connect();
			in = urlConnection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(in,
					IO_BUFFER_SIZE);
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			// The whole response is held in memory before decoding.
			copy(bis, out);
			out.flush();
			byte[] data = dataStream.toByteArray();

			// decodeByteArray returns null when the bytes are not a decodable image, and that null
			// still reaches the callback.
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			bis.close();
			in.close();
			urlConnection.disconnect();
			ImageDisplayer output = new ImageDisplayer(view, bitmap);
			// Runs on this download thread, not the UI thread.
			callback.onImageReceived(output);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		// read returns -1 at end of stream, and a short read writes only the bytes it got.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}
}
