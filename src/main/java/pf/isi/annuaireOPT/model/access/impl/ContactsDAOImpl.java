/*
 * Stores favourites as a type plus a JSON text in the contacts table. On read, it rebuilds them
 * into maps holding the id, type, display name and decoded contact. Rows are read in autoincrement
 * id order, so favourites come back in the order they were inserted. The type decides whether
 * IsiUtils decodes the JSON as a blue list or as a single Contact.
 */
package pf.isi.annuaireOPT.model.access.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pf.isi.annuaireOPT.model.Contact;
import pf.isi.annuaireOPT.model.access.ContactsDAO;
import pf.isi.annuaireOPT.utils.IsiUtils;

public class ContactsDAOImpl implements ContactsDAO {

	@Override
	public ArrayList<HashMap<String, Object>> getContacts(SQLiteDatabase db) {
		ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
		Cursor cursor = db.query("contacts", new String[] { "id", "type", "jsonData" }, null, null, null, null, "id");
		while (cursor.moveToNext()) {
			try {
				JSONObject jsonData = new JSONObject(cursor.getString(2));
				HashMap<String, Object> favori = new HashMap<String, Object>();
				favori.put("id", cursor.getString(0));
				favori.put("type", cursor.getString(1));
				// Only a type equal to "bleu", ignoring case, takes the blue-list branch. Any
				// other type is decoded as one Contact.
				if (cursor.getString(1).equalsIgnoreCase("bleu")) {
					favori.put("name", jsonData.getString("name"));
					favori.put("contact", IsiUtils.dbToContactBleuList(jsonData.getJSONArray("contactBleuArray")));
				} else {
					Contact contact = IsiUtils.dbToContact(jsonData);
					// With nom "Gendarmerie" and an empty prenom, the joined text "Gendarmerie "
					// is trimmed to "Gendarmerie".
					favori.put("name", (contact.getNom() + " " + contact.getPrenom()).trim());
					favori.put("contact", contact);
				}
				contacts.add(favori);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return contacts;
	}

	@Override
	public void putContact(SQLiteDatabase db, HashMap<String, String> data) {
		ContentValues values = new ContentValues();
		values.put("type", data.get("type"));
		values.put("jsonData", data.get("jsonData"));
		// The id column is left out, so SQLite assigns the next autoincrement id.
		db.insert("contacts", null, values);
	}

	@Override
	public void removeContact(SQLiteDatabase db, String id) {
		db.delete("contacts", "id = ?", new String[] { id });
	}
}
