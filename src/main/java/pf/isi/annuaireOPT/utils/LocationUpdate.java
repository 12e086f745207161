/*
 * A short-lived Service that sets the shared location in OptVariables when it is created. It uses
 * the last fix from the best enabled provider, or fixed fallback coordinates when there is no
 * provider, no permission or no fix. When a provider is usable, it listens for updates that keep
 * overwriting that location. The current locality list is then computed from the local database
 * for that location. After a timer the service stops itself, and onDestroy removes the listener
 * and recomputes the list with the latest location received.
 */
package pf.isi.annuaireOPT.utils;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import pf.isi.annuaireOPT.model.access.LocaliteDAO;
import pf.isi.annuaireOPT.model.access.impl.LocaliteDAOImpl;
import pf.isi.annuaireOPT.model.access.impl.OptDB;

public class LocationUpdate extends Service {

	private LocationManager locManager;
	private String provider;
	/**
	 * Lets the anonymous Runnable, and the Context arguments, refer to the service itself.
	 */
	private final LocationUpdate ACTIVE_INSTANCE = this;
	private OptVariables optVariables;
	private LocationListener locListener;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * All work is in onCreate, so starting an already running service again does nothing.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
	}
	
		@Override
	public void onCreate() {
		
		// The application object must be an OptVariables, otherwise this cast throws.
		optVariables = (OptVariables) getApplicationContext();

		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.NO_REQUIREMENT);
		crit.setAltitudeRequired(false);
		crit.setBearingRequired(false);
		crit.setCostAllowed(true);
		crit.setPowerRequirement(Criteria.NO_REQUIREMENT);
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With enabledOnly set to true, this is null when no enabled provider exists, which sends
		// control to the fallback branch.
		provider = locManager.getBestProvider(crit, true);

		// On vérifie si la localisation n'est pas désactivée
		if (provider != null
				&& ContextCompat.checkSelfPermission(ACTIVE_INSTANCE, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			// On récupère ses coordonnées et on les met à jour si elles sont
			// différentes après
			if(locManager.getLastKnownLocation(provider) != null)
				optVariables.setMyLocation(locManager.getLastKnownLocation(provider)); // Localisation
			else
			{
				// These are the same fixed fallback coordinates used in the listener and the else
				// branch.
				Location locationBidon = new Location(provider);
				locationBidon.setLatitude(-17.540248);
				locationBidon.setLongitude(-149.567099);
				optVariables.setMyLocation(locationBidon);
			}
			locListener = new LocationListener() {

				public void onLocationChanged(Location location) {
					if(location == null)
					{
						optVariables.setMyLocation(Double.valueOf(-17.540248), Double.valueOf(-149.567099));
					}
					else
					{
						optVariables.setMyLocation(location);
					}
				}

				public void onProviderDisabled(String provider) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

			};

			// A minimum time and distance of 0 deliver every update, each one replacing the shared
			// location.
			locManager.requestLocationUpdates(provider, 0, 0, locListener);
		} else
		{
			// Sinon on leur associe des postions GPS
			Location locationBidon = new Location("");
			locationBidon.setLatitude(-17.540248);
			locationBidon.setLongitude(-149.567099);
			optVariables.setMyLocation(locationBidon); // Localisation bidon
			
		}
		// Uses whichever location was just set, possibly the fallback.
		OptDB optDatabase = new OptDB(ACTIVE_INSTANCE);
		LocaliteDAO localiteDAO = new LocaliteDAOImpl();
		optVariables.setCurrentLocaliteList(localiteDAO.getCurrentListLocalite(optDatabase.getOptDB(), optVariables.getMyLocation()));
		optDatabase.close();
		
		// Le service s'arrête de lui-même au bout de 30 secondes
		Handler handler = new Handler();
		// The Handler is bound to this thread's looper, the main one for onCreate.
		handler.postDelayed(new Runnable() {
			public void run() {
				ACTIVE_INSTANCE.stopSelf();
			}
		}, 30000);
	}
	
	@Override
	public void onDestroy() {
		// locListener is null when the fallback branch ran, so no updates need removing.
		if (locListener != null)
			locManager.removeUpdates(locListener);
		OptDB optDatabase = new OptDB(ACTIVE_INSTANCE);
		LocaliteDAO localiteDAO = new LocaliteDAOImpl();
		// The recomputed list reflects the last update received while the service ran.
		optVariables.setCurrentLocaliteList(localiteDAO.getCurrentListLocalite(optDatabase.getOptDB(), optVariables.getMyLocation()));
		optDatabase.close();
	}
}
