/*
 * Lists localities (islands, communes, or both) so the user can narrow a search to one place, then
 * opens the yellow-pages results with that choice. onCreate shows a loading dialog, sets up the
 * advert and starts fillDataOpt. Its background step reads the locality map from the application
 * object or, failing that, from the local database. onPostExecute builds one adapter per map key
 * ("all", "ile", "commune"), wires the three tab buttons to changeList and dismisses the dialog.
 * changeList and onListItemClick index into the field localitesOpt, which is filled in the
 * background step, so list positions match the adapters built from that same map.
 */
package pf.isi.annuaireOPT;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import pf.isi.annuaireOPT.model.Localite;
import pf.isi.annuaireOPT.model.access.impl.LocaliteDAOImpl;
import pf.isi.annuaireOPT.model.access.impl.OptDB;
import pf.isi.annuaireOPT.utils.OpenXWidget;
import pf.isi.annuaireOPT.utils.OptVariables;

public class AllLocalites_list extends ListActivity {

    private MyAdapter listAdapterAll;
    private MyAdapter listAdapterCommunes;
    private MyAdapter listAdapterIles;
    private TextView title;
    private int type = 0; // 0 = Tous, 1 = Iles, 2 = Communes
    /**
     * Keyed by "all", "ile" and "commune"; assigned by fillDataOpt() on the worker thread and read
     * on the UI thread once onPostExecute has run.
     */
    private HashMap<String, ArrayList<Localite>> localitesOpt;
    /**
     * Search text received from the caller, passed on unchanged to the results screen when a
     * locality is picked; it becomes "" only when the intent carries no extras at all.
     */
    private String search_value;
    private ProgressDialog dialog = null ;
    private RelativeLayout pagesAllButton;
    private RelativeLayout pagesCommunesButton;
    private RelativeLayout pagesIlesButton;
    private OptVariables optVariables;
    private final AllLocalites_list ACTIVE_INSTANCE = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.localites_list);

        Bundle extras = getIntent().getExtras();
        search_value = extras != null ? extras.getString("search_value") : "";

        Toolbar.setup(ACTIVE_INSTANCE, 1);

        // Show Loading dialog
        dialog = new ProgressDialog ( ACTIVE_INSTANCE ) ;
        // Dismissed at the end of onPostExecute on both branches, and again in onDestroy if the
        // activity goes away first.
        dialog.setMessage ("Chargement en cours.." );
        dialog.show () ;

        ConnectivityManager connexion =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connexion.getActiveNetworkInfo();

        // OpenX :
        // Si on a du reseau, alors on utilise le widget
        // Sinon on va chercher la publicite dans le cache et si la pub n'est pas en cache
        // on affiche rien.
        if(networkInfo != null && networkInfo.isConnected())
        {
            OpenXWidget openXWidget = (OpenXWidget) findViewById(R.id.advert);
            openXWidget.setServer("v2.annuaireopt.pf/openx/www/delivery");
            openXWidget.setZoneId(12);
        }
        else
        {
            ImageView imageView = (ImageView) findViewById(R.id.advertImageView);
            String cachePath = AllLocalites_list.this.getCacheDir().toString();
            File imgFile = new File(cachePath, "OPT_12_pub.png");

            if (imgFile.canRead()) {
                imageView.setBackgroundDrawable(Drawable.createFromPath(imgFile.getPath()));
            }
        }

        // Loading runs off the UI thread; everything that depends on the data, including the tab
        // listeners, is set up in onPostExecute.
        new fillDataOpt().execute();
    }


    /**
     * Loads the locality map in doInBackground on a worker thread and builds the screen from it in
     * onPostExecute on the UI thread.
     */
    class fillDataOpt extends AsyncTask<Void, Void, HashMap<String, ArrayList<Localite>>> {

        protected void onPreExecute() { }

        protected void onPostExecute(HashMap<String, ArrayList<Localite>> result) {

            // An empty map means nothing came from the application cache or the database; the
            // alert below offers to restart this screen or leave it.
            if (!result.isEmpty()) {
                title = (TextView) findViewById(R.id.HeaderText);

                listAdapterIles = new MyAdapter(ACTIVE_INSTANCE, result.get("ile"));
                listAdapterAll = new MyAdapter(ACTIVE_INSTANCE, result.get("all"));
                listAdapterCommunes = new MyAdapter(ACTIVE_INSTANCE, result.get("commune"));

                ACTIVE_INSTANCE.getListView().setDividerHeight(1);
                ACTIVE_INSTANCE.getListView().setTextFilterEnabled(true);

                // This adapter is replaced straight away by changeList(type) below, which with the
                // initial type 0 installs the "all" list instead.
                setListAdapter(listAdapterIles);

                pagesAllButton = (RelativeLayout) ACTIVE_INSTANCE.findViewById(R.id.pageTousButton);
                pagesAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeList(0);
                    }
                });

                pagesIlesButton = (RelativeLayout) ACTIVE_INSTANCE.findViewById(R.id.pageIleButton);
                pagesIlesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeList(1);
                    }
                });

                pagesCommunesButton = (RelativeLayout) ACTIVE_INSTANCE.findViewById(R.id.pageCommunesButton);
                pagesCommunesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeList(2);
                    }
                });

                // Applies the current tab, 0 on first load, which also writes the header with the
                // entry count, e.g. "Tous (42)" when the "all" list holds 42 entries.
                changeList(ACTIVE_INSTANCE.type);
            } else {
                FrameLayout fl = new FrameLayout(ACTIVE_INSTANCE);

                AlertDialog alertDialog = new AlertDialog.Builder(ACTIVE_INSTANCE).setView(fl)
                        .setTitle("Erreur recherche")
                        .setMessage("Aucun résultat trouvé")
                        .setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss(); // close msg
                                Bundle extras = getIntent().getExtras();
                                // Falls back to "0" when there are no extras, whereas onCreate
                                // falls back to "".
                                String search_value = extras != null ? extras.getString("search_value") : "0";
                                Intent intent = new Intent(ACTIVE_INSTANCE,
                                        AllLocalites_list.class);
                                intent.putExtra("search_value", search_value);
                                // Restarts the screen with the same search value: this instance is
                                // finished and a new one runs onCreate and the whole load again.
                                ACTIVE_INSTANCE.finish(); // close actual page
                                startActivity(intent); // redirect to the initial one
                            }

                        }).setNegativeButton("Retour", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss(); // close msg
                                ACTIVE_INSTANCE.finish();
                            }
                        }).create();
                alertDialog.show();
            }
            // Hide Loading Dialog
            dialog.dismiss ();
        }

        protected HashMap<String, ArrayList<Localite>> doInBackground(Void... unused) {
            // Calls the outer activity's fillDataOpt() method, not this inner class; it runs on
            // the worker thread.
            return fillDataOpt();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The loading dialog can still be showing if the activity is destroyed before
        // onPostExecute has run.
        if(dialog != null){
            dialog.dismiss ();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = new Intent(ACTIVE_INSTANCE, Results_jaune_list.class);
        intent.putExtra("search_value", search_value);

        // position indexes the current tab's list directly; this lines up because each adapter
        // wraps the very list taken from localitesOpt.
        switch (type) {
        case 0:
            Localite c = localitesOpt.get("all").get(position);
            // In the mixed list each entry's own type picks the extra: "ile" in any letter case
            // goes under key "ile", anything else under "commune".
            if (c.getType().equalsIgnoreCase("ile")) {
                intent.putExtra("ile", c.getNom());
            } else {
                intent.putExtra("commune", c.getNom());
            }
            break;
        case 1:
            intent.putExtra("ile", localitesOpt.get("ile").get(position).getNom());
            break;
        case 2:
            intent.putExtra("commune", localitesOpt.get("commune").get(position).getNom());
            break;
        }
        startActivity(intent);
        // This list is finished after starting the results, so it is not left behind them in the
        // back stack.
        ACTIVE_INSTANCE.finish();
    }

    // Filter block values

    private void changeList(int type) {
        // Stored so onListItemClick knows which list the tapped positions refer to; an unknown
        // value matches no case below and leaves the list and header unchanged, though the field
        // is already updated.
        ACTIVE_INSTANCE.type = type;
        switch (type) {
        case 0:
            getListView().setAdapter(listAdapterAll);
            title.setText("Tous (" + localitesOpt.get("all").size() + ")");
            break;
        case 1:
            getListView().setAdapter(listAdapterIles);
            title.setText("Iles (" + localitesOpt.get("ile").size() + ")");

            break;
        case 2:
            getListView().setAdapter(listAdapterCommunes);
            title.setText("Communes (" + localitesOpt.get("commune").size() + ")");
            break;
        }
    }

    /**
     * Shows locality names from one list; item and id are both just the row position, so callers
     * look entries up in their own copy of the list.
     */
    public class MyAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<Localite> mLocalites;

        public MyAdapter(Context c, ArrayList<Localite> g) {
            mContext = c;
            mLocalites = g;
        }

        public int getCount() {
            return mLocalites.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call without reusing convertView; only the name field is
         * filled.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.
                    inflate(R.layout.localites_row, parent, false);

            Localite c = mLocalites.get(position);
            TextView name = (TextView) layout.findViewById(R.id.name_text);
            name.setText(c.getNom());

            return layout;
        }
    }

    // Fill data in the hash
    private HashMap<String, ArrayList<Localite>> fillDataOpt() {
        // The application object keeps the map across activities, so the database is read only on
        // the first load or when the stored map is empty.
        optVariables = (OptVariables) getApplicationContext();
        localitesOpt = optVariables.getAllLocaliteList();

        if (localitesOpt == null || localitesOpt.isEmpty()) {

            OptDB optDB = new OptDB(ACTIVE_INSTANCE);
            LocaliteDAOImpl localiteDatastore = new LocaliteDAOImpl();
            // The result is stored in the application for later screens, and the database is
            // closed once the read is done.
            localitesOpt = localiteDatastore.getListLocalite(optDB.getOptDB());

            optVariables.setAllLocaliteList(localitesOpt);          // Save values in application

            optDB.close();
        }
        return localitesOpt;
    }

}
