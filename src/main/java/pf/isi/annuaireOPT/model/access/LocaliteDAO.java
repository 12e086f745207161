package pf.isi.annuaireOPT.model.access;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;

import pf.isi.annuaireOPT.model.Localite;

/**
 * Accès aux localités (îles et communes) livrées avec l'application.
 */
public interface LocaliteDAO {

	/** Les localités par nom, sous "all", "ile" et "commune". */
	HashMap<String, ArrayList<Localite>> getListLocalite(SQLiteDatabase db);

	/** Les localités où se trouve la position : l'île puis la commune les plus proches. */
	ArrayList<Localite> getCurrentListLocalite(SQLiteDatabase db, Location location);
}
