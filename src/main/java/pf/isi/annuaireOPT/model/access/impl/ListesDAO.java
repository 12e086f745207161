/*
 * Gives the rubriques and administrations tables, both shaped (id, nom), a shared read of names
 * sorted by nom and an all-or-nothing replacement of their contents.
 */
package pf.isi.annuaireOPT.model.access.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lecture et remplacement des listes (id, nom) mises à jour depuis le serveur :
 * rubriques et administrations.
 */
class ListesDAO {

	static ArrayList<String> getNoms(SQLiteDatabase db, String table) {
		ArrayList<String> noms = new ArrayList<String>();
		Cursor cursor = db.query(table, new String[] { "nom" }, null, null, null, null, "nom");
		while (cursor.moveToNext())
			noms.add(cursor.getString(0));
		cursor.close();
		return noms;
	}

	static void putListe(SQLiteDatabase db, String table, ArrayList<HashMap<String, String>> liste) {
		// The delete and the inserts run in one transaction. If any step throws,
		// setTransactionSuccessful is never reached and endTransaction rolls back, so the old list
		// stays intact instead of being left empty or half-filled.
		db.beginTransaction();
		try {
			db.delete(table, null, null);
			for (HashMap<String, String> element : liste) {
				ContentValues values = new ContentValues();
				values.put("id", element.get("id"));
				values.put("nom", element.get("nom"));
				db.insert(table, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
