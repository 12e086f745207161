package pf.isi.annuaireOPT.model.access;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Accès à la liste locale des rubriques professionnelles.
 */
public interface RubriquesProDAO {

	/** Les noms, triés. */
	ArrayList<String> getRubriquesPro(SQLiteDatabase db);

	/** Remplace la liste par celle-ci (chaque entrée : "id" et "nom"). */
	void putRubriquesPro(SQLiteDatabase db, ArrayList<HashMap<String, String>> rubriques);
}
