package pf.isi.annuaireOPT;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pf.isi.annuaireOPT.model.Contact;
import pf.isi.annuaireOPT.utils.IsiUtils;
import pf.isi.annuaireOPT.utils.OpenXWidget;
import pf.isi.annuaireOPT.utils.OptVariables;

/**
 * Resultats page jaunes
 * // 0 : donnees tout
 * // 1 : donnees geo
 */
public class Results_jaune_list extends ListActivity {
	/**
	 * Index 0 holds all results and index 1 only those that can be geolocated. The type field
	 * selects which one is shown and clicked.
	 */
	private ArrayList<List<Contact>> contactsOpt = new ArrayList<List<Contact>>(); // Donnees file
	private ProgressDialog dialog = null;
	private TextView title;
	private MyAdapter listAdapterTout;
	private MyAdapter listAdapterGeo;
	private String webContentOpt = "";
	/**
	 * 0 shows all results and 1 the geolocated ones. The value survives a refill, so the chosen
	 * tab is kept.
	 */
	private int type = 0;
	private Tracker mTracker;
	private final Results_jaune_list ACTIVE_INSTANCE = this;
	private OptVariables optVariables;

	private TextView toutTextView;
	private TextView geoTextView;
	private RelativeLayout toutButton;
	private RelativeLayout geoButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.results_jaunes);

		// Saved intent status
		if (savedInstanceState != null && !savedInstanceState.isEmpty())
			this.webContentOpt = savedInstanceState.getString("webContentOpt");

		// Google analytics
		mTracker = ((OptVariables) this.getApplication()).getDefaultTracker();

		Toolbar.setup(ACTIVE_INSTANCE, 1);

		// Advert
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

		// With a connection the OpenX widget loads zone 12. Offline, the cached image for zone 12
		// is shown, and only if the file can be read.
		if (isConnected) {
			OpenXWidget openXWidget = (OpenXWidget) findViewById(R.id.advert);
			openXWidget.setServer("v2.directory.example/openx/www/delivery");
			openXWidget.setZoneId(12);
		} else {
			ImageView imageView = (ImageView) findViewById(R.id.advertImageView);
			String cachePath = getCacheDir().toString();
			File imgFile = new File(cachePath, "OPT_12_pub.png");

			if(imgFile.canRead()) {
				Drawable drawable = Drawable.createFromPath(imgFile.getPath());
				imageView.setBackgroundDrawable(drawable);
			}
		}

		// Waiting window
		dialog = new ProgressDialog(ACTIVE_INSTANCE);
		dialog.setMessage("Chargement en cours..");
		dialog.show();

		// An empty webContentOpt makes the task query the server. Restored content is only parsed
		// again, so a rotation sends no new request.
		new fillDataOpt().execute(this.webContentOpt);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		mTracker.send(new HitBuilders.EventBuilder().setCategory("AnnuaireOPT_V2").setAction("open-fiche").setLabel("Android").build());

		/* Maintenant, l'utilisateur veut afficher les infos du contact puisqu'il a
		cliqué dessus.
		Pour ce faire, on crée une activité fille (Contact_fiche), où les données
		de l'objet cliqué seront affichées ! */

		// Creation d'une activite (page)
		Intent i = new Intent(ACTIVE_INSTANCE, Contact_fiche.class);
		// position indexes the list for the current type, which is the list whose adapter
		// changeList installed.
		Contact contact = contactsOpt.get(type).get(position);

		// The contact reaches Contact_fiche through the application object, not through the intent
		// extras.
		optVariables = (OptVariables) getApplicationContext();
		optVariables.setCurrentContact(contact);

		i.putExtra("fromRubriquePage", true);

		// On lance l'activite (page) !
		startActivity(i);
	}

	/**
	 * Change affichage resultats : tout
	 * Simplification de l'affichage des donnees
	 */
	private void changeList(int type) {

		// The old type is read before it is overwritten, so the tab that was selected turns grey.
		// The parameter shadows the field, which is why the field is reached through
		// ACTIVE_INSTANCE.type.
		switch (ACTIVE_INSTANCE.type) {
			case 0:
				toutTextView.setTextColor(Color.parseColor("#FF808080"));
				break;
			case 1:
				geoTextView.setTextColor(Color.parseColor("#FF808080"));
				break;
		}

		ACTIVE_INSTANCE.type = type;

		switch (type) {
			case 0:
				getListView().setAdapter(listAdapterTout);
				title.setText("Total (" + contactsOpt.get(0).size() + ")");
				toutTextView.setTextColor(Color.parseColor("#FFfdc807"));
				break;
			case 1:
				getListView().setAdapter(listAdapterGeo);
				title.setText("Géolocalisables (" + contactsOpt.get(1).size() + ")");
				geoTextView.setTextColor(Color.parseColor("#FFfdc807"));
				break;
		}
	}

	/**
	 * Reset la toolbar lors du retour sur cet activite (suppression de l'overflow menu genant)
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Toolbar.setup(ACTIVE_INSTANCE, 1);
	}

	/**
	 * Supprime le dialog si l'activite est detruite pour eviter un crash (Activity has leaded window)
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
		}
	}


	/**
	 * Remplissage de la List depuis la page web (Execute dans un thread, voir fillDataOpt)
	 */
	private ArrayList<List<Contact>> fillDataOpt(String webContent) {
		// Get les intents
		Bundle extras = getIntent().getExtras();
		String searchValue = "";
		String ile = "";
		String commune = "";

		// Sans contenu sauvegarde, on interroge le serveur
		if (webContent == null || webContent.length() < 1) {
			searchValue = extras != null ? extras.getString("search_value", "") : "";
			ile = extras != null ? extras.getString("ile", "") : "";
			commune = extras != null ? extras.getString("commune", "") : "";

			// Url
			String url = "https://www.directory.example/mobile_recherche.php?R_prof=".concat(URLEncoder.encode(searchValue));
			// Island and commune are added only when they are longer than one character, and they
			// are sent in upper case, URL-encoded.
			if (ile != null && ile.length() > 1) url = url.concat("&R_ile=").concat(URLEncoder.encode(ile.toUpperCase()));
			if (commune != null && commune.length() > 1) url = url.concat("&R_commune=").concat(URLEncoder.encode(commune.toUpperCase()));

			System.out.println("Url : " + url);

			// Recuperation contenu web
			webContent = IsiUtils.connect(url);
		}

		// Null means the request returned nothing. onPostExecute then shows the no-result dialog
		// for a null result.
		if (webContent == null) {
			return null;
		} else {
			ArrayList<List<Contact>> result = new ArrayList<List<Contact>>();

			try {
				JSONObject jsonObject = new JSONObject(webContent);
				Map<String, Object> donnees = IsiUtils.parseAnnuaireResultatsRecherche(jsonObject);

				// Donnees page jaune
				if (donnees.containsKey("jaunes")) {
					Map<String, Object> jaunes = (Map<String, Object>) donnees.get("jaunes");

					result.add((List<Contact>) jaunes.get("data")); // 0 : Resultats tout
					result.add((List<Contact>) jaunes.get("dataGeo")); // 1 : Resultats geo
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

			// On sauvegarde le webContent
			ACTIVE_INSTANCE.webContentOpt = webContent;

			return result;
		}
	}

	/**
	 * Opens when an activity launched from this one is ending
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On reremplie la liste
		new fillDataOpt().execute(this.webContentOpt);
	}

	/**
	 * Saved instance (rotation ecran)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the user's current state
		savedInstanceState.putString("webContentOpt", this.webContentOpt);
		super.onSaveInstanceState(savedInstanceState);
	}

	/********************************************************************************************************************* ASYNCTASK */

	/**
	 * Thread de remplissage de la ListView liste des jaunes
	 */
	class fillDataOpt extends AsyncTask<String, Void, ArrayList<List<Contact>>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<List<Contact>> doInBackground(String... data) {
			//Perform a background operation
			//e.g get data from Internet and return the result
			return fillDataOpt(data[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<List<Contact>> result) {
			//Handle the result on the Main Thread after work is done
			//e.g. update the interface with results

			if (result != null && !result.isEmpty()) {
				// On enregistre resultat dans la classe
				ACTIVE_INSTANCE.contactsOpt = result;

				// Maintenant qu'on a les données, il ne nous reste plus qu'à prévoir un
				// affichage dans la ListView.

				// On affiche les infos collées dans entete
				title = (TextView) findViewById(R.id.HeaderText);

				// Both lists must be present: index 0 feeds the all tab and index 1 the geo tab.
				listAdapterTout = new MyAdapter(ACTIVE_INSTANCE, result.get(0));
				listAdapterGeo = new MyAdapter(ACTIVE_INSTANCE, result.get(1));

				// Tabs
				// Total
				toutTextView = (TextView) findViewById(R.id.tab_total_label);
				toutTextView.setText("Total (" + result.get(0).size() + ")");

				geoTextView = (TextView) findViewById(R.id.tab_geo_label);
				geoTextView.setText("Géolocalisables (" + result.get(1).size() + ")");

				getListView().setDividerHeight(1);
				getListView().setTextFilterEnabled(true);

				// Boutons
				// Total
				toutButton = (RelativeLayout) ACTIVE_INSTANCE.findViewById(R.id.totalButton);
				toutButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeList(0);
					}
				});

				// Géolocalisables
				geoButton = (RelativeLayout) ACTIVE_INSTANCE.findViewById(R.id.geoButton);
				geoButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						changeList(1);
					}
				});

				// The stored type is applied again, so after a refill the same tab stays selected.
				changeList(ACTIVE_INSTANCE.type);

			} else {
				// Alert dialog
				FrameLayout fl = new FrameLayout(ACTIVE_INSTANCE);

				if (result != null) {
					// Creation de la fenetre
					final AlertDialog alertDialog = new AlertDialog.Builder(ACTIVE_INSTANCE)
							.setView(fl)
							.setTitle("Erreur recherche")
							.setMessage("Aucun résultat trouvé")
							.setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
								// OK
								public void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.dismiss();

									// Recuperation intents
									Bundle extras = getIntent().getExtras();
									// Only search_value is carried into the new search.
									String value = extras != null ? extras.getString("search_value") : "0";

									Intent myIntent = new Intent(ACTIVE_INSTANCE, Results_jaune_list.class);
									myIntent.putExtra("search_value", value);

									// On appele l'intent on finish l'activité.
									ACTIVE_INSTANCE.finish();
									startActivity(myIntent);
								}
							})
							.setNegativeButton("Retour", new DialogInterface.OnClickListener() {
								// Annuler
								public void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.dismiss();
									ACTIVE_INSTANCE.finish();
								}
							})
							.create();

					alertDialog.show();

				} else {
					// Creation de la fenetre
					final AlertDialog alertDialog = new AlertDialog.Builder(ACTIVE_INSTANCE)
							.setView(fl)
							.setTitle("Erreur recherche")
							.setMessage("Erreur lors de la connexion au serveur")
							.setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
								// OK
								public void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.dismiss();

									// Recuperation intents
									Bundle extras = getIntent().getExtras();
									String value = extras != null ? extras.getString("search_value") : "0";

									Intent myIntent = new Intent(ACTIVE_INSTANCE, Results_jaune_list.class);
									myIntent.putExtra("search_value", value);

									// On appele l'intent on finish l'activité.
									ACTIVE_INSTANCE.finish();
									startActivity(myIntent);
								}
							})
							.setNegativeButton("Retour", new DialogInterface.OnClickListener() {
								// Annuler
								public void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.dismiss();
									ACTIVE_INSTANCE.finish();
								}
							})
							.create();

					alertDialog.show();
				}
			}

			// This runs for every outcome, so the waiting dialog closes even when an error dialog
			// opens.
			ACTIVE_INSTANCE.dialog.dismiss();
		}

	}

	/********************************************************************************************************************* ADAPTATEUR */

	/**
	 * Liste l'adaptateur
	 */
	public class MyAdapter extends BaseAdapter {
		private Context mContext;
		private List<Contact> mContacts;

		public MyAdapter(Context ctx, List<Contact> contacts) {
			super();

			this.mContext = ctx;
			this.mContacts = contacts;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout rowView;
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Une nouvelle ligne est creee a chaque appel
			rowView = (LinearLayout) inflater.inflate(R.layout.results_list, parent, false);

			Contact contact = mContacts.get(position);

			TextView nom = (TextView) rowView.findViewById(R.id.name_text);
			TextView info = (TextView) rowView.findViewById(R.id.info_text);
			TextView tel = (TextView) rowView.findViewById(R.id.tel_text);

			nom.setText(contact.getNom());

			if ((contact.getCommune() == null || contact.getCommune().length() < 0) && (contact.getAdresse() == null || contact.getAdresse().length() < 0)) {
				info.setVisibility(TextView.GONE);
			} else {
				info.setText(contact.getAdresse() + " " + contact.getCommune());
			}

			tel.setText(contact.getTelephone());

			return rowView;
		}

		public int getCount() {
			return mContacts.size();
		}

		/**
		 * This returns the position, not the contact. Clicks read the contact from contactsOpt
		 * instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
	}

}
