/*
 * Shows the entries of one blue-page listing as a list, loaded either from a downloaded JSON array
 * or from the favorite held by OptVariables. onCreate reads the intent extras, sets the toolbar
 * mode, loads an advert, shows a progress dialog and starts the fillDataOpt task. Its background
 * step fetches and parses the data, and onPostExecute either installs MyAdapter or shows an error
 * dialog before dismissing the progress dialog. The raw JSON is kept in webContentOpt and saved
 * with the instance state, so a recreated activity parses it again instead of downloading. Rows of
 * class "L" open a dial dialog, and the options menu saves the listing locally or deletes a saved
 * one.
 */
package pf.isi.annuaireOPT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import pf.isi.annuaireOPT.model.ContactBleu;
import pf.isi.annuaireOPT.model.access.ContactsDAO;
import pf.isi.annuaireOPT.model.access.impl.ContactsDAOImpl;
import pf.isi.annuaireOPT.model.access.impl.OptDB;
import pf.isi.annuaireOPT.utils.IsiUtils;
import pf.isi.annuaireOPT.utils.OpenXWidget;
import pf.isi.annuaireOPT.utils.OptVariables;

/**
 * Contacts of class "S" are shown as section headers; those of class "L" are callable entries.
 */
public class Results_bleus_list extends ListActivity {
	
	/**
	 * Menu item ids added in onCreateOptionsMenu and matched in onMenuItemSelected; only one of
	 * the two is added, chosen by isFavFiche.
	 */
	private static final int MENU_POS_SAVE = 0;
	private static final int MENU_POS_DELETE = 1;
	
	/**active class instance, used from the inner classes**/
	private final Results_bleus_list ACTIVE_INSTANCE = this;
	/**contactBleu list to display**/
	ArrayList<ContactBleu> contactsOpt = new ArrayList<ContactBleu>();
	
	/**opt json web response**/
	private String webContentOpt = "";
	/**bleus results adapter**/
	private MyAdapter listAdapterPBleues;
	/**
	 * Shown in onCreate, then dismissed both at the end of onPostExecute and in onDestroy.
	 */
	private ProgressDialog dialog;
	private TextView title;
	/**
	 * Header title; onCreate replaces this default with the "name" extra whenever extras exist.
	 */
	private String name = "Liste Bleue";
	/**
	 * Listing id, used to build the download URL and as the key for deleting a saved contact;
	 * empty when the intent has no extras.
	 */
	private String id;
	/**
	 * True when opened from favorites: data comes from OptVariables, toolbar mode is 3 and the
	 * menu offers deletion.
	 */
	private boolean isFavFiche = false;  
	/**
	 * Selects toolbar mode 2 and sends the "open-fiche" analytics event.
	 */
	private boolean isFromAdminPage = false;  
	/**
	 * Assigned only in the background task for favorites.
	 */
	private OptVariables optVariables;
	/**The tracker used for Google Analytics**/
	private Tracker mTracker;
	
	@Override
	public void onCreate(Bundle bundle) {
		dialog = null;
        // load results view
		//detect when the orientation change, doesn't refresh webpage if orientation is changing
        super.onCreate(bundle);
        // The window feature must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.results_bleus);
		
		// Get the shared global Tracker
		mTracker = ((OptVariables)getApplication()).getDefaultTracker();
		
		Bundle extras = getIntent().getExtras();
		// Without extras, the defaults are a non-favorite, non-admin page with the default title
		// and an empty id.
		isFavFiche = extras !=null ? extras.getBoolean("fav") : false;
		isFromAdminPage = extras != null ? extras.getBoolean("fromAdminPage") : false;
		name = extras !=null ? extras.getString("name") : "Liste Bleue";
		this.id = extras !=null ? extras.getString("id") : "";
		
		title = ((TextView)findViewById(R.id.HeaderText));
		title.setText(name);
		if (isFavFiche) {
			//send event for google analytics
			mTracker.send(new HitBuilders.EventBuilder().setCategory("AnnuaireOPT_V2").setAction("open-fiche-favoris").setLabel("Android").build());
			Toolbar.setup(ACTIVE_INSTANCE, 3);
		} else {
			// Restoring the saved JSON lets the task skip the download after recreation; favorites
			// read from OptVariables and don't need it.
			if (bundle != null && !bundle.isEmpty()) {
				
				this.webContentOpt = bundle.getString("webContentOpt");
			}
			if (isFromAdminPage) {
				Toolbar.setup(ACTIVE_INSTANCE, 2);
				//send event for google analytics
				mTracker.send(new HitBuilders.EventBuilder().setCategory("AnnuaireOPT_V2").setAction("open-fiche").setLabel("Android").build());
			} else {
				Toolbar.setup(ACTIVE_INSTANCE, 0);
			}
			
		}

		// load advert
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    	// getActiveNetworkInfo returns null when no network exists, which counts as offline here.
    	boolean isConnected = (activeNetwork != null) && activeNetwork.isConnected();
    	// Online, the advert widget is given its delivery server and zone; offline, a cached
    	// advert image is used instead.
    	if (isConnected) {
    		OpenXWidget advertView = (OpenXWidget) findViewById(R.id.advert);
    		advertView.setServer("v2.listings.example/openx/www/delivery");
    		advertView.setZoneId(12);
    	} else {
    		//Set the download file
    		ImageView advertView = (ImageView) findViewById(R.id.advertImageView);
			String FILES_PATH = getCacheDir().toString();
			File imgFile = new  File(FILES_PATH, "OPT_12_pub.png");

			// If the cached image was never stored or can't be read, the advert view keeps its
			// default background.
			if(imgFile.canRead()){                 
			    Drawable d = Drawable.createFromPath(imgFile.getPath());
			    advertView.setBackgroundDrawable(d);
			}
    	}
		// progress dialog
		dialog = new ProgressDialog(ACTIVE_INSTANCE);
		// The dialog stays up until onPostExecute dismisses it on both success and error.
		dialog.setMessage("Chargement en cours..");
		dialog.show();
		// launch task
		new fillDataOpt().execute(this.webContentOpt);
		
    }
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // position indexes contactsOpt, which onPostExecute sets to the same list the adapter
        // shows, so rows and contacts line up.
        ContactBleu selectedContact = contactsOpt.get(position);

