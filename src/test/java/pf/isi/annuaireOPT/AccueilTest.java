/*
 * Robolectric tests of the Accueil launch activity's location-permission flow. They cover asking
 * for the permission, showing a rationale dialog when the system says to, and moving straight on
 * when the permission is already granted. Each path is checked by which permission request was
 * recorded, whether the LocationUpdate service was started, and whether AnnuaireOPT opens after a
 * delay.
 */
package pf.isi.annuaireOPT;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import pf.isi.annuaireOPT.utils.LocationUpdate;

/** Job 1: the launch. */
@RunWith(RobolectricTestRunner.class)
public class AccueilTest {

    private static final String[] LOCATION = { ACCESS_FINE_LOCATION };

    @Test
    public void launchAsksForLocationThenOpensTheSearchScreen() {
        Accueil accueil = Robolectric.buildActivity(Accueil.class).setup().get();
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(accueil).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(accueil).clearNextStartedActivities(); // the system's prompt

        // a refusal continues too
        accueil.onRequestPermissionsResult(1, LOCATION, new int[] { PackageManager.PERMISSION_DENIED });
        // The service start is checked right after the answer, while no activity has started yet,
        // because opening AnnuaireOPT waits on the main looper.
        assertTrue(startedServices().contains(LocationUpdate.class.getName()));
        assertNull(shadowOf(accueil).getNextStartedActivity());

        // Advancing the main looper by two seconds lets the delayed start of AnnuaireOPT run;
        // Accueil is then expected to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(accueil).getNextStartedActivity();
        assertEquals(AnnuaireOPT.class.getName(), next.getComponent().getClassName());
        assertTrue(accueil.isFinishing());
    }

    @Test
    public void rationaleDialogStaysUntilOkAsksAgain() {
        // Making the package manager report that a rationale should be shown sends onCreate to the
        // dialog instead of a direct request, so no request is recorded before Ok.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        Accueil accueil = Robolectric.buildActivity(Accueil.class).setup().get();
        assertNull(shadowOf(accueil).getLastRequestedPermission());

        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        rationale.onBackPressed(); // only Ok leaves it
        assertTrue(rationale.isShowing());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the looper runs the work posted by the Ok click before the new request is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(accueil).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void grantedPermissionGoesStraightToTheSplash() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        Accueil accueil = Robolectric.buildActivity(Accueil.class).setup().get();
        assertNull(shadowOf(accueil).getLastRequestedPermission());
        assertTrue(startedServices().contains(LocationUpdate.class.getName()));
    }

    /**
     * Drains every queued started-service intent into a space-separated string of class names, so
     * contains() finds the service whatever order it was started in. Draining also empties the
     * queue for any later call.
     */
    private static String startedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        StringBuilder names = new StringBuilder();
        for (Intent started = app.getNextStartedService(); started != null; started = app.getNextStartedService())
            names.append(started.getComponent().getClassName()).append(' ');
        return names.toString();
    }
}
