package pf.isi.annuaireOPT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests share: running the app's AsyncTasks and threads, and following its screens. */
final class AppTestSupport {

    private static PausedExecutorService background;

    private AppTestSupport() {
    }

    /** AsyncTasks wait until {@link #runTasks()}; call before the screen is built. */
    static void holdTasks() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs the waiting AsyncTasks and what they post, until none is left. */
    static void runTasks() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For the app's plain threads (downloads, list updates): waits up to 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The activity that {@code from} started last must be {@code screen}: builds it from that intent. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Clicks a row of the screen's list as a user would. */
    static void tap(ListActivity screen, int position) {
        shadowOf(screen.getListView()).populateItems();
        shadowOf(screen.getListView()).performItemClick(position);
    }

    /** Clicks a button of an alert dialog and runs what it posts. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The items of a list, as text. */
    static String items(ListAdapter list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            items.add(list.getItem(i));
        return items.toString();
    }

    /** The texts of the views in a group, such as a dialog's buttons. */
    static String texts(ViewGroup views) {
        List<CharSequence> texts = new ArrayList<>();
        for (int i = 0; i < views.getChildCount(); i++)
            texts.add(((TextView) views.getChildAt(i)).getText());
        return texts.toString();
    }

    static void offline() {
        ConnectivityManager connexion = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connexion).setActiveNetworkInfo(null);
    }
}
