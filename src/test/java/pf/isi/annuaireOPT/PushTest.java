/*
 * Checks push notifications under Robolectric by sending the GCM broadcasts to the app, then
 * having gcm() build GCMIntentService for each intent the receiver started and call onHandleIntent
 * on it. Registration and unregistration are checked against the ids AnnuaireServer holds and the
 * flags GCMRegistrar keeps. Messages are checked against the notifications posted, and taps by
 * building the screen their PendingIntent carries. assertLink consumes the screen's next started
 * activity, so each screen is checked once.
 */
package pf.isi.annuaireOPT;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pf.isi.annuaireOPT.AppTestSupport.holdTasks;
import static pf.isi.annuaireOPT.AppTestSupport.next;
import static pf.isi.annuaireOPT.AppTestSupport.runTasks;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;

import java.time.Duration;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import pf.isi.annuaireOPT.stub.AnnuaireServer;

/** Job 12: push notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The link that message notifications carry; assertLink expects the screen to open it with
     * ACTION_VIEW.
     */
    private static final String LINK = "https://www.directory.example/actualites";

    /**
     * GCMRegistrar state, broadcasts and the started services all go through this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AnnuaireServer server;

    @Before
    public void startServer() throws Exception {
        server = AnnuaireServer.start();
        holdTasks();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void firstStartRegistersWithTheAppServerAndUnregistrationTellsIt() {
        // The first Accueil start registers with GCM; gcm() runs the service calls that send the
        // id to the server and show the registered toast.
        Robolectric.buildActivity(Accueil.class).setup();
        gcm();
        String id = GCMRegistrar.getRegistrationId(app);
        assertEquals(Set.of(id), server.registeredIds());
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        assertEquals(app.getString(R.string.gcm_registered), ShadowToast.getTextOfLatestToast());

        // Unregistering goes through the same service path and must remove the id from the server
        // and clear the flag.
        GCMRegistrar.unregister(app);
        gcm();
        assertEquals(Set.of(), server.registeredIds());
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void laterStartSendsTheIdAgainOrUnregistersWhenTheServerFails() throws Exception {
        server.close(); // down at the first start: GCM gives an id the server lacks
        Robolectric.buildActivity(Accueil.class).setup();
        gcm();
        String id = GCMRegistrar.getRegistrationId(app);
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));

        // A later start finding an id not yet on the server sends it again through an AsyncTask,
        // hence runTasks rather than gcm().
        server = AnnuaireServer.start();
        Robolectric.buildActivity(Accueil.class).setup();
        runTasks();
        assertEquals(Set.of(id), server.registeredIds());
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));

        server.close(); // down again, and the id lost there
        // With the flag cleared and the server down, the new attempt fails and the app unregisters
        // from GCM, which clears the id and shows the unregistered toast.
        GCMRegistrar.setRegisteredOnServer(app, false);
        Robolectric.buildActivity(Accueil.class).setup();
        runTasks();
        gcm();
        assertEquals("", GCMRegistrar.getRegistrationId(app));
        assertEquals(app.getString(R.string.gcm_unregistered), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageNotificationOpensTheSearchScreenOnItsLink() {
        // The message extra becomes the text of a notification titled with the app name.
        receive(new Intent().putExtra("message", "Nouvel annuaire").putExtra("linkUrl", LINK));
        Notification shown = notifications().getNotification(0);
        assertEquals("Annuaire OPT", shadowOf(shown).getContentTitle());
        assertEquals("Nouvel annuaire", shadowOf(shown).getContentText());

        // The notification opens the search screen, which at once starts a view of the link.
        AnnuaireOPT search = tap(shown);
        assertLink(search);
    }

    @Test
    public void deletedMessagesErrorsAndOpenScreensAreHandled() {
        // Received first, the deleted_messages notification is number 0 and shows the count;
        // tapping it opens the search screen but starts nothing.
        receive(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        receive(new Intent().putExtra("message", "Second").putExtra("linkUrl", LINK));
        assertEquals(2, notifications().size());
        Notification deleted = notifications().getNotification(0);
        assertEquals(app.getString(R.string.gcm_deleted, 3), shadowOf(deleted).getContentText());
        assertNull(shadowOf(tap(deleted)).getNextStartedActivity());

        // a screen open already gets the tapped notification as a new intent
        ActivityController<AnnuaireOPT> open = Robolectric.buildActivity(AnnuaireOPT.class).setup();
        // newIntent hands the second notification's saved intent to an already built screen, which
        // must still open the link.
        open.newIntent(shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent());
        assertLink(open.get());

        // Accueil launched from a notification hands its extras on
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Intent launch = new Intent(app, Accueil.class).putExtra("loadedFromNotification", true).putExtra("linkUrl", LINK);
        Accueil accueil = Robolectric.buildActivity(Accueil.class, launch).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertLink(next(accueil, AnnuaireOPT.class));

        // A registration broadcast carrying an error makes the service show the error toast with
        // that code.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("error", "ACCOUNT_MISSING"));
        gcm();
        assertEquals(app.getString(R.string.gcm_error, "ACCOUNT_MISSING"), ShadowToast.getTextOfLatestToast());
    }

    /** GCM hands a message to the app's receiver. */
    private void receive(Intent message) {
        // The action and package send the broadcast to this app's GCM receiver only.
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
        gcm();
    }

    /** Runs the GCMIntentService calls that the GCM receiver started. */
    private void gcm() {
        // Idling first lets the receiver run; the services it started are then drained one by one,
        // only GCMIntentService ones handled, and the last idle runs what handling posted.
        shadowOf(getMainLooper()).idle();
        ShadowApplication shadow = shadowOf(app);
        for (Intent started = shadow.getNextStartedService(); started != null; started = shadow.getNextStartedService()) {
            if (started.getComponent().getClassName().equals(GCMIntentService.class.getName()))
                Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        }
        shadowOf(getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Taps the notification: builds the screen its intent opens. */
    private static AnnuaireOPT tap(Notification tapped) {
        // getSavedIntent reads the intent the PendingIntent wraps without sending it.
        Intent intent = shadowOf(tapped.contentIntent).getSavedIntent();
        assertEquals(AnnuaireOPT.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AnnuaireOPT.class, intent).setup().get();
    }

    private static void assertLink(Activity screen) {
        // Consumes the screen's next started activity.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(LINK), view.getData());
    }
}
