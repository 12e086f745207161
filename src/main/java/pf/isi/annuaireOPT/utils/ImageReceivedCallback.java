package pf.isi.annuaireOPT.utils;

/**
 * Called once an image has been downloaded, with the view and bitmap to
 * display.
 */

public interface ImageReceivedCallback {
    /**
     * Invoked from the download thread, so any view work must be handed to the UI thread.
     */
    void onImageReceived(ImageDisplayer output);
}
