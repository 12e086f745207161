/*
 * Serves the rubriques table through the same ListesDAO helpers as the administrations. Reads come
 * back sorted by nom, and a put replaces the whole list in one transaction.
 */
package pf.isi.annuaireOPT.model.access.impl;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import pf.isi.annuaireOPT.model.access.RubriquesProDAO;

public class RubriquesProDAOImpl implements RubriquesProDAO {

	@Override
	public ArrayList<String> getRubriquesPro(SQLiteDatabase db) {
		return ListesDAO.getNoms(db, "rubriques");
	}

	@Override
	public void putRubriquesPro(SQLiteDatabase db, ArrayList<HashMap<String, String>> rubriques) {
		ListesDAO.putListe(db, "rubriques", rubriques);
	}
}
