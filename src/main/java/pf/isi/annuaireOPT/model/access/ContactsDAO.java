package pf.isi.annuaireOPT.model.access;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Accès aux favoris : fiches (type "blanc/jaune") et listes bleues (type "bleu") enregistrées.
 */
public interface ContactsDAO {

	/**
	 * Chaque favori : "id", "type", "name" et "contact" (un Contact, ou une ArrayList de
	 * ContactBleu pour une liste bleue).
	 */
	ArrayList<HashMap<String, Object>> getContacts(SQLiteDatabase db);

	/**
	 * @param data "type" et "jsonData" (la forme enregistrée, cf. IsiUtils)
	 */
	void putContact(SQLiteDatabase db, HashMap<String, String> data);

	void removeContact(SQLiteDatabase db, String id);
}
