/*
 * Runs a directory search and shows the results in three tabbed lists (blanches, jaunes, bleues)
 * inside a list activity. onCreate shows a progress dialog and starts the fillDataOpt background
 * task. That task either reuses JSON text saved across a restart or fetches it for the
 * "search_value" intent extra, then parses it into three contact lists for onPostExecute.
 * onPostExecute builds one MyAdapter per list, wires the three tab buttons to changeList and
 * dismisses the dialog; on failure it offers a retry that relaunches this activity with the same
 * search. The field type holds the shown tab index, which changeList sets and onListItemClick
 * reads.
 */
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pf.isi.annuaireOPT.model.Contact;
import pf.isi.annuaireOPT.utils.IsiUtils;
import pf.isi.annuaireOPT.utils.OpenXWidget;
import pf.isi.annuaireOPT.utils.OptVariables;

/** Display results in list */
public class Results_list extends ListActivity {

	private String search_value;
	/**
	 * Index 0 holds the blanches results, 1 the jaunes and 2 the bleues, in the order fillDataOpt
	 * appends them; changeList and onListItemClick index it by type.
	 */
	ArrayList<ArrayList<Contact>> contactsOpt = new ArrayList<ArrayList<Contact>>();
	private ProgressDialog dialog = null;
	private final Results_list ACTIVE_INSTANCE = this;
	private MyAdapter listAdapterPB;
	private MyAdapter listAdapterPJ;
	private MyAdapter listAdapterPBleues;
	private TextView title;
	/**
	 * Raw JSON of the last successfully parsed search; an empty value means nothing has been
	 * fetched yet, so fillDataOpt goes to the network.
	 */
	private String webContentOpt = "";
	private RelativeLayout pagesBButton;
	private RelativeLayout pagesJButton;
	private RelativeLayout pagesBleuesButton;
	private TextView pagesBTextView;
	private TextView pagesJTextView;
	private TextView pagesBleuesTextView;
	private OptVariables optVariables;
	private RelativeLayout pub;
	/**
	 * Index of the visible tab, 0 to 2, into contactsOpt and the three adapters.
	 */
	private int type = 0 ;
	private Tracker mTracker;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.results);
		if (savedInstanceState != null && !savedInstanceState.isEmpty()){
			// Restoring the saved JSON lets the task parse it again instead of repeating the
			// network request.
			webContentOpt = savedInstanceState.getString("webContentOpt");
			
		}
     
        /** get the tracker */
        // Obtain the shared Tracker instance.
        OptVariables application = (OptVariables) getApplication();
        mTracker = application.getDefaultTracker(); 
		
		ConnectivityManager connectivity_manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net_info = connectivity_manager.getActiveNetworkInfo();
		
		// With a connection the advert view is given its server and zone; offline it falls back to
		// an image file in the app cache directory and stays blank if that file is not readable.
		if (net_info != null && net_info.isConnected()){
	        OpenXWidget mAdView = (OpenXWidget) this.findViewById(R.id.advert);
	        mAdView.setServer("v2.directory.example/openx/www/delivery");
	        mAdView.setZoneId(12);
		  
		}else{
			// offline: show the cached advert image if there is one
			ImageView mAdView = (ImageView) this.findViewById(R.id.advertImageView);
			String cacheDir = this.getCacheDir().toString();
			File advertImage = new File(cacheDir,"OPT_12_pub.png");
			if (advertImage.canRead()){
				mAdView.setBackgroundDrawable(Drawable.createFromPath(advertImage.getPath()));
			}
		}
		// The dialog stays up until onPostExecute dismisses it on either success or failure;
		// onDestroy also dismisses it so it does not outlive the activity.
		this.dialog = new ProgressDialog(ACTIVE_INSTANCE);
		this.dialog.setMessage("Chargement en cours..");
		this.dialog.show();
		Toolbar.setup(ACTIVE_INSTANCE, 0);
		
		// Passes the restored JSON, or the empty default, so the task decides whether it must
		// fetch.
		new fillDataOpt().execute(this.webContentOpt);
		
	}
	
	
	/** Handle a list item click. */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position indexes the current tab's list, which matches the adapter on screen because
		// changeList sets both from type.
		final Contact contact = contactsOpt.get(type).get(position);
		mTracker.send(new HitBuilders.EventBuilder().setCategory("AnnuaireOPT_V2").setAction("open-fiche").setLabel("Android").build());
		
		// Bleues entries open another result list keyed by their id_bleu; other entries are handed
		// to the detail screen through the application object rather than the intent.
		if (type == 2)
		{
			Intent intent = new Intent(ACTIVE_INSTANCE,Results_bleus_list.class);
			intent.putExtra("name",contact.getNom() );
			intent.putExtra("id", contact.getId_bleu());
			startActivity(intent);
		} else 
		{
			optVariables = (OptVariables) getApplicationContext();
		    optVariables.setCurrentContact(contact);
			startActivity(new Intent(ACTIVE_INSTANCE,Contact_fiche.class));
		}
	};
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Toolbar.setup(ACTIVE_INSTANCE, 0);
	}
	
	@Override 
	protected void onDestroy() {
	    super.onDestroy();
	    if (this.dialog != null)
	        this.dialog.dismiss();
	}
	
	/**
	 * Switches the shown tab: first greys the label of the tab being left, then stores typePage in
	 * type and applies that tab's adapter, header text with its result count, and colours.
	 * Example: going from tab 0 to 1 greys the blanches label, and the header reads "Pages Jaunes
	 * (n)" in yellow over a pale yellow list. A value outside 0 to 2 changes type but nothing on
	 * screen.
	 */
	private void changeList(int typePage)
	{
		
		switch (ACTIVE_INSTANCE.type) {
		case 0:
			pagesBTextView.setTextColor(Color.parseColor("#FF808080"));
			break;
			
		case 1 :
			pagesJTextView.setTextColor(Color.parseColor("#FF808080"));
			break;
			
		case 2 :
			pagesBleuesTextView.setTextColor(Color.parseColor("#FF808080"));
			break;
			
		default:
			break;
		}
		ACTIVE_INSTANCE.type = typePage;
		switch (typePage) {
		case 0:
			getListView().setAdapter(listAdapterPB);
			title.setText("Pages Blanches ("+contactsOpt.get(0).size()+")");
			title.setTextColor(Color.parseColor("#FFFFFFFF"));
			pagesBTextView.setTextColor(Color.parseColor("#FFFFFFFF"));
			getListView().setBackgroundColor(Color.parseColor("#FFFFFFFF"));
			pub.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
			break;
			
		case 1 :
			getListView().setAdapter(listAdapterPJ);
			title.setText("Pages Jaunes ("+contactsOpt.get(1).size()+")");
			title.setTextColor(Color.parseColor("#FFfdc807"));
			pagesJTextView.setTextColor(Color.parseColor("#FFfdc807"));
			getListView().setBackgroundColor(Color.parseColor("#fffaf3c7"));
			pub.setBackgroundColor(Color.parseColor("#fffaf3c7"));
			break;
			
		case 2 :
			getListView().setAdapter(listAdapterPBleues);
			title.setText("Pages Bleues ("+contactsOpt.get(2).size()+")");
			title.setTextColor(Color.parseColor("#FF4c8ea7"));
			pagesBleuesTextView.setTextColor(Color.parseColor("#FF4c8ea7"));
			getListView().setBackgroundColor(Color.parseColor("#FFe4edf6"));
			pub.setBackgroundColor(Color.parseColor("#FFe4edf6"));
			break;
			
		default:
			break;
		}
		
	}

	
	 
 /**
 * Fill data to display
 * @return an array list contains in first element "Pages Blanches", second element is 
 * "Pages Jaunes" and last is "Pages Bleues".
 */
