/*
 * An Application subclass holding in-memory state that screens share through the application
 * object: the user's position, the locality lists, and the contact or favourite being shown. It
 * also holds one lazily built Analytics tracker. Nothing here is persisted, so the values are lost
 * when the process ends, and each getter returns null until its setter has been called.
 */
package pf.isi.annuaireOPT.utils;

import android.app.Application;
import android.location.Location;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import pf.isi.annuaireOPT.model.Contact;
import pf.isi.annuaireOPT.model.ContactBleu;
import pf.isi.annuaireOPT.model.Localite;

/**
 * L'application : état partagé entre les écrans (position, localités, fiche et favori affichés)
 * et le tracker Google Analytics.
 */
public class OptVariables extends Application {

	/** Identifiant de suivi Google Analytics de l'annuaire */
	private static final String TRACKING_ID = "UA-00000000-0";

	private Tracker mTracker;
	private Location myLocation;
	private ArrayList<Localite> currentLocaliteList;
	private HashMap<String, ArrayList<Localite>> allLocaliteList;
	/**
	 * currentContact and currentFavContact are separate slots, so setting a search result does not
	 * replace the favourite being viewed.
	 */
	private Contact currentContact;
	private Contact currentFavContact;
	private ArrayList<ContactBleu> currentFavContactBleu;

	/**
	 * Synchronized so that two threads asking at the same moment still build a single tracker;
	 * later calls return that same instance.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null)
			mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		return mTracker;
	}

	public Location getMyLocation() {
		return myLocation;
	}

	public void setMyLocation(Location myLocation) {
		this.myLocation = myLocation;
	}

	/**
	 * Builds a Location with an empty provider name from raw coordinates. The Double arguments are
	 * unboxed, so passing null throws.
	 */
	public void setMyLocation(Double latitude, Double longitude) {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		this.myLocation = location;
	}

	public ArrayList<Localite> getCurrentLocaliteList() {
		return currentLocaliteList;
	}

	public void setCurrentLocaliteList(ArrayList<Localite> currentLocaliteList) {
		this.currentLocaliteList = currentLocaliteList;
	}

	public HashMap<String, ArrayList<Localite>> getAllLocaliteList() {
		return allLocaliteList;
	}

	public void setAllLocaliteList(HashMap<String, ArrayList<Localite>> allLocaliteList) {
		this.allLocaliteList = allLocaliteList;
	}

	public Contact getCurrentContact() {
		return currentContact;
	}

	public void setCurrentContact(Contact currentContact) {
		this.currentContact = currentContact;
	}

	public Contact getCurrentFavContact() {
		return currentFavContact;
	}

	public void setCurrentFavContact(Contact currentFavContact) {
		this.currentFavContact = currentFavContact;
	}

	public ArrayList<ContactBleu> getCurrentFavContactBleu() {
		return currentFavContactBleu;
	}

	public void setCurrentFavContactBleu(ArrayList<ContactBleu> currentFavContactBleu) {
		this.currentFavContactBleu = currentFavContactBleu;
	}
}
