/*
 * Turns GCM callbacks into on-screen status messages and system notifications. Registration
 * forwards the new id to ServerUtilities, and unregistration reaches the server only when
 * GCMRegistrar says the device is registered there. Every callback echoes a status string through
 * CommonUtilities.displayMessage, and incoming or deleted messages also become notifications
 * through generateNotification. generateNotification keeps a counter in shared preferences and
 * uses it as both the notification id and the PendingIntent request code, so earlier notifications
 * stay separate. Tapping a notification opens AnnuaireOPT with the message and link as extras.
 */
package pf.isi.annuaireOPT;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import pf.isi.annuaireOPT.utils.CommonUtilities;
import pf.isi.annuaireOPT.utils.ServerUtilities;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * The tag is used only by the log calls in onUnregistered and onError.
     */
    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";

    /**
     * The base class is given the sender id whose messages this service handles.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        // The status string is shown before the id is sent, so the user sees it even if the server
        // call is slow.
        CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
        ServerUtilities.register(context, registrationId);
    }

    /**
     * Method called on device unregistered
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
        // The registrar's flag records whether the server was told about this device; without it
        // there is nothing to undo on the server, so the callback is only logged.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        } else {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    /**
     * Method called on Receiving a new message
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	// getStringExtra returns null when the message has no such key, and that null is passed on
    	// to the display and the notification.
    	String message = intent.getStringExtra("message");
    	String linkUrl = intent.getStringExtra("linkUrl");
    	CommonUtilities.displayMessage(context, message);
    	// notifies user
        generateNotification(context, message, linkUrl);
    }

    /**
     * Method called on receiving a deleted message
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        // total is formatted into the gcm_deleted string; the notification that follows gets an
        // empty link url because there is no page to open.
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);
        // notifies user
        generateNotification(context, message, "");
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
        // The error is both logged and shown to the user as a formatted message.
        Log.i(TAG, "Received error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    /**
     * Method called on Recoverable Error
     * */
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // display message
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
        // The base class's return value decides whether GCM retries the failed operation.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Create a notification to inform the user that server has sent a message.
     */
    public static void generateNotification(Context context, String message, String linkUrl) {
    	// Activity.class.getSimpleName() is the constant "Activity", so every call reads and
    	// writes the same private preferences file.
    	SharedPreferences prefs = context.getSharedPreferences(Activity.class.getSimpleName(), Context.MODE_PRIVATE);
    	// The counter starts at 0 when it was never stored; for example a stored 3 gives
    	// notification id 3 and request code 3, and 4 is written back at the end.
    	int notificationNumber = prefs.getInt("notificationNumber", 0);
    	// intent to open the app page associated with link url
        Intent intent = new Intent(context, AnnuaireOPT.class);
        // These extras are what AnnuaireOPT receives when the notification is tapped;
        // loadedFromNotification marks that origin.
        intent.putExtra("linkUrl", linkUrl);
        intent.putExtra("message", message);
        intent.putExtra("loadedFromNotification", true);
        // If AnnuaireOPT is already in the task, activities above it are cleared and the existing
        // instance gets the intent instead of a new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // Because each call has its own request code, FLAG_UPDATE_CURRENT does not overwrite the
        // extras held by earlier notifications' PendingIntents.
        PendingIntent notificationIntent = PendingIntent.getActivity(context, notificationNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // BigTextStyle lets the full message show when expanded, while setContentText gives the
        // one-line collapsed text; auto-cancel removes it when tapped.
        NotificationCompat.Builder builder =
        	new NotificationCompat.Builder(context)
        		.setSmallIcon(R.drawable.logo_opt)
        		.setContentTitle("Annuaire OPT")
        		.setStyle(new NotificationCompat.BigTextStyle()
        			.bigText(message))
        		.setContentText(message)
        		.setAutoCancel(true);
        
        builder.setContentIntent(notificationIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A new id on each call means a new notification is added rather than replacing the last
        // one.
        notificationManager.notify(notificationNumber, builder.build());
        
        // update notification number
        SharedPreferences.Editor editor = prefs.edit();
        // Pre-increment stores the id the next call will use; commit writes it synchronously
        // before the method returns.
        editor.putInt("notificationNumber", ++notificationNumber);
        editor.commit();
    }
}