private ArrayList<ArrayList<Contact>> fillDataOpt(String webContent){
		
	    // Runs on the background thread through the task. It fetches only when webContent is null
	    // or empty, URL-encoding the search_value extra into the query; with no extras bundle the
	    // search term is the empty string.
	    Bundle extras = this.getIntent().getExtras();
	    if (webContent == null || webContent.length() < 1)
	    {
	    	if (extras != null)
		        search_value  = extras.getString("search_value");
	    	else 
	    		search_value = "";
		
	    	// A null reply from IsiUtils.connect makes the method return null, which onPostExecute
	    	// shows as the error dialog.
	    	webContent = IsiUtils.connect("https://www.directory.example/mobile_recherche.php?R_quoiqui=".concat(URLEncoder.encode(search_value)));
	    }
	    
		//If OPT server doesn't work
		if (webContent == null)
			return null;
		try {
			
			/** JSON */
			JSONObject json_object = new JSONObject(webContent);
			Map<String, Object> searchResults = IsiUtils.parseAnnuaireResultatsRecherche(json_object);
			
			Map<String, Object> resultMap = new HashMap<String, Object>();
			Map<String, Object> countResultMap = new HashMap<String, Object>();
						
			// Each of the three checks appends exactly one list, using an empty one when the
			// category is absent, so the tab indexes 0, 1 and 2 line up with the categories.
			if (searchResults.containsKey("blanches"))
					{
				resultMap = (Map<String, Object>) searchResults.get("blanches");
				contactsOpt.add((ArrayList<Contact>) resultMap.get("data"));
					}else 
					{
					contactsOpt.add(new ArrayList<Contact>());
					}
			if (searchResults.containsKey("jaunes"))
					{
				resultMap = (Map<String, Object>) searchResults.get("jaunes");
				contactsOpt.add((ArrayList<Contact>) resultMap.get("data"));
					} else 
					{
					contactsOpt.add(new ArrayList<Contact>());
					}
			if (searchResults.containsKey("bleues"))
					{
				resultMap = (Map<String, Object>) searchResults.get("bleues");
				contactsOpt.add((ArrayList<Contact>) resultMap.get("data"));
					} else 
					{
					contactsOpt.add(new ArrayList<Contact>());
					}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed reply also yields null, and webContentOpt is then left as it was.
			return null;
		}
		// Stored only after a successful parse, for onSaveInstanceState and onActivityResult to
		// reuse.
		this.ACTIVE_INSTANCE.webContentOpt = webContent;
		return contactsOpt;
	}
	
	
	
	
	
 


