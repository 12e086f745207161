/*
 * Shows the administrations stored in the local database as a filterable, fast-scrolling list, and
 * opens search results for the chosen one when the device is online. onCreate reads the names
 * through the DAO, builds an adapter indexed by initial letter, shows an online advert or a cached
 * offline image, then calls automaticUpdate, which offers a refresh once the last saved refresh is
 * more than 90 days old. A refresh, started from that reminder or from the options menu, runs
 * reinitList on a new thread. reinitList downloads JSON, stores the administrations, records the
 * time in shared preferences and restarts the activity so that the new list is read. The progress
 * dialog field is shared between the code that starts a refresh and reinitList, which dismisses it
 * on each outcome.
 */
package pf.isi.annuaireOPT;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import pf.isi.annuaireOPT.model.access.AdministrationsDAO;
import pf.isi.annuaireOPT.model.access.impl.AdministrationsDAOImpl;
import pf.isi.annuaireOPT.model.access.impl.OptDB;
import pf.isi.annuaireOPT.utils.IsiUtils;
import pf.isi.annuaireOPT.utils.OpenXWidget;
import pf.isi.annuaireOPT.utils.OptVariables;

/*
 * Liste des administrations, et lancement des résultats de recherche
 */
public class Administrations extends ListActivity {

    // La liste des réponses
    private ArrayList<String> elements;
    /**
     * Kept so that anonymous listeners and threads can reach the activity, where a plain this
     * would mean the inner object.
     */
    private Administrations ACTIVE_INSTANCE = this;
    private EditText filterText = null;
    private ConnectivityManager connexion;
    private NetworkInfo networkInfo;
    /**
     * Built in onCreate from the stored names; the text watcher filters through it.
     */
    private MyIndexerAdapter<String> adapter = null;
    /**
     * Shown before a refresh thread starts, and dismissed by reinitList or by onDestroy.
     */
    private ProgressDialog dialog;
    private Tracker mTracker;

    /**
     * Item id of the single options menu entry, matched again in onMenuItemSelected.
     */
    private static final int MENU_POS_UPDATE = 0;

    /** Nom du fichier de préférences */
    private static final String PREFS_NAME = "optSettings";
    /** Gestion des préférences */
    private static SharedPreferences settings;
    /**
     * Taken from settings before each group of writes and committed right after.
     */
    private SharedPreferences.Editor editor ;

