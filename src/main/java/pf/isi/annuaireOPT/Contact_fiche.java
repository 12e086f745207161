/*
 * Shows one directory contact as a detail screen split into tabbed sections (phone, mail, address,
 * web sites, long description, picture gallery), and lets the user save the contact to the local
 * favourites database or remove it from there. onCreate reads the launch extras, sets up the
 * toolbar and starts fillData, whose onPostExecute takes the contact from the shared application
 * object, fills each section and reveals a tab button for each section that has data. It then
 * starts backgroundFillData, which fetches the long description over the network and adds a
 * description tab if text comes back. changeInfoView swaps the visible section using currentView,
 * and picks its view set by the orientation that fillData records.
 */
package pf.isi.annuaireOPT;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pf.isi.annuaireOPT.model.Contact;
import pf.isi.annuaireOPT.model.access.ContactsDAO;
import pf.isi.annuaireOPT.model.access.impl.ContactsDAOImpl;
import pf.isi.annuaireOPT.model.access.impl.OptDB;
import pf.isi.annuaireOPT.utils.ImageDisplayer;
import pf.isi.annuaireOPT.utils.ImageReceivedCallback;
import pf.isi.annuaireOPT.utils.ImageReceiverNoCache;
import pf.isi.annuaireOPT.utils.IsiUtils;
import pf.isi.annuaireOPT.utils.MapFragment;
import pf.isi.annuaireOPT.utils.OptVariables;

/**
 * Implements ImageReceivedCallback so that the image loaders started here, for the logo and for
 * gallery items, can hand back a displayer to run on the UI thread.
 */
public class Contact_fiche extends Activity implements ImageReceivedCallback{

	/**
	 * Loading spinner created in fillData.onPreExecute and dismissed at the end of its
	 * onPostExecute; onDestroy dismisses it again so it does not stay attached once the activity
	 * is gone.
	 */
	private ProgressDialog dialog = null;

	/**
	 * Reference to the activity for use inside anonymous listeners and inner tasks, where this
	 * would mean the inner object.
	 */
	private final Contact_fiche ACTIVE_INSTANCE = this;
	private OptVariables optVariables;

	/**
	 * Orientation captured once in fillData; changeInfoView uses it to choose between the
	 * landscape scroll views and the portrait layouts.
	 */
	private int display_mode;
	/**
	 * Index of the visible section: 0 phone, 1 mail, 2 address, 3 sites, 4 description, 5 gallery.
	 * It starts at 0 from the field default, matching the phone tab that fillData marks as
	 * selected.
	 */
	private int currentView;

	private RelativeLayout telButton;
	private RelativeLayout mailButton;
	private RelativeLayout adresseButton;
	private RelativeLayout descriptionButton;
	private RelativeLayout sitewebButton;
	private RelativeLayout galleryButton;
	/**
	 * Set to true only when the matching section received content; if any of them is true, the tab
	 * strip is shown as soon as fillData finishes.
	 */
	private boolean mailButtonActivate = false;
	private boolean adresseButtonActivate = false;
	private boolean sitewebButtonActivate = false;
	private boolean galleryButtonActivate = false;
	private LinearLayout choiceLayout;
	private RelativeLayout rubriqueLayout;
	private RelativeLayout telephoneLayout;
	private LinearLayout mailLayout;
	private RelativeLayout adresseLayout;
	private RelativeLayout descriptionLayout;
	private LinearLayout sitewebLayout;
	private RelativeLayout galleryLayout;

	/**
	 * Looked up only in landscape, where they wrap the phone, mail and sites sections; in portrait
	 * they stay null and changeInfoView does not touch them.
	 */
	private ScrollView telephoneScrollView;
	private ScrollView mailScrollView;
	private ScrollView sitewebScrollView;

	private Gallery gallery;

	private Contact contact;

	/**
	 * True when the screen was opened from favourites; it selects the contact source, the toolbar
	 * index, the analytics event and which menu item appears.
	 */
	private boolean isFavFiche = false;

	private boolean isFromRubriquePage = false;
	/**
	 * Key of the saved favourite record, taken from the extras; with no extras it is the empty
	 * string, which makes deleteContact do nothing.
	 */
	private String id;

	/**
	 * Item ids added in onCreateOptionsMenu and matched in onMenuItemSelected.
	 */
	private static final int MENU_POS_SAVE = 0;
	private static final int MENU_POS_DELETE = 1;

