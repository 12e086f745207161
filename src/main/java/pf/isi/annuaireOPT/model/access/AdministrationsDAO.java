package pf.isi.annuaireOPT.model.access;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Accès à la liste locale des administrations (pages bleues).
 */
public interface AdministrationsDAO {

	/** Les noms, triés. */
	ArrayList<String> getAdministrations(SQLiteDatabase db);

	/** Remplace la liste par celle-ci (chaque entrée : "id" et "nom"). */
	void putAdministrations(SQLiteDatabase db, ArrayList<HashMap<String, String>> administrations);

	/** L'id (id_bleu) de l'administration de ce nom. */
	String getAdministrationId(SQLiteDatabase db, String nom);
}
