package pf.isi.annuaireOPT;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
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

import org.json.JSONArray;
import org.json.JSONException;

import pf.isi.annuaireOPT.model.Localite;
import pf.isi.annuaireOPT.model.access.RubriquesProDAO;
import pf.isi.annuaireOPT.model.access.impl.OptDB;
import pf.isi.annuaireOPT.model.access.impl.RubriquesProDAOImpl;
import pf.isi.annuaireOPT.utils.IsiUtils;
import pf.isi.annuaireOPT.utils.OpenXWidget;
import pf.isi.annuaireOPT.utils.OptVariables;

/**
 * Classe utilisée afficher la liste complète des rubriques pro et permettre d'en choisir une
 */
public class RubriquesPro extends ListActivity {

    private EditText filterText = null;
    private MyIndexerAdapter<String> adapter = null;
    /**
     * Kept as an explicit reference so anonymous listeners and the background update thread can
     * reach the activity, where "this" would mean the inner class.
     */
    private RubriquesPro ACTIVE_INSTANCE = this;
    private ProgressDialog dialog = null;
    private final static int MENU_POS_UPDATE = 0;
    private OptDB optDB;
    private RubriquesProDAO rubriquesProDatastore;
    private ArrayList<String> elements;
    private static SharedPreferences settings;
    private static final String PREFS_NAME = "optSettings";
    private SharedPreferences.Editor editor;
    private ConnectivityManager connexion;
    private NetworkInfo networkInfo;
    private Tracker mTracker;

    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fast scroll is turned off while text is typed because the section positions are
            // computed once over the full list and would not match the rows of a filtered list.
            adapter.getFilter().filter(s);
            //on desactive le scroll rapide pendant le filtrage
            if (s.length() > 0) {
                getListView().setFastScrollEnabled(false);
            } else {
                getListView().setFastScrollEnabled(true);
            }
        }

    };

    /**
     * Créer la liste des rubriques,
     * configurer la search bar en haut,
     * setup de la toolbar,
     * vérifier la disponibilité de la connexion pour chargement une pub dans le bandeau supérieur
     * ou celle en cache,
     * et enfin vérifier si une mise à jour automatique est nécessaire
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, since Android rejects window
        // features once content has been added.
        super.onCreate(savedInstanceState);
        //pas de barre de titre
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rubrique_pro_list);

        //statistiques Google Analytics
        OptVariables global = ((OptVariables) getApplication());
        // The cast requires OptVariables to be the application class; any other application class
        // fails here with ClassCastException.
        mTracker = global.getDefaultTracker();

        filterText = (EditText) findViewById(R.id.search_box);
        filterText.addTextChangedListener(filterTextWatcher);
        optDB = new OptDB(ACTIVE_INSTANCE);
        rubriquesProDatastore = new RubriquesProDAOImpl();
        // The list is read once and the database is closed at once; a refresh only shows after the
        // activity is recreated, which reinitList does.
        elements = rubriquesProDatastore.getRubriquesPro(optDB.getOptDB());
        optDB.close();
        adapter = new RubriquesPro.MyIndexerAdapter<String>(this, R.layout.results_admin_list, elements);
        setListAdapter(adapter);

        //Active la liste déroulante rapide
        getListView().setFastScrollEnabled(true);
        //Active le filtre avec search bar
        getListView().setTextFilterEnabled(true);
        //setup toolbar inferieure
        Toolbar.setup(ACTIVE_INSTANCE, 1);

        //gestion de l'affichage de la bannière
        //selon la disponibilité de la connexion internet..
        connexion = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connexion.getActiveNetworkInfo();
        // Online, the widget loads zone 12; offline, the cached file for the same zone is shown,
        // so the zone number appears twice and both must change together.
        if (networkInfo != null && networkInfo.isConnected()) {
            OpenXWidget pub = (OpenXWidget) findViewById(R.id.advert);
            pub.setServer("v2.directory.example/openx/www/delivery");
            pub.setZoneId(12);
        } else {
            //on va chercher dans le cache l'image correspondante
            ImageView pub = (ImageView) findViewById(R.id.advertImageView);
            String location = getCacheDir().toString();
            //un fichier OPT_zoneID_pub.png
            File publi = new File(location, "OPT_" + "12" + "_pub.png");
            // If no cached file is readable, the banner is left empty.
            if (publi.canRead()) {
                pub.setBackgroundDrawable(Drawable.createFromPath(publi.getPath()));
            }
        }
        //appliquer la mise à jour automatique si besoin est..
        automaticUpdate();

    }

    /**
     * Click sur un item permet d'accéder à la listes des localités dispo.
     * Vérifier la connectivité internet au préalable.
     *
     * @param l listview
     * @param v view
     * @param position position
     * @param id id
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Connectivity is checked again at click time because it may have changed since onCreate.
        connexion = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connexion.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // The item is read from the list's adapter rather than from elements, so a filtered
            // list returns the row that is actually shown.
            final String choice = (String) l.getAdapter().getItem(position);
            //on demande à l'utilisateur de choisir sa localité
            showChoiceDialog(choice);
        } else {
            Toast no_network = Toast.makeText(ACTIVE_INSTANCE, "Pour utiliser la recherche, une connexion internet est nécessaire. Veuillez vérifier que vous êtes bien connectés", Toast.LENGTH_LONG);
            no_network.setGravity(Gravity.CENTER, no_network.getXOffset() / 2, no_network.getYOffset() / 2);
            no_network.show();
        }
    }

    /**
     * Permet à l'utilisateur de choisir la localité dans laquelle il souhaite faire la recherche avec la rubrique choisie
     * Propose d'abord la Polynésie Française, puis les localités enregistrées, puis le choix d'une autre localité
     *
     * @param choice la rubrique choisie
     */
    private void showChoiceDialog(final String choice) {
        final Dialog choiceDialog = new Dialog(this);
        choiceDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        choiceDialog.setTitle("Rechercher dans...?");
        //custom dialog
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.localites_dialog, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.buttonsLayout);
        //bouton de recherche sur toute la Polynésie
        Button currentLocalite = (Button) inflater.inflate(R.layout.call_button, null).findViewById(R.id.call_button);
        currentLocalite.setText("Polynésie Française");
        currentLocalite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("AnnuaireOPT_V2")
                        .setAction("search-by-rubrique")
                        .setLabel("Android")
                        .build());

                // No ile or commune extra is sent, so the search covers the whole territory.
                Intent intent = new Intent(ACTIVE_INSTANCE, Results_jaune_list.class);
                intent.putExtra("search_value", choice);
                startActivity(intent);
                choiceDialog.dismiss();
            }
        });
        layout.addView(currentLocalite);
        // A null list means no saved localities; only the two fixed buttons and cancel are shown.
        ArrayList<Localite> localites = ((OptVariables) getApplicationContext()).getCurrentLocaliteList();
        if (localites != null) {
            for (final Localite localite : localites) {
                //on initialise les sites enregistrés avec un listener avec le site correspondant
                Button currentLoc = (Button) inflater.inflate(R.layout.call_button, null).findViewById(R.id.call_button);
                currentLoc.setText(localite.getNom());
                //Ajouter un listener avec la localité courant, test si commune ou ile, puis tag
                currentLoc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("AnnuaireOPT_V2")
                                .setAction("search-by-rubrique")
                                .setLabel("Android")
                                .build());

                        Intent intent = new Intent(ACTIVE_INSTANCE, Results_jaune_list.class);
                        intent.putExtra("search_value", choice);
                        // Only a type equal to "ile", ignoring case, is sent as an island; every
                        // other type is sent as a commune.
                        if (localite.getType().equalsIgnoreCase("ile"))
                            intent.putExtra("ile", localite.getNom());
                        else
                            intent.putExtra("commune", localite.getNom());
                        startActivity(intent);
                        choiceDialog.dismiss();
                    }
                });
                layout.addView(currentLoc);
            }
        }
        //bouton pour choisir une autre localité
        Button otherLoc = (Button) inflater.inflate(R.layout.call_button, null).findViewById(R.id.call_button);
        otherLoc.setText("Choisir une localité");
        otherLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("AnnuaireOPT_V2")
                        .setAction("search-by-rubrique")
                        .setLabel("Android")
                        .build());
                // The rubrique is passed on so the search can run once a locality is picked there.
                Intent intent2 = new Intent(ACTIVE_INSTANCE, AllLocalites_list.class);
                intent2.putExtra("search_value", choice);
                startActivity(intent2);
                choiceDialog.dismiss();
            }
        });
        layout.addView(otherLoc);
        //bouton cancel
        Button cancel = (Button) view.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choiceDialog.dismiss();
            }
        });
        //ajouter la vue
        choiceDialog.setContentView(view);
        choiceDialog.show();
    }

    /**
     * Crée l'entrée de menu pour la mise à jour manuelle
     *
     * @param menu menu
     * @return booleanResult
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The item id must match the case in onMenuItemSelected.
        menu.add(0, MENU_POS_UPDATE, 0, "Mettre à jour la liste");
        return true;
    }

    /**
     * Lorsque l'utilisateur clique sur une entrée de menu
     *
     * @param featureId featureid
     * @param item      item
     * @return menuitemselected
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case MENU_POS_UPDATE:
                // The progress dialog is shown on the UI thread before the thread starts;
                // reinitList dismisses it on both its success and failure paths.
                dialog = new ProgressDialog(ACTIVE_INSTANCE);
                dialog.setMessage("Mise à jour en cours..");
                dialog.show();
                //lance une thread qui fera le boulot en tant que tel en évitant de laisser l'app freezer sur une application
                new Thread() {
                    public void run() {
                        reinitList();
                    }
                }.start();
                return true;
            default:
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Gère la mise à jour automatique, si l'utilisateur ne demande pas à la ne plus appliquer
     * Gestion des préférences (date de dernière mise à jour par exemple), configuration du dialog
     */
    public void automaticUpdate() {
        // The same file and keys are written by reinitList.
        settings = ACTIVE_INSTANCE.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true; once "Ne plus me rappeler" stores false, this prompt never shows
        // again, while the menu entry still allows manual updates.
        boolean shouldRememberMe = settings.getBoolean("rappeler", true);
        if (shouldRememberMe) {
            //dernière mise à jour + 90 jours
            Long updateDate = settings.getLong("dateMaj", 0);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(updateDate);
            // If the last update was stored on day D, the prompt appears only once now is after D
            // + 90 days.
            cal.add(Calendar.DATE, 90);
            //maintenant
            Calendar cal2 = Calendar.getInstance();
            //on pose une question si 90 jours
            if (cal2.after(cal)) {
                FrameLayout bidon = new FrameLayout(ACTIVE_INSTANCE);
                new AlertDialog.Builder(ACTIVE_INSTANCE)
                        .setView(bidon)
                        .setTitle("Mise à jour de la liste des rubriques professionnelles")
                        .setMessage("Votre liste des rubriques professionnelles n'a pas été mise à jour depuis au moins 90 jours." + " Voulez-vous la mettre à jour?")
                        .setPositiveButton("Mettre à jour", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialog = new ProgressDialog(ACTIVE_INSTANCE);
                                dialog.setMessage("Réinitialisation en cours..");
                                dialog.show();
                                new Thread() {
                                    public void run() {
                                        reinitList();
                                    }
                                }.start();
                            }
                        })
                        .setNeutralButton("Ne plus me rappeler", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                editor = settings.edit();
                                editor.putBoolean("rappeler", false);
                                editor.commit();
                            }
                        })
                        .setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Lance un GET sur le server pour recevoir les données les plus récentes
     * Détecte l'erreur s'il y a en a lors de la requête ou de la sauvegarde des données
     */
    private void reinitList() {
        // A null result means the request failed and leads to the connection error toast below.
        String json = IsiUtils.connect("https://www.directory.example/mobile_listing_rubriques.php");
        if (json != null) {
            try {
                ArrayList<HashMap<String, String>> rubriques = IsiUtils.toRubriquesList(new JSONArray(json));
                optDB = new OptDB(ACTIVE_INSTANCE);
                rubriquesProDatastore = new RubriquesProDAOImpl();
                rubriquesProDatastore.putRubriquesPro(optDB.getOptDB(), rubriques);
                optDB.close();
                settings = ACTIVE_INSTANCE.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                editor = settings.edit();
                // The date is stored only after the data has been saved, so a failed update keeps
                // the prompt due.
                editor.putLong("dateMaj", Calendar.getInstance().getTimeInMillis());
                editor.commit();
                // The dialog is dismissed before finish so its window does not outlive the
                // activity.
                dialog.dismiss();
                //relancer l'activity comme si on l'ouvrait pour la 1ere fois avec la nouvelle liste de rubriques

                //on ferme et relance l'activité
                ACTIVE_INSTANCE.finish();
                // Finishing and restarting reruns onCreate, which reloads the list from the
                // database and rebuilds the section index.
                startActivity(new Intent(ACTIVE_INSTANCE, RubriquesPro.class));

            } catch (JSONException e1) {
                e1.printStackTrace();
                // Toasts are posted to the UI thread because this code runs on the update thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast no_data = Toast.makeText(ACTIVE_INSTANCE.getApplicationContext(), "Erreur lors de la récupération des données, merci de réessayer", Toast.LENGTH_LONG);
                        no_data.setGravity(Gravity.CENTER, no_data.getXOffset() / 2, no_data.getYOffset() / 2);
                        no_data.show();
                    }
                });
                if (dialog != null)
                    dialog.dismiss();
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast no_data = Toast.makeText(ACTIVE_INSTANCE.getApplicationContext(), "Erreur lors de la récupération des données, merci de vérifier votre connexion internet", Toast.LENGTH_LONG);
                    no_data.setGravity(Gravity.CENTER, no_data.getXOffset() / 2, no_data.getYOffset() / 2);
                    no_data.show();
                }
            });
            if (dialog != null)
                dialog.dismiss();

        }
    }

    /**
     * Lorsque l'activité est détruite, on retire les listener et dialogs utilisés
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        filterText.removeTextChangedListener(filterTextWatcher);

        // An update may still be running when the activity is destroyed; dismissing here keeps its
        // dialog from leaking the window.
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Toolbar holds static references to the last activity that called setup, so it is pointed
        // back at this activity when it returns to the front.
        Toolbar.setup(ACTIVE_INSTANCE, 1);
    }

    /**
     * Adapter indexé par la première lettre de chaque rubrique, pour le scroll rapide
     *
     * @param <T> class générique
     */
    class MyIndexerAdapter<T> extends ArrayAdapter<String> implements SectionIndexer {

        HashMap<String, Integer> alphaIndexer;
        String[] sections;
        ArrayList<String> myElements;
        Context mContext;

        public MyIndexerAdapter(Context context, int textViewResourceId, ArrayList<String> elements) {
            super(context, textViewResourceId, elements);
            mContext = context;
            // Positions in alphaIndexer are indexes into this list as it was when the adapter was
            // built.
            myElements = elements;
            alphaIndexer = new HashMap<>();
            int size = myElements.size();
            //parcours à l'envers pour garder la première position de chaque lettre
            for (int i = size - 1; i >= 0; i--) {
                String element = myElements.get(i);
                alphaIndexer.put(element.substring(0, 1), i);
            }
            Set<String> keys = alphaIndexer.keySet();
            Iterator<String> it = keys.iterator();
            ArrayList<String> keyList = new ArrayList<>();
            while (it.hasNext()) {
                keyList.add(it.next());
            }
            // Natural String order compares UTF-16 code units, so an accented initial such as "É"
            // sorts after "Z".
            Collections.sort(keyList);
            sections = new String[keyList.size()];
            keyList.toArray(sections);
        }

        @Override
        public int getPositionForSection(int section) {
            // The section must be between 0 and sections.length - 1. Every section comes from an
            // alphaIndexer key, so the lookup never returns null.
            String letter = sections[section];
            return alphaIndexer.get(letter);
        }

        @Override
        public int getSectionForPosition(int arg0) {
            // Every position reports section 0.
            return 0;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }
    }

}
