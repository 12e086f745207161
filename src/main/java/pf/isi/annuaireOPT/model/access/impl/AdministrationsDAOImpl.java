/*
 * Reads and replaces the stored administrations through the shared ListesDAO helpers, using the
 * table name "administrations". It also looks up one id by exact name.
 */
package pf.isi.annuaireOPT.model.access.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import pf.isi.annuaireOPT.model.access.AdministrationsDAO;

public class AdministrationsDAOImpl implements AdministrationsDAO {

	@Override
	public ArrayList<String> getAdministrations(SQLiteDatabase db) {
		return ListesDAO.getNoms(db, "administrations");
	}

	@Override
	public void putAdministrations(SQLiteDatabase db, ArrayList<HashMap<String, String>> administrations) {
		ListesDAO.putListe(db, "administrations", administrations);
	}

	@Override
	public String getAdministrationId(SQLiteDatabase db, String nom) {
		String id = null;
		// Matches the name exactly through a bound argument. If several rows share the name, the
		// first row returned wins; an unknown name yields null.
		Cursor cursor = db.query("administrations", new String[] { "id" }, "nom = ?", new String[] { nom }, null, null, null);
		if (cursor.moveToFirst())
			id = cursor.getString(0);
		cursor.close();
		return id;
	}
}