/**
 * Background task around fillDataOpt(String): doInBackground takes its first parameter as the
 * cached JSON, and onPostExecute builds the screen from the result on the main thread.
 */
class fillDataOpt extends AsyncTask<String, Void,ArrayList<ArrayList<Contact>> > {
	
	
	


	@Override
	protected void onPreExecute() {
		
		
				
	}

	@Override
	protected ArrayList<ArrayList<Contact>> doInBackground(String... params) {
		return fillDataOpt(params[0]);
	}
	@Override
	protected void onPostExecute(ArrayList<ArrayList<Contact>> result) {
		
		// A null result means there was no reply or it could not be parsed. The alert is built
		// only while the activity is not finishing, so it is not shown over a closing screen.
		if (result == null || result.isEmpty())//if service cannot return anything
		{
			dialog.dismiss(); 
			FrameLayout fl = new FrameLayout(ACTIVE_INSTANCE);
			if (!ACTIVE_INSTANCE.isFinishing()){
				AlertDialog.Builder a = new AlertDialog.Builder(ACTIVE_INSTANCE);
				a.setView(fl).setTitle("Erreur recherche").setMessage("Aucun résultat trouvé").setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						Bundle extras = getIntent().getExtras();
						// Retry starts a new instance of this activity with the same search_value
						// extra and finishes the current one; without extras the new search uses
						// the text "0".
						String result =  "0";
						if (extras != null)
							 result  = extras.getString("search_value");
						
						Intent i = new Intent(ACTIVE_INSTANCE,Results_list.class);
						i.putExtra("search_value", result);
						ACTIVE_INSTANCE.finish();
						startActivity(i);
						
					}
				}).setNegativeButton("Retour", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						ACTIVE_INSTANCE.finish();
					}
				});
				a.create().show();
			}
			return;
		}
		title = (TextView) findViewById(R.id.HeaderText);
		pub = (RelativeLayout) findViewById(R.id.pub);
		// The three adapters hold the lists from result, indexed 0 blanches, 1 jaunes, 2 bleues as
		// fillDataOpt built them.
		listAdapterPB = new MyAdapter(ACTIVE_INSTANCE,result.get(0));
		listAdapterPJ = new MyAdapter(ACTIVE_INSTANCE, result.get(1));
		listAdapterPBleues = new MyAdapter(ACTIVE_INSTANCE, result.get(2));
		

		pagesBTextView = (TextView) findViewById(R.id.tab_pagesBlanches_label);
		pagesBTextView.setText("P.Blanches("+result.get(0).size()+")");
		
		pagesJTextView = (TextView) findViewById(R.id.tab_pagesJaunes_label);
		pagesJTextView.setText("P.Jaunes("+result.get(1).size()+")");
		
		pagesBleuesTextView = (TextView) findViewById(R.id.tab_pagesBleues_label);
		pagesBleuesTextView.setText("P.Bleues("+result.get(2).size()+")");
		
		
		ACTIVE_INSTANCE.getListView().setDividerHeight(1);
		ACTIVE_INSTANCE.getListView().setTextFilterEnabled(true);
		
		// This sets the blanches adapter first; the changeList call below then switches to the tab
		// stored in type.
		setListAdapter(listAdapterPB);
		
		pagesBButton = (RelativeLayout) ACTIVE_INSTANCE.findViewById(R.id.pagesBlanchesButton); 
		pagesBButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeList(0);	
			}
		});
		
		pagesJButton = (RelativeLayout) ACTIVE_INSTANCE.findViewById(R.id.pagesJaunesButton);
		pagesJButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeList(1);
			}
		});
		pagesBleuesButton = (RelativeLayout) ACTIVE_INSTANCE.findViewById(R.id.pagesBleuesButton);
		pagesBleuesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeList(2);
			}
		});
		// type is 0 on the first load, so the blanches tab is selected and coloured.
		changeList(type);
		dialog.dismiss();					
	}
	
}