    // Locales
    private AdministrationsDAO administrationsDatastore;
    /**
     * Opened around each DAO call and closed straight after, so no database handle stays open
     * between events.
     */
    private OptDB optDB;

    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Fast scroll is turned off while the box holds text, because the section positions
            // were computed on the full list and would not match the filtered rows. Clearing the
            // box turns it back on.
            adapter.getFilter().filter(s);
            if (s.length() > 0)
                getListView().setFastScrollEnabled(false);
            else
                getListView().setFastScrollEnabled(true);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.administrations_list);

        // Same application tracker as the start screen; used here to count searches in
        // onListItemClick.
        mTracker = ((OptVariables)getApplication()).getDefaultTracker();

        filterText = (EditText) findViewById(R.id.search_box);
        filterText.addTextChangedListener(filterTextWatcher);

        TextView title = (TextView) findViewById(R.id.headerImage);
        title.setText("Administrations");

        // On récupère les données sauvegardées
        optDB = new OptDB(ACTIVE_INSTANCE);
        administrationsDatastore = new AdministrationsDAOImpl();
        // Names come back in the DAO's order. Each name needs at least one character, since the
        // adapter indexes them by their first one.
        elements = administrationsDatastore.getAdministrations(optDB.getOptDB());
        optDB.close();

        adapter = new MyIndexerAdapter<String>(this,
                R.layout.results_admin_list, elements);
        setListAdapter(adapter);

        getListView().setFastScrollEnabled(true);
        getListView().setTextFilterEnabled(true);

        Toolbar.setup(ACTIVE_INSTANCE, 2);

        connexion = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // On regarde si on est connecté au réseau internet ou pas
        networkInfo = connexion.getActiveNetworkInfo();
        // With a connection, the advert widget is pointed at its server and zone 12. Without one,
        // an image file kept in the cache directory is shown if it can be read, and nothing is
        // shown otherwise.
        if (networkInfo != null && networkInfo.isConnected()) {
            OpenXWidget ad = (OpenXWidget)findViewById(R.id.advert);
            ad.setServer("v2.portal.example/openx/www/delivery");
            ad.setZoneId(12);
        }
        else{
            ImageView advert = (ImageView) findViewById(R.id.advertImageView);
            //on récupère le chemin vers le cache
            String cachePath= getCacheDir().toString();
            File advertImageFile = new File(cachePath, "OPT_12_pub.png");
            if (advertImageFile.canRead()) {
                advert.setBackgroundDrawable(Drawable.createFromPath(advertImageFile.getPath()));
            }
        }

        // Runs last, once the list is in place, so that any reminder dialog appears over the
        // loaded list.
        automaticUpdate();
    }

    // Gestion des évènements onClick
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // On regarde si on est connecté au réseau internet ou pas
        connexion = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connexion.getActiveNetworkInfo();

        // Search needs the network. Offline, a click only shows a toast and opens nothing.
        if (networkInfo != null && networkInfo.isConnected()) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("AnnuaireOPT_V2")
                    .setAction("search-administration")
                    .setLabel("Android")
                    .build());

            // on appelle Results_bleus_list et on lui envoie ce qui a été
            // cliqué
            Intent oAdminsResult = new Intent(ACTIVE_INSTANCE,
                    Results_bleus_list.class);
            // Read from the list's adapter rather than from elements, so that after filtering the
            // position matches the visible row.
            String item = (String) l.getAdapter().getItem(position);
            oAdminsResult.putExtra("name", item);

            //on récupère l'id de l'admin qui a été accédé
            optDB = new OptDB(ACTIVE_INSTANCE);
            // The id is resolved from the clicked name in the local database and then sent along
            // with the name.
            administrationsDatastore = new AdministrationsDAOImpl();
            //on récupère l'id de l'admin par son nom
            String itemId = administrationsDatastore.getAdministrationId(optDB.getOptDB(), item);
            optDB.close();

            oAdminsResult.putExtra("id", itemId);

            // L'admin à rechercher provient de la page d'accueil des
            // administrations
            oAdminsResult.putExtra("fromAdminPage", true);

            // Results_bleus_list receives the name, the id and the fromAdminPage flag set to true.
            startActivity(oAdminsResult);
        } else {
            Toast toast = Toast
                    .makeText(
                            ACTIVE_INSTANCE,
                            "Pour utiliser la recherche, une connexion internet est nécessaire. Veuillez vérifier que vous êtes bien connectés",
                            Toast.LENGTH_LONG);
            // The toast is centred with half of its default offsets, as are the other toasts in
            // this class.
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
                    toast.getYOffset() / 2);
            toast.show();
        }
    }

    /*
     * Création des menus
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_POS_UPDATE, 0,
                "Mise à jour de la liste");
        return true;
    }

    /*
     * Gestion des clics sur les menus
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // On regarde sur quel menu on a cliqué
        switch (item.getItemId()) {
            case MENU_POS_UPDATE:
                // On regarde si on est connecté au réseau internet ou pas
                connexion = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                networkInfo = connexion.getActiveNetworkInfo();

                // A refresh is only started when online. The progress dialog is shown on the UI
                // thread before the download thread starts, and reinitList dismisses it.
                if (networkInfo != null && networkInfo.isConnected()) {
                    // On récupère la liste d'administrations à jour

                    dialog = new ProgressDialog(ACTIVE_INSTANCE);
                    dialog.setMessage("Mise à jour en cours..");
                    dialog.show();

                    new Thread() {
                        public void run() {
                            reinitList();
                        }
                    }.start();

                } else {
                    Toast toast = Toast
                            .makeText(
                                    ACTIVE_INSTANCE,
                                    "Pour mettre à jour, une connexion internet est nécessaire. Veuillez vérifier que vous êtes bien connectés",
                                    Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
                            toast.getYOffset() / 2);
                    toast.show();
                }

                break;
            default:
                // Other items go to the framework. The handled update item falls through to return
                // true.
                return super.onMenuItemSelected(featureId, item);
        }

        return true;
    }

    /**
     * The reminder is skipped once the user has turned it off. Otherwise 90 days are added to the
     * saved refresh time, and the dialog is shown once the current time is past that point. With
     * no saved date, the default of 0 gives the epoch plus 90 days, so the reminder appears on the
     * first run.
     */
    public void automaticUpdate(){
        settings = ACTIVE_INSTANCE.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Defaults to true, so the reminder stays active until "Ne plus me rappeler" stores false.
        boolean adminReminder = settings.getBoolean("rappelerAdmin", true);
        if(adminReminder){
            Long savedDate = settings.getLong("dateMajAdmin", 0);

            Calendar savedCal = Calendar.getInstance();
            savedCal.setTimeInMillis(savedDate);
            // Calendar.add with DATE carries the days over into the following months and years.
            savedCal.add(Calendar.DATE, 90); //ajout de 90 jours

            Calendar nowCal = Calendar.getInstance();
            //si la date actuelle est supérieure à savedCal
            if(nowCal.after(savedCal)){
                FrameLayout mFrameLayout = new FrameLayout(ACTIVE_INSTANCE);
                AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(ACTIVE_INSTANCE);
                mAlertBuilder.setView(mFrameLayout);
                AlertDialog mNoticeDialog = mAlertBuilder
                        .setTitle("Mise à jour de la liste des administrations")
                        .setMessage("Votre liste des administrations n'a pas été mise à jour depuis au moins 90 jours. Voulez-vous la mettre à jour?")
                        .setPositiveButton("Mettre à jour", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Qualified with Administrations.this because the click parameter
                                // named dialog hides the field.
                                Administrations.this.dialog = new ProgressDialog(ACTIVE_INSTANCE);
                                Administrations.this.dialog.setMessage("Réinitialisation en cours..");
                                Administrations.this.dialog.show();

                                new Thread() {
                                    public void run() {
                                        reinitList();
                                    }
                                }.start();
                            }
                        })
                        .setNeutralButton("Ne plus me rappeler", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Only the reminder flag changes. dateMajAdmin is left as it is.
                                editor = settings.edit();
                                editor.putBoolean("rappelerAdmin", false);
                                editor.commit();
                            }
                        })
                        .setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing leaves both preferences unchanged, so the reminder comes
                                // back the next time the activity is created.
                                dialog.dismiss();
                            }
                        }).create();
                mNoticeDialog.show();
            }
        }
    }

    // Mise à jour de la liste des administrations
    private void reinitList() {
        // Runs on a worker thread. A null result is handled as a network failure in the else
        // branch below.
        String result = IsiUtils
                .connect("https://www.portal.example/mobile_listing_administration.php");

        if (result != null) {
            try {
                JSONObject jo = new JSONObject(result);
                ArrayList<HashMap<String, String>> administrations = IsiUtils
                        .toAdministrationsList(jo);

                // On enregistre les nouvelles données
                optDB = new OptDB(ACTIVE_INSTANCE);

                administrationsDatastore = new AdministrationsDAOImpl();
                // The parsed administrations are written through the DAO before the date is saved,
                // so the date is recorded only after a successful parse.
                administrationsDatastore.putAdministrations(optDB.getOptDB(), administrations);

                optDB.close();

                //on met à jour la date de la derniere mAJ pour la préférence 'rappelerAdmin'
                settings = ACTIVE_INSTANCE.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                editor = settings.edit();
                long now = Calendar.getInstance().getTimeInMillis();
                // The stored time restarts the 90-day count that automaticUpdate checks.
                editor.putLong("dateMajAdmin", now);
                editor.commit();

                // On ferme l'onglet et on relance la liste d'administrations à
                // jour
                dialog.dismiss();
                // Finishing this instance and starting a new one makes onCreate read the list from
                // the database again.
                ACTIVE_INSTANCE.finish();
                Intent reinitialisation = new Intent(ACTIVE_INSTANCE,
                        Administrations.class);
                startActivity(reinitialisation);

            } catch (JSONException e) {
                e.printStackTrace();
                // The toast is posted to the UI thread because this code runs on the worker
                // thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Toast toast = Toast
                                .makeText(
                                        ACTIVE_INSTANCE
                                                .getApplicationContext(),
                                        "Erreur lors de la récupération des données, merci de réessayer",
                                        Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
                                toast.getYOffset() / 2);
                        toast.show();
                    }
                });
                // Dismissed in each failure branch, so the progress dialog does not stay on screen
                // after an error.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }

        else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Toast toast = Toast
                            .makeText(
                                    ACTIVE_INSTANCE.getApplicationContext(),
                                    "Erreur lors de la récupération des données, merci de vérifier votre connexion internet",
                                    Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
                            toast.getYOffset() / 2);
                    toast.show();
                }
            });
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }


    // Fin de l'activité on supprime le texteWatcher et on ferme la fenêtre de
    // progression si la MAJ de la liste est en train de charger
    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The watcher is detached from the search box when the activity ends, and any progress
        // dialog still showing is closed.
        filterText.removeTextChangedListener(filterTextWatcher);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The toolbar is set up again on each resume, with the same argument as in onCreate.
        Toolbar.setup(ACTIVE_INSTANCE, 2);
    }

    /**
     * Adds a section index for fast scrolling. The sections are the distinct first characters of
     * the names, sorted, and each one maps to the first row that starts with it.
     */
    class MyIndexerAdapter<T> extends ArrayAdapter<String> implements SectionIndexer {

        public MyIndexerAdapter(Context context, int textViewResourceId,
                                ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
            myElements = objects;

            // Première position de chaque initiale dans la liste
            alphaIndexer = new HashMap<String, Integer>();
            // Walking backwards lets lower indexes overwrite higher ones, so each initial keeps
            // its first position. For example, Agence, Armée, Banque gives A to 0 and B to 2.
            for (int i = elements.size() - 1; i >= 0; i--) {
                String element = elements.get(i);

                // The key is the exact first character, so "a" and "A" would become separate
                // sections.
                alphaIndexer.put(element.substring(0, 1), i);
            }

            Set<String> keys = alphaIndexer.keySet();

            Iterator<String> it = keys.iterator();
            ArrayList<String> keyList = new ArrayList<String>();
            while (it.hasNext()) {
                String key = it.next();
                keyList.add(key);
            }

            // Strings sort by UTF-16 code values, so an accented initial such as É sorts after Z.
            Collections.sort(keyList);

            sections = new String[keyList.size()];
            keyList.toArray(sections);

        }

        @Override
        public int getPositionForSection(int section) {
            String letter = sections[section];

            // Every section string came from the map's keys, so the lookup finds a position for
            // any index inside sections.
            return alphaIndexer.get(letter);
        }

        @Override
        public int getSectionForPosition(int arg0) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        Context mContext;
        ArrayList<String> myElements;
        HashMap<String, Integer> alphaIndexer;
        /**
         * The order of this array defines the section numbers that getPositionForSection receives.
         */
        String[] sections;

    }
}
