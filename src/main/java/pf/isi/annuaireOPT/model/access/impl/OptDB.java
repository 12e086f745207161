/*
 * Opens the local SQLite database. On first creation it builds the four tables and fills localites
 * from the raw CSV resource. The DAO implementations get the database from getOptDB and rely on
 * these table and column names. onCreate runs only when the file does not yet exist, so a schema
 * change here does not reach installed databases unless DB_VERSION rises and onUpgrade handles it.
 */
package pf.isi.annuaireOPT.model.access.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import pf.isi.annuaireOPT.R;

/**
 * Base locale de l'annuaire : favoris, rubriques, administrations et localités.
 * Les localités (res/raw/localites.csv : type;nom;latitude;longitude) sont chargées à la création.
 */
public class OptDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "opt.db";
	private static final int DB_VERSION = 1;

	/**
	 * Kept so that onCreate, which runs later on the first database access, can open the raw
	 * resource.
	 */
	private Context context;

	public OptDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	public SQLiteDatabase getOptDB() {
		// The first call creates the file, which runs onCreate and the CSV import.
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, jsonData TEXT)");
		db.execSQL("CREATE TABLE rubriques (id TEXT, nom TEXT)");
		db.execSQL("CREATE TABLE administrations (id TEXT, nom TEXT)");
		db.execSQL("CREATE TABLE localites (nom TEXT, type TEXT, latitude REAL, longitude REAL)");

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.localites), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line needs at least four ;-separated fields with numeric coordinates; for
				// example, "ile;Tahiti;-17.65;-149.43" gives type ile and nom Tahiti. A shorter
				// line or a non-number throws an unchecked exception that the IOException catch
				// does not stop.
				String[] champs = line.split(";");
				ContentValues localite = new ContentValues();
				localite.put("type", champs[0]);
				localite.put("nom", champs[1]);
				localite.put("latitude", Double.valueOf(champs[2]));
				localite.put("longitude", Double.valueOf(champs[3]));
				db.insert("localites", null, localite);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// une seule version du schéma pour l'instant
	}
}