@Override
protected void onActivityResult (int requestCode, int resultCode, Intent data){
	super.onActivityResult(requestCode, resultCode, data);
	// When another screen returns, the task runs again with the saved JSON, so a search that has
	// already succeeded is parsed again rather than fetched again.
	new fillDataOpt().execute(this.webContentOpt);
}





/**
 * Adapter over one contact list; it inflates a new row for every position and does not reuse
 * convertView.
 */
public class MyAdapter extends BaseAdapter {
	
	 private ArrayList<Contact> mContacts;
	private Context mContext;	 
	 
	 public MyAdapter(Context context, ArrayList<Contact> contacts) {
	    
	     this.mContext = context;
	     this.mContacts = contacts;
	 }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout listItem = (LinearLayout) inflater.inflate(R.layout.results_list, parent, false);
		
		Contact contact = mContacts.get(position);
		TextView nameTextView = (TextView) listItem.findViewById(R.id.name_text);
		TextView infoTextView = (TextView) listItem.findViewById(R.id.info_text);
		TextView telTextView = (TextView) listItem.findViewById(R.id.tel_text);
		
		// Builds "nom prenom", skipping any part that is empty or the literal text null; when both
		// are skipped the row shows a placeholder.
		String name = "";
		if(contact.getNom().length()>0 && !contact.getNom().equalsIgnoreCase("null")){
			name = name.concat(contact.getNom()+" ");
		}
		if(contact.getPrenom().length()>0 && !contact.getPrenom().equalsIgnoreCase("null")){
			name = name.concat(contact.getPrenom());
		}
		if(name.length()<1){
			nameTextView.setText("non donné");
		}else{
			nameTextView.setText(name);
		}
		
		// Address and commune are joined with a space; if both are empty the info line is hidden.
		String info = "";
		if(contact.getAdresse().length()>0){
			info = info.concat(contact.getAdresse()+" ");
		}
		if(contact.getCommune().length()>0){
			info = info.concat(contact.getCommune());
		}
		if(info.length()<1){
			infoTextView.setVisibility(View.GONE);
		}else{
			infoTextView.setText(info);
		}
		telTextView.setText(contact.getTelephone());
		
		return listItem;
	}

	@Override
	public int getCount() {
		return mContacts.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the contact; onListItemClick looks contacts up in
		// contactsOpt instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
}

@Override
public void onSaveInstanceState(Bundle outState) {
	   // Saves only the raw JSON; onCreate restores it and the task rebuilds the lists and
	   // adapters from it.
	   outState.putString("webContentOpt", webContentOpt);
	   super.onSaveInstanceState(outState);
	   }
}