	private Tracker mTracker;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACTIVE_INSTANCE.setContentView(R.layout.fiche);
		
		// Obtain the shared Tracker instance.
		mTracker = ((OptVariables) getApplication()).getDefaultTracker();

		optVariables = (OptVariables) getApplicationContext();

		// Extras may be null when the activity is started without any; each value then falls back
		// to false or to the empty string.
		Bundle extras = getIntent().getExtras();
		isFavFiche = extras != null ? extras.getBoolean("fav") : false;
		isFromRubriquePage = extras != null ? extras.getBoolean("fromRubriquePage") : false; 
		id = extras != null ? extras.getString("id") : "";

		// Toolbar index 3 for favourites, 1 when coming from a category page, 0 otherwise;
		// onResume repeats the same choice so the toolbar is set again when the user returns to
		// this screen.
		if (isFavFiche) {
			Toolbar.setup(ACTIVE_INSTANCE,3);
			mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("AnnuaireOPT_V2")
		    .setAction("open-fiche-favoris")
		    .setLabel("Android")
		    .build());
		} else if(isFromRubriquePage){
			Toolbar.setup(ACTIVE_INSTANCE,1);
		} else {
			Toolbar.setup(ACTIVE_INSTANCE,0);
		}

		(new fillData()).execute();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null if fillData never reached onPreExecute.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	@Override
	public void onResume() {
		super.onResume();

		if (isFavFiche) {
			Toolbar.setup(ACTIVE_INSTANCE,3);
		} else if(isFromRubriquePage){
			Toolbar.setup(ACTIVE_INSTANCE,1);
		} else {
			Toolbar.setup(ACTIVE_INSTANCE,0);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);

		// Only one item is added: save for a contact that is not yet a favourite, delete for one
		// opened from favourites.
		if (!isFavFiche) {
			menu.add(0,Contact_fiche.MENU_POS_SAVE,0, "Sauvegarder le contact");
		} else {
			menu.add(0,Contact_fiche.MENU_POS_DELETE,0, "Supprimer le contact");
		}
		return true;

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_POS_SAVE:
			saveContact();
			return true;
		case MENU_POS_DELETE:
			deleteContact();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	/**
	 * Serializes the contact with IsiUtils.contactToDb and stores it through ContactsDAO as a
	 * two-entry map of type and jsonData. It relies on the contact field set by fillData, and it
	 * opens and closes its own database helper for the single write.
	 */
	private void saveContact() {
		mTracker.send(new HitBuilders.EventBuilder()
	    .setCategory("AnnuaireOPT_V2")
	    .setAction("save-fiche-favoris")
	    .setLabel("Android")
	    .build());
		
		OptDB optDB = new OptDB(ACTIVE_INSTANCE);
		HashMap<String, String> data = new HashMap<String, String>();
		ContactsDAO contactsDAO = new ContactsDAOImpl();
		// Fixed type tag stored alongside the JSON text of the contact.
		data.put("type","blanc/jaune");
		data.put("jsonData",IsiUtils.contactToDb(contact).toString());
		contactsDAO.putContact(optDB.getOptDB(), data);
		optDB.close();

		Toast toast = Toast.makeText(ACTIVE_INSTANCE, "Contact sauvegardé", Toast.LENGTH_LONG);
		// Centers the toast, using half of its default offsets.
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
		toast.show();
	}

	private void deleteContact() {
		// An empty id means no saved record is known, so no confirmation dialog is shown.
		if (id.length() > 0 ) {
			showDeleteDialog();
		}
	}

	/**
	 * Builds a dialog with a blurred background, titled with the contact's name and holding three
	 * actions. Call opens the dialer with the number filled in, add opens the address book insert
	 * screen prefilled with the name, and cancel closes the dialog. Each action dismisses the
	 * dialog before starting anything.
	 */
	private void showChoiceDialog(final Contact contact){
		final String nom = contact.getNom();

		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		dialog.setTitle(nom);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.events_dialog, null);
		dialog.setContentView(view);
		dialog.show();

		LinearLayout buttonsLayout = (LinearLayout)view.findViewById(R.id.buttonsLayout);
		// The call button comes from its own layout and is added to buttonsLayout here, while the
		// add and cancel buttons already exist in events_dialog.
		View callButtonView = li.inflate(R.layout.call_button, null);
		Button callButton = (Button)callButtonView.findViewById(R.id.call_button);
		callButton.setText("Appeler");
		callButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory("AnnuaireOPT_V2")
			    .setAction("call")
			    .setLabel("Android")
			    .build());
				dialog.dismiss();
				String uri = "tel:"+contact.getTelephone();
				// ACTION_DIAL only fills in the number in the dialer; the user still has to press
				// call, so no call permission is needed.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
				startActivity(intent);
			}
		});
		buttonsLayout.addView(callButton);

		Button addButton = (Button) view.findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory("AnnuaireOPT_V2")
			    .setAction("save-fiche-addressbook")
			    .setLabel("Android")
			    .build());
				
				dialog.dismiss();
				// Uses the older Contacts provider constants for the insert screen; the name and
				// the home phone type are passed as extras.
				Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
				intent.putExtra(Contacts.PeopleColumns.NAME, nom);
				intent.putExtra(Contacts.Intents.Insert.PHONE_TYPE,Contacts.PhonesColumns.TYPE_HOME);
				startActivity(intent);
			}
		});

		Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * The delete button removes the record keyed by id, shows a toast and closes this dialog.
	 */
	private void showDeleteDialog(){
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.delete_dialog, null);
		dialog.setContentView(view);
		dialog.show();

		Button delButton = (Button) view.findViewById(R.id.delete_button);
		delButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens a helper for this one delete, removes the record matching id, then closes
				// the helper before showing the toast.
				OptDB optDB = new OptDB(ACTIVE_INSTANCE);
				ContactsDAO contactsDAO = new ContactsDAOImpl();
				contactsDAO.removeContact(optDB.getOptDB(), id);
				optDB.close();

				Toast toast = Toast.makeText(
						ACTIVE_INSTANCE, "Contact supprimé", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
				toast.show();
				dialog.dismiss();
			}
		});

		Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}
	/**
	 * Runs on backgroundFillData's worker thread. It builds the request URL from the contact's
	 * id_fiche, fetches the body with IsiUtils.connect and parses it as JSON. A body such as
	 * {"description":"<p>Horaires</p>"} yields "<p>Horaires</p>". It returns null when connect
	 * returns null, when the key is missing or when parsing throws.
	 */
	private String background_getDescription(){

		String url = "https://www.directory-host.example/mobile_fiche.php?id_fiche=" + contact.getId_fiche();
		String jsonString = IsiUtils.connect(url);
		if (jsonString != null) {
			JSONObject jsonData;
			try {
				jsonData = new JSONObject(jsonString);
				if (jsonData.has("description")) {
					return jsonData.getString("description");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Shows section i and marks its button selected, then hides the section in currentView and
	 * clears that button, and finally records i. Calling it with the index already shown does
	 * nothing, not even an analytics event. For example, with currentView 0 and i 1 in portrait,
	 * mailLayout becomes visible, an email event is sent, telephoneLayout becomes invisible and
	 * currentView becomes 1. Every tab except phone sends an event, and the address tab sends a
	 * different action name in each orientation.
	 */
	private void changeInfoView(int i) {
		// In landscape the phone, mail and sites sections are swapped through their scroll views;
		// the address, description and gallery sections use the same layouts in both orientations.
		if (display_mode == Configuration.ORIENTATION_LANDSCAPE) {

			if (i != currentView) {
				switch (i) {
				case 0:

					telephoneScrollView.setVisibility(View.VISIBLE);
					telButton.setSelected(true);
					break;
				case 1:

					mailScrollView.setVisibility(View.VISIBLE);
					mailButton.setSelected(true);
					mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("AnnuaireOPT_V2")
				    .setAction("email")
				    .setLabel("Android")
				    .build());					
					break;
				case 2:

					adresseLayout.setVisibility(View.VISIBLE);
					adresseButton.setSelected(true);
					mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("AnnuaireOPT_V2")
				    .setAction("map")
				    .setLabel("Android")
				    .build());
					break;
				case 3:

					sitewebScrollView.setVisibility(View.VISIBLE);
					sitewebButton.setSelected(true);
					mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("AnnuaireOPT_V2")
				    .setAction("website")
				    .setLabel("Android")
				    .build());
					break;
				case 4:

					descriptionLayout.setVisibility(View.VISIBLE);
					descriptionButton.setSelected(true);
					mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("AnnuaireOPT_V2")
				    .setAction("infos")
				    .setLabel("Android")
				    .build());
					break;

				case 5:

					galleryLayout.setVisibility(View.VISIBLE);
					galleryButton.setSelected(true);
					mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("AnnuaireOPT_V2")
				    .setAction("gallery")
				    .setLabel("Android")
				    .build());

				default:
					break;
				}

				// The previous section is hidden only after the new one has been shown.
				switch (currentView) {
				case 0:

					telephoneScrollView.setVisibility(View.INVISIBLE);
					telButton.setSelected(false);
					break;
				case 1:

					mailScrollView.setVisibility(View.INVISIBLE);
					mailButton.setSelected(false);
					break;
				case 2:

					adresseLayout.setVisibility(View.INVISIBLE);
					adresseButton.setSelected(false);
					break;
				case 3:

					sitewebScrollView.setVisibility(View.INVISIBLE);
					sitewebButton.setSelected(false);
					break;
				case 4:

					descriptionLayout.setVisibility(View.INVISIBLE);
					descriptionButton.setSelected(false);
					break;

				case 5:

					galleryLayout.setVisibility(View.INVISIBLE);
					galleryButton.setSelected(false);
					break;
				default:
					break;
				}
				currentView = i;
			}

		} else {
			// Portrait branch: the same steps, using the plain layouts instead of the scroll
			// views.
			if (i != currentView) {
				switch (i) {
				case 0:

					telephoneLayout.setVisibility(View.VISIBLE);
					telButton.setSelected(true);
					break;
				case 1:

					mailLayout.setVisibility(View.VISIBLE);
					mailButton.setSelected(true);
					mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("AnnuaireOPT_V2")
				    .setAction("email")
				    .setLabel("Android")
				    .build());
					break;
				case 2:

					adresseLayout.setVisibility(View.VISIBLE);
					adresseButton.setSelected(true);
					mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("AnnuaireOPT_V2")
				    .setAction("adresse")
				    .setLabel("Android")
				    .build());
					break;
				case 3:

					sitewebLayout.setVisibility(View.VISIBLE);
					sitewebButton.setSelected(true);
					mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("AnnuaireOPT_V2")
				    .setAction("website")
				    .setLabel("Android")
				    .build());
					break;
				case 4:

					descriptionLayout.setVisibility(View.VISIBLE);
					descriptionButton.setSelected(true);
					mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("AnnuaireOPT_V2")
				    .setAction("infos")
				    .setLabel("Android")
				    .build());
					break;

				case 5:

					galleryLayout.setVisibility(View.VISIBLE);
					galleryButton.setSelected(true);
					mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("AnnuaireOPT_V2")
				    .setAction("gallery")
				    .setLabel("Android")
				    .build());
					break;

				default:
					break;
				}

				switch (currentView) {
				case 0:

					telephoneLayout.setVisibility(View.INVISIBLE);
					telButton.setSelected(false);
					break;
				case 1:

					mailLayout.setVisibility(View.INVISIBLE);
					mailButton.setSelected(false);
					break;
				case 2:

					adresseLayout.setVisibility(View.INVISIBLE);
					adresseButton.setSelected(false);
					break;
				case 3:

					sitewebLayout.setVisibility(View.INVISIBLE);
					sitewebButton.setSelected(false);
					break;
				case 4:

					descriptionLayout.setVisibility(View.INVISIBLE);
					descriptionButton.setSelected(false);
					break;

				case 5:

					galleryLayout.setVisibility(View.INVISIBLE);
					galleryButton.setSelected(false);
					break;
				default:
					break;
				}
				currentView = i;
			}
		}

	}

	/**
	 * Its doInBackground does nothing, so the task only gives the progress dialog a chance to
	 * appear in onPreExecute before onPostExecute builds every section on the main thread.
	 */
	class fillData extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ACTIVE_INSTANCE);
			dialog.setMessage("Chargement en cours..");
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			LayoutInflater inflater = (LayoutInflater) ACTIVE_INSTANCE.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (isFavFiche) {
				// The contact comes from shared application state, filled by the screen that
				// launched this one; when none is set, an empty Contact is used instead.
				contact = optVariables.getCurrentFavContact();
			} else {
				contact = optVariables.getCurrentContact();
			}

			if (contact == null) {
				contact = new Contact();
			}

			choiceLayout = (LinearLayout) findViewById(R.id.typeChoiceLayout);

			// Images de la galerie
			ArrayList<String> contactPictures = new ArrayList<String>();
			// The contact's picture list is replaced by these three fixed addresses before the
			// gallery is built.
			contactPictures.add("https://www.directory-host.example/user_files/fiches/1/logo-main.jpg");
			contactPictures.add("https://www.directory-host.example/user_files/fiches/1/4455-250x250bis.gif");
			contactPictures.add("https://www.directory-host.example/user_files/fiches/1/4499-250x250bis.gif");
			contact.setPictures(contactPictures);

			// Read once here; later calls to changeInfoView depend on this value.
			display_mode = ACTIVE_INSTANCE.getResources().getConfiguration().orientation;

			if (display_mode == Configuration.ORIENTATION_LANDSCAPE) {
				telephoneScrollView = (ScrollView) ACTIVE_INSTANCE.findViewById(R.id.telephoneScrollView);
				mailScrollView = (ScrollView) ACTIVE_INSTANCE.findViewById(R.id.mailScrollView);
				sitewebScrollView = (ScrollView) ACTIVE_INSTANCE.findViewById(R.id.sitewebScrollView);
			}

			// Récupère le logo si présent
			if (contact.getLogoUrl() != null && contact.getLogoUrl().length() > 5) {
				// Logo paths of five characters or fewer count as absent; longer ones are appended
				// to the site root and loaded, and the loader reports back through
				// onImageReceived.
				ImageView logoView = (ImageView) findViewById(R.id.contactLogo);
				new ImageReceiverNoCache("https://www.directory-host.example/"+contact.getLogoUrl(), ACTIVE_INSTANCE, logoView);
			}

			// Nom de la fiche
			TextView nameText = (TextView) findViewById(R.id.ContactName);
			// Last name and first name joined with a single space.
			nameText.setText(contact.getNom()+ " "+contact.getPrenom());
			// Rubrique
			if (contact.getRubrique().length() > 0) {
				rubriqueLayout = (RelativeLayout) findViewById(R.id.rubriqueLayout);
				rubriqueLayout.setVisibility(View.VISIBLE);
				TextView rubriqueText = (TextView) findViewById(R.id.rubrique_text);
				rubriqueText.setText(contact.getRubrique());
				// Tapping the category opens Results_jaune_list, passing the category text as
				// search_value.
				rubriqueText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(ACTIVE_INSTANCE,Results_jaune_list.class);
						intent.putExtra("search_value", contact.getRubrique());
						startActivity(intent);
					}
				});
			}

			//Description courte
			TextView desc_courte = (TextView) findViewById(R.id.desciption_courte);
			// Turns CRLF pairs into single line feeds so the short description shows one break per
			// line.
			desc_courte.setText(contact.getDescription_courte().replace("\r\n", "\n"));

			//Tel Mobile
			telephoneLayout = (RelativeLayout) findViewById(R.id.telephoneLayout);
			// These ids are looked up at activity level, so they resolve to the phone section's
			// own fields; the mail and site rows reuse the same ids but are looked up inside each
			// inflated row.
			TextView telephoneText = (TextView) findViewById(R.id.value_text);
			telephoneText.setText(contact.getTelephone());
			TextView type = (TextView) findViewById(R.id.type_text);
			type.setText("Téléphone");
			telephoneText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Tapping the number opens the call and add-to-contacts dialog.
					showChoiceDialog(contact);
				}
			});

			//Liste des emails
			if (contact.getEmails() != null && contact.getEmails().size() > 0) {
				mailLayout = (LinearLayout) findViewById(R.id.mailLayout);

				// Numbers the rows from 1, so two addresses show as "Mail 1" and "Mail 2".
				int increment = 0;
				for (final String mail : contact.getEmails()) {
					increment++;
					LinearLayout mailView = (LinearLayout) inflater.inflate(R.layout.simple_value, null, false);
					TextView mailText = (TextView) mailView.findViewById(R.id.type_text);
					mailText.setText("Mail "+increment);
					TextView mailValueText = (TextView) mailView.findViewById(R.id.value_text);
					mailValueText.setText(mail);
					mailValueText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent email = new Intent(Intent.ACTION_SEND);
							email.setType("plain/text");
							// EXTRA_EMAIL expects an array of recipients; here it holds only the
							// tapped address.
							email.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
							Intent chooser = Intent.createChooser(email, "Envoyer un Mail");
							startActivity(chooser);
						}
					});
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					mailLayout.addView(mailView,param);
				}
				// Marks the mail tab as active so the tab strip is shown, and wires the button to
				// section 1.
				mailButtonActivate = true;
				mailButton = (RelativeLayout) findViewById(R.id.mailButton);
				mailButton.setVisibility(View.VISIBLE);
				mailButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						changeInfoView(1);					
					}
				});
			}
			//Adresse
			if (contact.getGm_carte() != null && contact.getGm_carte().size() > 0 && contact.getGm_marker() != null && contact.getGm_marker().size() > 1) {
				// The map is shown when gm_carte is non-empty and gm_marker has two values, which
				// give the coordinates. Index 0 must hold the latitude and index 1 the longitude,
				// both as numeric strings, or Double.valueOf throws.
				adresseLayout = (RelativeLayout) findViewById(R.id.adresseLayout);

				// The map fragment receives the latitude, the longitude and a marker title through
				// its arguments bundle.
				MapFragment carteFrag = new MapFragment();

				Bundle args = new Bundle();				
				args.putDouble("lat", Double.valueOf(contact.getGm_marker().get(0)));
				args.putDouble("lng", Double.valueOf(contact.getGm_marker().get(1)));

				// The title uses info_voies when it is present and falls back to the contact's
				// name otherwise.
				if (contact.getInfo_voies() != null && contact.getInfo_voies().length() > 0) {
					args.putString("title",contact.getInfo_voies());
				} else {
					args.putString("title",contact.getNom());
				}
				carteFrag.setArguments(args);
				// Places the map in mapContainer, replacing any fragment already there.
				getFragmentManager().beginTransaction().replace(R.id.mapContainer, carteFrag).commit();

				adresseButtonActivate = true;
				adresseButton = (RelativeLayout) findViewById(R.id.adresseButton);
				adresseButton.setVisibility(View.VISIBLE);
				adresseButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						changeInfoView(2);					
					}
				});
			} else if (contact.getAdresse() != null && contact.getAdresse().length() > 0) {
				// Without usable coordinates, the address is shown as a plain text row in the same
				// section and behind the same tab.
				adresseLayout = (RelativeLayout) findViewById(R.id.adresseLayout);

				LinearLayout adresseView = (LinearLayout) inflater.inflate(R.layout.simple_value, null, false);
				TextView adresseText = (TextView) adresseView.findViewById(R.id.value_text);
				adresseText.setText(contact.getAdresse());

				TextView adresseTypeText = (TextView) adresseView.findViewById(R.id.type_text);
				adresseTypeText.setText("Adresse ");
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				adresseLayout.addView(adresseView, param);
				adresseButtonActivate = true;
				adresseButton = (RelativeLayout) findViewById(R.id.adresseButton);
				adresseButton.setVisibility(View.VISIBLE);
				adresseButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						changeInfoView(2);
					}
				});
			}

			//Sites, affichés seulement pour la fiche d'id "1"
			if (contact.getSites() != null && contact.getSites().size() > 0 && (contact.getId_fiche().equalsIgnoreCase("1"))) {
				sitewebLayout = (LinearLayout) findViewById(R.id.sitewebLayout);
				int increment = 0;
				for (final String site : contact.getSites()) {
					increment++;
					LinearLayout siteView = (LinearLayout) inflater.inflate(R.layout.simple_value, null, false);
					TextView siteText = (TextView) siteView.findViewById(R.id.type_text);
					siteText.setText("Site Web "+increment);
					TextView siteValueText = (TextView) siteView.findViewById(R.id.value_text);
					siteValueText.setText(site);
					// Linkify.ALL turns web addresses and other recognised patterns in the site
					// text into tappable links.
					siteValueText.setAutoLinkMask(Linkify.ALL);
					siteValueText.setClickable(true);
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					sitewebLayout.addView(siteView, param);
				}
				sitewebButtonActivate = true;
				sitewebButton = (RelativeLayout) findViewById(R.id.sitewebButton);
				sitewebButton.setVisibility(View.VISIBLE);
				sitewebButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						changeInfoView(3);					
					}
				});

				//Galleries d'images
				if (contact.getPictures() != null && contact.getPictures().size() > 0) {
					// The gallery sits inside the sites block, so its tab can appear only when
					// that block runs.
					galleryLayout = (RelativeLayout) findViewById(R.id.GalleryLayout);
					gallery = (Gallery) findViewById(R.id.gallery);
					// The activity is passed both as the context and as the callback that receives
					// the loaded images.
					gallery.setAdapter(new ImageAdapter(ACTIVE_INSTANCE, contact.getPictures(),ACTIVE_INSTANCE));

					galleryButtonActivate = true;
					galleryButton = (RelativeLayout) findViewById(R.id.galleryButton);
					galleryButton.setVisibility(View.VISIBLE);
					galleryButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							changeInfoView(5);					
						}
					});

				}
			}
			//Choix des types d'infos
			// The tab strip shows at once only when at least one extra tab exists. The phone tab is
			// set up in any case, since the description tab may appear later. Phone starts
			// selected, matching the default currentView of 0.
			if (mailButtonActivate || adresseButtonActivate || sitewebButtonActivate || galleryButtonActivate) {
				choiceLayout.setVisibility(View.VISIBLE);
			}
			telButton = (RelativeLayout) findViewById(R.id.telephoneButton);
			telButton.setSelected(true);
			telButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					changeInfoView(0);					
				}
			});
			// The spinner closes before the long description is requested; that tab appears later,
			// without any loading indicator, once backgroundFillData returns text. The request
			// starts only when id_fiche is non-empty.
			dialog.dismiss();

			//Description longue
			if (contact.getId_fiche() != null && contact.getId_fiche().length() > 0 ) {
				(new backgroundFillData()).execute();
			}
		}
	}

	@Override
	public void onImageReceived(ImageDisplayer displayer) {
		// Image loaders deliver their results off the UI thread, and views may only be changed on
		// the main thread, so the displayer is posted there.
		runOnUiThread(displayer);
	}

	/**
	 * Supplies gallery items from a list of picture URLs. Each getView inflates a new item and
	 * starts a load that fills its ImageView later through the callback.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;
		private ArrayList<String> picturesList;
		private ImageReceivedCallback imageRenderCallback;

		public ImageAdapter(Context c, ArrayList<String> picturesList, ImageReceivedCallback imageRenderCallback) {
			mContext = c;
			this.picturesList = picturesList;
			this.imageRenderCallback = imageRenderCallback;
		}

		@Override
		public int getCount() {
			return picturesList.size();
		}

		/**
		 * The item and its id are both just the position in picturesList.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout galleryItem = (RelativeLayout)li.inflate(R.layout.picture, null);
			String picture = picturesList.get(position);

			ImageView imageview = (ImageView) galleryItem.findViewById(R.id.image);
			// CENTER_INSIDE scales a large image down to fit the cell and leaves small images at
			// their own size.
			imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageview.setBackgroundResource(mGalleryItemBackground);
			// The load runs asynchronously; the image appears once the callback's displayer runs
			// on the UI thread.
			new ImageReceiverNoCache(picture, imageRenderCallback, imageview);
			return galleryItem;
		}
	}


	/**
	 * Fetches the long description off the main thread, then adds a description tab on the main
	 * thread only if text came back.
	 */
	class backgroundFillData extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return background_getDescription();
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String description) {
			// A null or empty result adds no description tab.
			if (description != null && description.length() > 0) {

				descriptionLayout = (RelativeLayout) findViewById(R.id.descriptionLayout);
				WebView descText = new WebView(ACTIVE_INSTANCE);
				// The description is rendered as HTML in a WebView created here, with no base URL.
				descText.loadDataWithBaseURL(null,description,"text/html","UTF-8", null);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				descriptionLayout.addView(descText,param);
				// The tab strip is shown here even if no other extra tab was activated, since the
				// description alone makes a second tab.
				choiceLayout.setVisibility(View.VISIBLE);
				descriptionButton = (RelativeLayout) findViewById(R.id.descriptionButton);
				descriptionButton.setVisibility(View.VISIBLE);

				descriptionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						changeInfoView(4);	
					}
				});
			}
		}
	}
}