        // Only class "L" entries react; header rows and other classes do nothing on click.
        if (selectedContact.getClassContact().equalsIgnoreCase("L")) {
        	showChoiceDialog(selectedContact);
        }
    }
	
	/**
	 * Builds a dialog titled with the contact's description, with one button per phone number that
	 * opens the dialer and closes the dialog; the add button is hidden and cancel only closes the
	 * dialog.
	 */
	private void showChoiceDialog(ContactBleu selectedContact) {
		// inflate the dialog layout for the custom view
		String title = selectedContact.getDes();
		final Dialog choiceDialog = new Dialog(this);
		choiceDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		choiceDialog.setTitle(title);	
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.events_dialog, null);
		choiceDialog.setContentView(dialogLayout);
		choiceDialog.show();
		
        // get button to append call contact buttons
		LinearLayout buttonsLayout = (LinearLayout) dialogLayout.findViewById(R.id.buttonsLayout);

        // tel is final so each listener captures its own number.
        for (final String tel: selectedContact.getTelephone()){
        
        	// get button template
        	View buttonTemplate = inflater.inflate(R.layout.call_button, null);

        	// set tel button
        	Button callButton = (Button) buttonTemplate.findViewById(R.id.call_button);
        	callButton.setText(tel);
        	
        	// set click action
        	callButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	//send call event for google analytics
	            	mTracker.send(new HitBuilders.EventBuilder().setCategory("AnnuaireOPT_V2").setAction("call").setLabel("Android").build());
	            	
	            	//Open dialer
	             Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
	             // ACTION_DIAL only opens the dialer prefilled with the number; the user still has
	             // to place the call.
	             startActivity(intent);
	             
	                // Dismiss the popup window
	                choiceDialog.dismiss();
	            }
	        });
        	
        	buttonsLayout.addView(callButton);
                   
        }

        ((Button) dialogLayout.findViewById(R.id.add_button)).setVisibility(View.GONE);
      
        ((Button) dialogLayout.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismiss the popup window
                choiceDialog.dismiss();
            }
        });
	}

	/**
	 * The delete button removes the saved contact keyed by id from the local database, closes the
	 * database, shows a confirmation toast and closes the dialog.
	 */
	private void showDeleteDialog() {
		final Dialog choiceDialog = new Dialog(this);
		choiceDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.delete_dialog, null);
		choiceDialog.setContentView(dialogLayout);
		choiceDialog.show();
		
        // get the delete button
		Button deleteButton = (Button) dialogLayout.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// A fresh database helper is opened per click and closed right after the removal.
				OptDB database = new OptDB(ACTIVE_INSTANCE);
				//delete contact in db
				ContactsDAO contactDAO = new ContactsDAOImpl();
				contactDAO.removeContact(database.getOptDB(), id);
				database.close();
				//show a toast to inform contact delete succeed
				Toast toast = Toast.makeText(ACTIVE_INSTANCE, "Contact supprimé", Toast.LENGTH_LONG);
				// The toast is centered, with its default offsets halved.
				toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, toast.getXOffset()/2, toast.getYOffset()/2);
				toast.show();
				choiceDialog.dismiss();
			}
        });

        ((Button) dialogLayout.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss the popup window
                choiceDialog.dismiss();
            }
        });
	}
	
	/**
	 * Reapplies the same toolbar mode onCreate chose, so returning to this screen restores the
	 * toolbar state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isFavFiche) {
			Toolbar.setup(ACTIVE_INSTANCE, 3);
		} else if (isFromAdminPage) {			
			Toolbar.setup(ACTIVE_INSTANCE, 2);
		} else {			
			Toolbar.setup(ACTIVE_INSTANCE, 0);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the progress dialog's window from outliving the activity when it
		// is destroyed before the task finishes.
		super.onDestroy();
		// close dialog if exist
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Runs on the task's background thread. Empty or null content triggers a download built from
	 * id; for example id "42" is appended to the query so the request ends in id_bleu=42. A null
	 * return means a failed connection or bad JSON, while an empty list means the listing has no
	 * entries; onPostExecute shows a different message for each.
	 */
	private ArrayList<ContactBleu> fillDataOpt(String webContentOpt){
		
		ArrayList<ContactBleu> contacts = new ArrayList<ContactBleu>();
		if (webContentOpt == null || webContentOpt.length() < 1) {
			webContentOpt = IsiUtils.connect("https://www.listings.example/mobile_page_bleue.php?id_bleu=".concat(id));
		}
		// if error, return null
		if (webContentOpt == null) {
			// IsiUtils.connect returning null is treated as a connection error.
			return null;
		}
		
		// convert to json
		JSONArray jArray;
		try {
			// The response must be a top-level JSON array; anything else throws and yields null.
			jArray = new JSONArray(webContentOpt);
			// transform the data
			contacts = IsiUtils.pageBleueToContactBleuList(jArray);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		// The raw text is cached only after it parsed, so saved state and later reruns reuse valid
		// JSON without another download.
		ACTIVE_INSTANCE.webContentOpt = webContentOpt;
		return contacts;
	}
	
	/**
	 * The task's background step calls the outer method of the same name, because the task class
	 * has no such method of its own.
	 */
	class fillDataOpt extends AsyncTask<String, Void, ArrayList<ContactBleu>> {
		
		@Override
		protected void onPreExecute() {}

		/**
		 * Favorites come from the application object with no network access; other listings go
		 * through the download and parse path.
		 */
		protected ArrayList<ContactBleu> doInBackground(String... params) {
			if (!isFavFiche) {				
			return fillDataOpt(params[0]);
			} else {
				optVariables = (OptVariables) getApplicationContext();
				return optVariables.getCurrentFavContactBleu(); 
			}
			
		}

		/**
		 * Runs on the main thread. A null list shows a server connection error and an empty one
		 * shows "no result"; both offer a retry that opens Results_jaune_list and a back button
		 * that finishes this activity.
		 */
		protected void onPostExecute(ArrayList<ContactBleu> contacts) {
			
			boolean dataOk = true;
			
				// alert error for nullpointerexception
				if (contacts == null) {
					dataOk = false;
				}else if (contacts.isEmpty()){
					dataOk = false;
				}
			
			
			// only add the contact if data has been retrieved
			if (dataOk) {
				ACTIVE_INSTANCE.contactsOpt = contacts;
				listAdapterPBleues = new MyAdapter(ACTIVE_INSTANCE, contacts);
				ACTIVE_INSTANCE.getListView().setDividerHeight(1);
				ACTIVE_INSTANCE.getListView().setTextFilterEnabled(true);
				ACTIVE_INSTANCE.getListView().setAdapter(listAdapterPBleues);
			} else {
				// alert error
				FrameLayout container = new FrameLayout(ACTIVE_INSTANCE); 
				// Reaching this branch with a non-null list means it was empty.
				if (contacts != null) {
					new AlertDialog.Builder(ACTIVE_INSTANCE).setView(container)
					.setTitle("Erreur recherche")
					.setMessage("Aucun résultat trouvé")
					.setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							//get the value of search
							Bundle extras = getIntent().getExtras();
							// The search value defaults to "0" only when the intent has no extras;
							// it is passed on so the yellow-page results can be searched again.
							String search_value =   extras !=null ? extras.getString("search_value") : "0";
			        		//call results list
			        		Intent intent = new Intent(ACTIVE_INSTANCE, Results_jaune_list.class);
			    			intent.putExtra("search_value", search_value);
			        		ACTIVE_INSTANCE.finish();
			        		startActivity(intent);
						}
					}).setNegativeButton("Retour", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
			        		ACTIVE_INSTANCE.finish();
						}
					}).create().show();
				} else {
					new AlertDialog.Builder(ACTIVE_INSTANCE).setView(container)
					.setTitle("Erreur recherche")
					.setMessage("Erreur lors de la connexion au serveur")
					.setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							//get the value of search
							Bundle extras = getIntent().getExtras();
							String search_value =   extras !=null ? extras.getString("search_value") : "0";
			        		//call results list
			        		Intent intent = new Intent(ACTIVE_INSTANCE, Results_jaune_list.class);
			    			intent.putExtra("search_value", search_value);
			        		ACTIVE_INSTANCE.finish();
			        		startActivity(intent);
						}
					}).setNegativeButton("Retour", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
			        		ACTIVE_INSTANCE.finish();
						}
					}).create().show();
				}
			}
			
			// The progress dialog is dismissed on every path, after the list or error dialog is
			// set up.
			dialog.dismiss();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	super.onActivityResult(requestCode, resultCode, intent);
		// Any returning activity reloads the list; with webContentOpt already set this reparses
		// the cached JSON, and for favorites it rereads OptVariables.
		new fillDataOpt().execute(this.webContentOpt);
    }
	
	//keep the web response across orientation changes
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
    	// onCreate reads this key back on recreation, but only for non-favorite listings.
    	bundle.putString("webContentOpt", this.webContentOpt);
    	super.onSaveInstanceState(bundle);
    }
	
	/**
	 * Adapter over the loaded contacts; item ids are the row positions.
	 */
	public class MyAdapter extends BaseAdapter {
		
		public MyAdapter(Context c, ArrayList<ContactBleu> contactsArray){
			mContext = c;
			mContacts = contactsArray;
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
		 * Each call inflates a new row: "S" contacts use the header layout showing only the name.
		 * Others show the first phone number, plus an indicator when there are more; for example a
		 * contact with three numbers shows the first and the indicator. Both layouts provide
		 * name_text.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView nameText;
			LinearLayout layout;
			
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			ContactBleu contact = mContacts.get(position);
            if (contact.getClassContact().equalsIgnoreCase("S")) {
				layout = (LinearLayout) inflater.inflate(R.layout.results_bleus_header_list, parent, false);
				
            } else {
				layout = (LinearLayout) inflater.inflate(R.layout.results_bleus_list, parent, false);
				
				TextView telText;
				TextView otherText;
				
				telText = (TextView)layout.findViewById(R.id.tel_text);
				otherText = (TextView)layout.findViewById(R.id.other_text);
				

				// show the multiple numbers indicator when there is more than one tel number
	            if (contact.getTelephone().size() > 1) {
					otherText.setVisibility(View.VISIBLE);
	            } else {
					otherText.setVisibility(View.GONE);
	            }
	            telText.setText(contact.getTelephone().get(0));
            }
            nameText = (TextView)layout.findViewById(R.id.name_text);
			nameText.setText(contact.getDes());
			
			return layout;
			
		}
		
		private Context mContext;
		private ArrayList<ContactBleu> mContacts;
	}
	

	/**
	 * Exactly one item is added: delete for favorites, save otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (isFavFiche) {
			menu.add(0, MENU_POS_DELETE, 0, "Supprimer le contact");
		} else {
			menu.add(0, MENU_POS_SAVE, 0, "Sauvegarder le contact");
		}
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected (int featureId, MenuItem item) {
	    // Unmatched ids fall through to the default handling.
	    switch (item.getItemId()) {
		case MENU_POS_SAVE:
			saveContact();
		    return true;
		case MENU_POS_DELETE:
			deleteContact();
		    return true;
	    }
		return super.onMenuItemSelected(featureId, item);
	}
    
	/**
	 * Stores the listing as a "bleu" row whose JSON is built from the title and the currently
	 * loaded contacts, then closes the database and confirms with a toast.
	 */
	private void saveContact() {
		//send event for google analytics
		mTracker.send(new HitBuilders.EventBuilder().setCategory("AnnuaireOPT_V2").setAction("save-fiche-favoris").setLabel("Android").build());
		//save contact in db
		OptDB database = new OptDB(ACTIVE_INSTANCE);
		HashMap<String, String> contactMap = new HashMap<String, String>();

		// push contact in db
		ContactsDAO contactDAO = new ContactsDAOImpl();
		contactMap.put("type", "bleu");
		contactMap.put("jsonData", IsiUtils.contactBleuToDb(name, contactsOpt).toString());
		contactDAO.putContact(database.getOptDB(), contactMap);
		database.close();
		//show a toast to inform contact add succeed
		Toast toast = Toast.makeText(ACTIVE_INSTANCE, "Contact sauvegardé", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, toast.getXOffset()/2, toast.getYOffset()/2);
		toast.show();
	}
	
	/**
	 * A non-empty id is required before the delete dialog is shown; with an empty id the menu
	 * choice does nothing.
	 */
	private void deleteContact() {
		//check if the id exist --> it is open from a save item
		if (id.length() > 0) {
		 showDeleteDialog();
		}
	}
}
