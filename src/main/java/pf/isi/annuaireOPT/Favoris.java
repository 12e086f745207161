/*
 * Shows the saved favourites from the local database and opens the matching detail screen when one
 * is tapped. onCreate reads every favourite once into elements, a list of maps keyed by "type",
 * "contact", "id" and "name". It then closes the database and hands the list to the adapter. A tap
 * stores the chosen contact data in the application object and starts either Results_bleus_list or
 * Contact_fiche, both flagged as opened from favourites.
 */
package pf.isi.annuaireOPT;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import pf.isi.annuaireOPT.model.Contact;
import pf.isi.annuaireOPT.model.ContactBleu;
import pf.isi.annuaireOPT.model.access.ContactsDAO;
import pf.isi.annuaireOPT.model.access.impl.ContactsDAOImpl;
import pf.isi.annuaireOPT.model.access.impl.OptDB;
import pf.isi.annuaireOPT.utils.OpenXWidget;
import pf.isi.annuaireOPT.utils.OptVariables;

public class Favoris extends ListActivity {

    /**
     * Shared by the adapter and onListItemClick, so a row position indexes the same map in both.
     */
    private ArrayList<HashMap<String, Object>> elements;

    private MyAdapter adapter = null;
    private OptVariables optVariables;
    private ContactsDAO contactsDatastore;
    private OptDB optDB;
    private Favoris ACTIVE_INSTANCE = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.simple_list);

        TextView title = (TextView) findViewById(R.id.HeaderText);
        title.setText("Favoris");

        optDB = new OptDB(ACTIVE_INSTANCE);
        contactsDatastore = new ContactsDAOImpl();
        elements = contactsDatastore.getContacts(optDB.getOptDB());
        // The database is closed right after the read; the list is not reloaded later, including
        // in onResume.
        optDB.close();

        adapter = new MyAdapter(this, elements);
        setListAdapter(adapter);
        ACTIVE_INSTANCE.getListView().setDividerHeight(1);

        ConnectivityManager connexion = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connexion.getActiveNetworkInfo();

        // OpenX :
        // Si on a du reseau, alors on utilise le widget
        // Sinon on va chercher la publicite dans le cache et si la pub n'est pas en cache
        // on affiche rien.
        if (networkInfo != null && networkInfo.isConnected()) {
            OpenXWidget openXWidget = (OpenXWidget) findViewById(R.id.advert);
            openXWidget.setServer("v2.annuaireopt.pf/openx/www/delivery");
            openXWidget.setZoneId(12);
        } else {
            ImageView imageView = (ImageView) findViewById(R.id.advertImageView);
            String cachePath = ACTIVE_INSTANCE.getCacheDir().toString();
            File imgFile = new File(cachePath, "OPT_12_pub.png");

            if (imgFile.canRead()) {
                imageView.setBackgroundDrawable(Drawable.createFromPath(imgFile.getPath()));
            }
        }

        Toolbar.setup(ACTIVE_INSTANCE, 3);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        HashMap<String, Object> c = elements.get(position);
        // "bleu" entries carry a list of ContactBleu under "contact"; every other type carries one
        // Contact. The cast below depends on that.
        if (c.get("type").toString().equalsIgnoreCase("bleu")) {

            ArrayList<ContactBleu> contactsList =
                (ArrayList<ContactBleu>) c.get("contact");
            // The contact list travels through the application object, not the intent; the next
            // screen gets only the flag, id and name as extras.
            optVariables = (OptVariables) getApplicationContext();
            optVariables.setCurrentFavContactBleu(contactsList);

            Intent intent = new Intent(ACTIVE_INSTANCE, Results_bleus_list.class);
            intent.putExtra("fav", true);
            // Extras are read with toString(), so "id" and "name" must be non-null in every entry
            // that reaches here.
            intent.putExtra("id", c.get("id").toString());
            intent.putExtra("name", c.get("name").toString());
            startActivity(intent);

        } else {

            // A single contact takes the same route: stored in the application object, with only
            // the flag and id put in the intent.
            Contact contact = (Contact) c.get("contact");
            optVariables = (OptVariables) getApplicationContext();
            optVariables.setCurrentFavContact(contact);

            Intent intent = new Intent(ACTIVE_INSTANCE, Contact_fiche.class);
            intent.putExtra("fav", true);
            intent.putExtra("id", c.get("id").toString());
            startActivity(intent);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the toolbar with the same index as in onCreate whenever the screen comes
        // back.
        Toolbar.setup(ACTIVE_INSTANCE, 3);
    }

    /**
     * Shows only each favourite's name; item and id are both the row position.
     */
    public class MyAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<HashMap<String, Object>> mContacts;

        public MyAdapter(Context c, ArrayList<HashMap<String, Object>> g) {
            mContext = c;
            mContacts = g;
        }

        public int getCount() {
            return mContacts.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call without reusing convertView; "name" must be non-null
         * for toString().
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater
                .inflate(R.layout.simple_list_row, parent, false);

            HashMap<String, Object> c = mContacts.get(position);
            String name = c.get("name").toString();
            TextView contact_name = (TextView) layout.findViewById(R.id.name_text);
            contact_name.setText(name);

            return layout;
        }

    }
}
