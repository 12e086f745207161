package pf.isi.annuaireOPT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pf.isi.annuaireOPT.utils.LocationUpdate;
import pf.isi.annuaireOPT.utils.OptVariables;
import pf.isi.annuaireOPT.utils.ServerUtilities;

/*
 * Ecran d'accueil de l'appli, lance l'annuaire au bout de 2 secondes
 */
public class Accueil extends Activity {

    /**
     * Anonymous listeners and runnables below use this alias, because `this` inside them is the
     * inner object rather than the activity.
     */
    private final Accueil ACTIVE_INSTANCE = this;
    private Intent mAnnuaireOPT;
    private Tracker mTracker;

    private NetworkInfo networkInfo;
    private ConnectivityManager connexion;
    AsyncTask<Void, Void, Void> mRegisterTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        /*
         * doit être appelé pour tous les changements de configuration
         */
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set throws
        // an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        /*
         * écran d'accueil
         */
        ACTIVE_INSTANCE.setContentView(R.layout.accueil);
        mAnnuaireOPT = new Intent(ACTIVE_INSTANCE, AnnuaireOPT.class);
        mAnnuaireOPT.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle extras = getIntent().getExtras();
        // Notification fields are copied only when the launching intent carries
        // loadedFromNotification set to true. A missing extras bundle or a false flag leaves
        // mAnnuaireOPT without them.
        if(extras != null && extras.getBoolean("loadedFromNotification", false) == true) {
            mAnnuaireOPT.putExtra("linkUrl",   extras.getString("linkUrl"));
            mAnnuaireOPT.putExtra("message",   extras.getString("message"));
            mAnnuaireOPT.putExtra("loadedFromNotification", true);
        }

        //on compte le nombre de fois où l'application est lancée
        mTracker = ((OptVariables)getApplication()).getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AnnuaireOPT_V2")
                .setAction("start")
                .setLabel("Android")
                .build());

       /* *****************************
        *   !! NOTIFICATIONS !!
        * *****************************
        */
        connexion = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // On regarde si on est connecté au réseau internet ou pas
        networkInfo = connexion.getActiveNetworkInfo();
        // GCM registration is attempted only with an active connection; an offline launch skips it
        // until the next start.
        if (networkInfo != null && networkInfo.isConnected()) {
            register_gcm();
        }

        // Every path out of checkPermissions ends in splashScreen, either at once or through
        // onRequestPermissionsResult, so the directory never opens before the permission question
        // is settled.
        checkPermissions();
    }

    /**
     * With the rationale dialog, nothing happens until the user presses Ok and answers the system
     * prompt.
     */
    private void checkPermissions() {
        /*
        * On vérifie qu'on a la permission
        */
        if(ContextCompat.checkSelfPermission(ACTIVE_INSTANCE, Manifest.permission.ACCESS_FINE_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED){
            /*
            * On vérifie qu'on a 'ignoré' la fenêtre qui demandait la permission
            */
            if(ActivityCompat.shouldShowRequestPermissionRationale(ACTIVE_INSTANCE,
                                                                    Manifest.permission.ACCESS_FINE_LOCATION)){
                /*
                * Si oui on montre une fenêtre avec les explications et un bouton ok
                */
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                AlertDialog alert = dialog
                        .setTitle(R.string.permission_title)
                        .setMessage(R.string.permission_text)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /*
                                * La méthode qui demande la permission
                                */
                                ActivityCompat.requestPermissions(ACTIVE_INSTANCE,
                                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                                1);
                            }
                        }).create();

                alert.show();
            }
            else {
                /*
                * Sinon on demande directement
                */
                ActivityCompat.requestPermissions(ACTIVE_INSTANCE,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
            }
        }
        else {
            /*
            * On a la permission, on lance l'écran de chargement
            */
            splashScreen();
        }
    }

    /**
     * requestCode and grantResults are ignored, so a refusal also continues to the directory.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        /*
        * La callback qui agit sur la permission
        * On lance l'écran de démarrage quel que soit le résultat.
        */
        splashScreen();
    }

    /**
     * The location service is started whatever the permission outcome.
     */
    private void splashScreen() {
        /*
        * On démarre le service de localisation
        */
        startService(new Intent(ACTIVE_INSTANCE, LocationUpdate.class));
        /*
        * On met en place l'écran de démarrage (logo)
        * On attend 2 secondes puis on lance l'activité AnnuaireOPT
        */
        Handler handler = new Handler();
        // The Handler is created on the UI thread, so run() executes there after 2000 ms. finish()
        // keeps the splash screen out of the back stack.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ACTIVE_INSTANCE.startActivity(mAnnuaireOPT);
                ACTIVE_INSTANCE.finish();
            }
        }, 2000);
    }

    @Override
    public void onDestroy() {
        /*
         * Appelé avant que l'activité soit détruite
         */
        super.onDestroy();

    }

    /**
     * An empty registration id means the device has no GCM registration yet. A non-empty id is
     * then checked against the app server's record.
     */
    private void register_gcm(){
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);

        // Make sure the manifest permissions was properly set
        GCMRegistrar.checkManifest(this);

        final String regId = GCMRegistrar.getRegistrationId(this);

        if (regId.equals("")) {
            // Automatically registers application on startup.
            GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
        } else {
            // Device is already registered on GCM, check server.
            if (!GCMRegistrar.isRegisteredOnServer(this)) {
                // Try to register again, but not on the UI thread.
                final Context context = this;
                // The server call is network I/O, so it runs on an AsyncTask. mRegisterTask holds
                // it until onPostExecute clears it.
                mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        boolean registered =
                                ServerUtilities.register(context.getApplicationContext(), regId);
                        // At this point all attempts to register with the app
                        // server failed, so we need to unregister the device
                        // from GCM - the app will try to register again when
                        // it is restarted.
                        if (! registered) {
                            // Dropping the GCM registration after a server failure makes the next
                            // launch take the register() branch again.
                            GCMRegistrar.unregister(context.getApplicationContext());
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        mRegisterTask = null;
                    }

                };
                mRegisterTask.execute(null, null, null);
            }
        }
    }
}
