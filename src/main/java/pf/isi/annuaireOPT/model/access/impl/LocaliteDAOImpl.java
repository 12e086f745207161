/*
 * Reads the bundled localites table in one of two ways: as whole lists grouped by type, or as the
 * island and the commune nearest to a position.
 */
package pf.isi.annuaireOPT.model.access.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;

import pf.isi.annuaireOPT.model.Localite;
import pf.isi.annuaireOPT.model.access.LocaliteDAO;

public class LocaliteDAOImpl implements LocaliteDAO {

	@Override
	public HashMap<String, ArrayList<Localite>> getListLocalite(SQLiteDatabase db) {
		HashMap<String, ArrayList<Localite>> localites = new HashMap<String, ArrayList<Localite>>();
		localites.put("all", new ArrayList<Localite>());
		localites.put("ile", new ArrayList<Localite>());
		localites.put("commune", new ArrayList<Localite>());
		Cursor cursor = db.query("localites", new String[] { "nom", "type" }, null, null, null, null, "nom");
		while (cursor.moveToNext()) {
			Localite localite = new Localite(cursor.getString(0), cursor.getString(1));
			localites.get("all").add(localite);
			// Each row lands in "all" and in its own type's list, both in nom order. A type other
			// than "ile" or "commune" finds no list in the map and throws.
			localites.get(localite.getType()).add(localite);
		}
		cursor.close();
		return localites;
	}

	@Override
	public ArrayList<Localite> getCurrentListLocalite(SQLiteDatabase db, Location location) {
		ArrayList<Localite> localites = new ArrayList<Localite>();
		// la plus proche de chaque type : l'île, puis la commune
		for (String type : new String[] { "ile", "commune" }) {
			Cursor cursor = db.query("localites", new String[] { "nom", "latitude", "longitude" }, "type = ?",
					new String[] { type }, null, null, null);
			String plusProche = null;
			// Starting at Float.MAX_VALUE makes the first row the nearest so far. The strict <
			// keeps the earlier row when two distances tie.
			float distanceMin = Float.MAX_VALUE;
			// A one-element buffer that distanceBetween fills with the distance in metres, reused
			// for every row.
			float[] distance = new float[1];
			while (cursor.moveToNext()) {
				Location.distanceBetween(location.getLatitude(), location.getLongitude(),
						cursor.getDouble(1), cursor.getDouble(2), distance);
				if (distance[0] < distanceMin) {
					distanceMin = distance[0];
					plusProche = cursor.getString(0);
				}
			}
			cursor.close();
			// When a type has no row, nothing is added for it. The result can therefore hold zero,
			// one or two localities, with the island before the commune when both exist.
			if (plusProche != null)
				localites.add(new Localite(plusProche, type));
		}
		return localites;
	}
}
