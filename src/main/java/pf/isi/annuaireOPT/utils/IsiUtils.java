/*
 * Fetches text from the web service and converts between its JSON and the Contact and ContactBleu
 * models. connect returns the raw response. parseAnnuaireResultatsRecherche splits a search result
 * into white, yellow and blue page sections, using toContactList and toContactBleuList for the
 * entries. The dbTo… and …ToDb pairs mirror each other for local storage, with key names that
 * differ from the web service ones (telephones, websiteUrls, posLat/posLong). JSON errors are
 * printed rather than thrown, so callers get partial objects, empty lists or null.
 */
package pf.isi.annuaireOPT.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pf.isi.annuaireOPT.model.Contact;
import pf.isi.annuaireOPT.model.ContactBleu;

public class IsiUtils
{	
	// Converti un objet stream en chaine de caractères
	private static String convertStreamToString(InputStream stream)
	{
		BufferedReader reader;
		try
		{
			// Decodes as UTF-8, which every Java platform supports, so the catch below returning
			// null is not reached in practice.
			reader = new BufferedReader(new InputStreamReader(stream,"UTF-8"), 16);
			
		    StringBuilder sb = new StringBuilder();
		    
		    String line = null;
		    try
		    {
		        while ((line = reader.readLine()) != null) {
		            // Each line is re-terminated with a newline, so the result ends with one even
		            // if the input did not.
		            sb.append(line + "\n");
		        }
		    }
		    catch (IOException e) {
		        e.printStackTrace();
		    }
		    finally
		    {
		        try {
		        	stream.close();
		        }
		        catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		    
		    // Doubled apostrophes are collapsed, so "l''eau" becomes "l'eau".
		    return sb.toString().replace("''", "'"); // retourne le flux en chaine qu'on aura parsée en JSON
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	// Permet de se connecter au web service
	public static String connect(String webServiceURL)
	{
		try
		{
			URL url = new URL(webServiceURL);
			HttpURLConnection connexion = (HttpURLConnection) url.openConnection();
			connexion.setInstanceFollowRedirects(true);
			connexion.setUseCaches(false);
			
			// With no charset given, the reader uses the platform default.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connexion.getInputStream()), 8*1024);
			StringBuilder sb = new StringBuilder();
			
			String line;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}	
			reader.close();
			connexion.disconnect();
			return sb.toString().replace("''","'");
		}
		catch(IOException e)
		{
			System.err.println(e);
			return null;
		}
	}
	
	/**
	 * @param donnees
	 * @return
	 * Fonction qui permet de parser les résultats JSON en tableau "exploitable" sous forme de tableau associatif
	 */
	public static Map<String,Object> parseAnnuaireResultatsRecherche(JSONObject donnees)
	{
		// Returns null for a null or empty object. It also returns null when any JSONException
		// occurs, which discards the sections already built.
		if (donnees != null && donnees.length() >= 1)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			Map<String,Object> blanches = new HashMap<String,Object>();
			Map<String,Object> jaunes = new HashMap<String,Object>();
			Map<String,Object> bleues = new HashMap<String,Object>();
			try {	
				
				// Each present section becomes a map with "nombre", the count as a string, and
				// "data", the parsed list. An absent section leaves its key out of the result.
				if (donnees.has("pages_blanches"))
				{
					JSONObject pages_blanches = donnees.getJSONObject("pages_blanches");
					blanches.put("nombre", pages_blanches.getString("nb"));
					blanches.put("data", toContactList(pages_blanches.getJSONArray("data")));
					map.put("blanches", blanches);
				}
				if (donnees.has("pages_jaunes"))
				{
					JSONObject pages_jaunes = donnees.getJSONObject("pages_jaunes");
					jaunes.put("nombre", pages_jaunes.getString("nb"));
					List<Contact> dataJaune = toContactList(pages_jaunes.getJSONArray("data"));
					jaunes.put("data", dataJaune);
					List<Contact> dataJauneGeo = new ArrayList<Contact>();
					for (Contact contact : dataJaune) {
						// A yellow-page contact goes into "dataGeo" only if its marker has at
						// least two entries and the first two are non-null and longer than one
						// character. For example, ["12.3","45.6"] qualifies but ["0","0"] does
						// not.
						if ((contact.getGm_marker() != null) && contact.getGm_marker().size() > 1 && (contact.getGm_marker().get(0) != null) && contact.getGm_marker().get(0).length() > 1 && contact.getGm_marker().get(1) != null  && contact.getGm_marker().get(1).length() > 1)
							dataJauneGeo.add(contact);
					}
					jaunes.put("dataGeo", dataJauneGeo);
					map.put("jaunes", jaunes );
				}
				if (donnees.has("pages_bleues"))
				{
					JSONObject pages_bleues = donnees.getJSONObject("pages_bleues");
					bleues.put("nombre", pages_bleues.getString("nb"));
					bleues.put("data", toContactBleuList(pages_bleues.getJSONArray("data")));
					map.put("bleues", bleues );
				}
				return map;
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
		}
		return null;
	}
	
	/**
	 * @param data
	 * @return
	 * Permet de convertir le Datatable JSON en liste de contacts
	 */
	public static List<Contact> toContactList(JSONArray data)
	{
		// Elements that are not JSON objects make getJSONObject throw. That element is skipped and
		// the loop continues.
		List<Contact> resultat = new ArrayList<Contact>();
		if (data == null)
			return resultat;
		for (int i = 0; i < data.length(); i++)
		{
			try
			{
				JSONObject temp = data.getJSONObject(i);
				if (temp != null)
				{
					resultat.add(toContact(temp));
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return resultat;
	}
	
	/**
	 * @param t
	 * @return
	 * Permet de convertir un JSONObject en Contact
	 */
	public static Contact toContact(JSONObject t)
	{
		// One try covers every field, so the first getString or getJSONArray that fails leaves all
		// later fields unset and returns the partly filled contact.
		Contact c = new Contact();
		try {
		
		if (t.has("nom"))
			c.setNom(t.getString("nom"));
		if (t.has("prenom"))
			c.setPrenom(t.getString("prenom"));
		if (t.has("adresse"))
			c.setAdresse(t.getString("adresse"));
		if (t.has("commune"))
			c.setCommune(t.getString("commune"));
		if (t.has("ile"))
			c.setIle(t.getString("ile"));
		if (t.has("tel"))
			c.setTelephone(t.getString("tel"));
		if (t.has("rubrique"))
			c.setRubrique(t.getString("rubrique"));
		if (t.has("info_voies"))
			c.setInfo_voies(t.getString("info_voies"));
		if (t.has("priorite"))
			c.setPriorite(t.getString("priorite"));
		if (t.has("id_fiche"))
			c.setId_fiche(t.getString("id_fiche"));
		if (t.has("description_courte"))
			c.setDescription_courte(t.getString("description_courte"));
		if (t.has("logoUrl"))
			c.setLogoUrl(t.getString("logoUrl"));
		if (t.has("emails"))
			c.setEmails(jSONArrayToArrayList(t.getJSONArray("emails")));
		if (t.has("sites"))
			c.setSites(jSONArrayToArrayList(t.getJSONArray("sites")));
		// gm_carte and gm_marker arrive as one comma-separated string and are split into a list.
		if (t.has("gm_carte"))
			c.setGm_carte(IsiUtils.stringArrayToArrayList(t.getString("gm_carte")));
		if (t.has("gm_marker"))
			c.setGm_marker(IsiUtils.stringArrayToArrayList(t.getString("gm_marker")));
		if (t.has("gm_zoom"))
			c.setGm_zoom(t.getString("gm_zoom"));
		if (t.has("description"))
			c.setDescription(t.getString("description"));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Reads the stored form written by contactToDb. The two coordinate pairs are rebuilt into
	 * two-element lists, latitude first.
	 */
	public static Contact dbToContact(JSONObject t)
	{
		Contact c = new Contact();
		try {
		
		if (t.has("prenom"))
			c.setPrenom(t.getString("prenom"));
		if (t.has("nom"))
			c.setNom(t.getString("nom"));
		if (t.has("adresse"))
			c.setAdresse(t.getString("adresse"));
		if (t.has("commune"))
			c.setCommune(t.getString("commune"));
		if (t.has("telephones"))
			c.setTelephone(t.getString("telephones"));
		if (t.has("id_fiche"))
			c.setId_fiche(t.getString("id_fiche"));
		if (t.has("rubrique"))
			c.setRubrique(t.getString("rubrique"));
		// The stored "description" key holds the short description, matching contactToDb.
		if (t.has("description"))
			c.setDescription_courte(t.getString("description"));
		if (t.has("telephone"))
			c.setEmails(jSONArrayToArrayList(t.getJSONArray("emails")));
		if (t.has("emails"))
			c.setEmails(jSONArrayToArrayList(t.getJSONArray("emails")));
		if (t.has("websiteUrls"))
			c.setSites(jSONArrayToArrayList(t.getJSONArray("websiteUrls")));
		if (t.has("logoUrl"))
			c.setLogoUrl(t.getString("logoUrl"));
		//GoogleMaps
		//Marker
		if (t.has("posLat") && t.has("posLong"))
		{
			ArrayList<String> listeGeoTemp = new ArrayList<String>();
			listeGeoTemp.add(t.getString("posLat"));
			listeGeoTemp.add(t.getString("posLong"));
			c.setGm_marker(listeGeoTemp);
		}
		//Map
		if (t.has("mapLat") && t.has("mapLong"))
		{
			ArrayList<String> listeGeoTemp = new ArrayList<String>();
			listeGeoTemp.add(t.getString("mapLat"));
			listeGeoTemp.add(t.getString("mapLong"));
			c.setGm_carte(listeGeoTemp);
		}
		if (t.has("mapZoom"))
			c.setGm_zoom(t.getString("mapZoom"));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Writes only non-null fields, so dbToContact's has() checks restore exactly what was saved.
	 * An error stops the remaining fields but still returns the object.
	 */
	public static JSONObject contactToDb(Contact c)
	{
		JSONObject contact = new JSONObject();
		try {
		
		if (c.getPrenom() != null)
			contact.put("prenom", c.getPrenom());
		if (c.getNom() != null)
			contact.put("nom", c.getNom());
		if (c.getAdresse() != null)
			contact.put("adresse", c.getAdresse());
		if (c.getCommune() != null)
			contact.put("commune", c.getCommune());
		if (c.getTelephone() != null)
			contact.put("telephones", c.getTelephone());
		if (c.getId_fiche() != null)
			contact.put("id_fiche", c.getId_fiche());
		if (c.getRubrique() != null)
			contact.put("rubrique", c.getRubrique());
		if (c.getDescription_courte() != null)
			contact.put("description", c.getDescription_courte());
		if (c.getEmails() != null)
			contact.put("emails",new JSONArray(c.getEmails()));
		if (c.getSites() != null)
			contact.put("websiteUrls", new JSONArray(c.getSites()));
		if (c.getLogoUrl() != null)
			contact.put("logoUrl", c.getLogoUrl());
		//GoogleMaps
		//Marker
		if (c.getGm_marker() != null && c.getGm_marker().size() > 1)
		{
			ArrayList<String> listeTemp = c.getGm_marker();
			// A marker is kept only with two entries. A non-null map list must hold at least two:
			// latitude first, then longitude.
			contact.put("posLat", listeTemp.get(0));
			contact.put("posLong", listeTemp.get(1));
		}
		//Map
		if (c.getGm_carte() != null)
		{
			ArrayList<String> listeTemp = c.getGm_carte();
			contact.put("mapLat", listeTemp.get(0));
			contact.put("mapLong", listeTemp.get(1));
		}
		if (c.getGm_zoom() != null)
			contact.put("mapZoom", c.getGm_zoom());
		
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return contact;
	}
	
	/**
	 * Contacts with a non-empty rubrique go to "jaunes", and those with a null or empty one go to
	 * "blanches". Both keys are present even when their list is empty.
	 */
	public static Map<String, List<Contact>> triResultatsPagesBlanchesEtJaunes(List<Contact> contacts)
	{
		Map<String, List<Contact>> map = new HashMap<String, List<Contact>>();
		ArrayList<Contact> jaunes = new ArrayList<Contact>();
		ArrayList<Contact> blanches = new ArrayList<Contact>();
		
		for (Contact c : contacts) {
			if (c.getRubrique() != null && c.getRubrique().length() > 0)
			{
				jaunes.add(c);
			} else
				blanches.add(c);
		}
		
		map.put("blanches",blanches);
		map.put("jaunes",jaunes);
		return map;
		
	}
	
	/**
	 * Each element is stored through toString(), so a number 5 becomes "5". A null array gives an
	 * empty list.
	 */
	public static ArrayList<String> jSONArrayToArrayList(JSONArray jsonArray)
	{
		ArrayList<String> list = new ArrayList<String>();
		if (jsonArray != null) { 
			for (int i = 0; i < jsonArray.length(); i++) { 
		        try {
					list.add(jsonArray.get(i).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				} 
		    } 
		}
		return list;
	}
	
	public static ArrayList<String> stringArrayToArrayList(String s)
	{
		// The pieces are not trimmed, and trailing empty pieces are dropped by split. For example,
		// "1.5, 2.5," gives ["1.5"," 2.5"].
		return new ArrayList<String>(Arrays.asList(s.split(",")));
	}
	
	public static List<Contact> toContactBleuList(JSONArray data)
	{
		List<Contact> resultat = new ArrayList<Contact>();
		if (data == null)
			return resultat;
		for (int i = 0; i < data.length(); i++)
		{
			try
			{
				JSONObject temp = data.getJSONObject(i);
				if (temp != null)
				{
					resultat.add(toContactBleu(temp));
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return resultat;
	}
	
	/**
	 * Only the "n1" and "id_bleu" keys are read here.
	 */
	public static Contact toContactBleu(JSONObject t)
	{
		Contact c = new Contact();
		try {
		
		if (t.has("n1"))
			c.setNom(t.getString("n1"));
		if (t.has("id_bleu"))
			c.setId_bleu(t.getString("id_bleu"));
		
		
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return c;
	}
	
	public static ArrayList<ContactBleu> pageBleueToContactBleuList(JSONArray data)
	{
		ArrayList<ContactBleu> resultat = new ArrayList<ContactBleu>();
		if (data == null)
			return resultat;
		for (int i = 0; i < data.length(); i++)
		{
			try
			{
				JSONObject temp = data.getJSONObject(i);
				if (temp != null)
				{
					resultat.add(pageBleueToContactBleu(temp));
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return resultat;
	}
	
	/**
	 * Here "tel" is a single string that splitTel breaks into numbers. The stored form read by
	 * dbToContactBleu holds "tel" as a JSON array instead.
	 */
	public static ContactBleu pageBleueToContactBleu(JSONObject t)
	{
		ContactBleu c = new ContactBleu();
		try {
			
		if (t.has("des"))
			c.setDes(t.getString("des"));
		if (t.has("tel"))
			c.setTelephone(splitTel(t.getString("tel")));
		if (t.has("class"))
			c.setClassContact(t.getString("class"));
		if (t.has("ok"))
			c.setOk(t.getString("ok"));
		
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Wraps the list as {"name": …, "contactBleuArray": [...]}. A JSONException stops the loop
	 * before the array is attached, so the result can lack "contactBleuArray".
	 */
	public static JSONObject contactBleuToDb(String name, ArrayList<ContactBleu> listeContact)
	{
		JSONObject contact = new JSONObject();
		JSONArray contacts = new JSONArray();
		try {
		
		contact.put("name", name);
		for (ContactBleu c : listeContact)
		{
			JSONObject contactTemp = new JSONObject();
			if (c.getDes() != null)
				contactTemp.put("des", c.getDes());
			if (c.getClassContact() != null)
				contactTemp.put("class", c.getClassContact());
			if (c.getOk() != null)
				contactTemp.put("ok", c.getOk());
			// Stored as a JSON array, which dbToContactBleu reads back with getJSONArray.
			if (c.getTelephone() != null)
				contactTemp.put("tel",new JSONArray(c.getTelephone()));
			contacts.put(contactTemp);
		}
		contact.put("contactBleuArray", contacts);		
		
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return contact;
	}
	
	public static ArrayList<ContactBleu> dbToContactBleuList(JSONArray data)
	{
		ArrayList<ContactBleu> resultat = new ArrayList<ContactBleu>();
		if (data == null)
			return resultat;
		for (int i = 0; i < data.length(); i++)
		{
			try
			{
				JSONObject temp = data.getJSONObject(i);
				if (temp != null)
				{
					resultat.add(dbToContactBleu(temp));
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return resultat;
	}
	
	public static ContactBleu dbToContactBleu(JSONObject t)
	{
		ContactBleu c = new ContactBleu();
		try {
			
		if (t.has("des"))
			c.setDes(t.getString("des"));
		if (t.has("tel"))
			c.setTelephone(jSONArrayToArrayList(t.getJSONArray("tel")));
		if (t.has("class"))
			c.setClassContact(t.getString("class"));
		if (t.has("ok"))
			c.setOk(t.getString("ok"));
		
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return c;
	}
	
	public static ArrayList<String> splitTel(String tel)
	{
		// Removes parenthesised digit groups, turns "poste" into a comma and splits on "ou" or
		// "/". For example, "111 (2) ou 333/444 poste 5" gives ["111  "," 333","444 , 5"], with
		// spaces kept and each extension left in its number's piece.
		String str = tel.replaceAll("\\(\\d*\\)","");
		str = str.replace("poste", ",");
		return new ArrayList<String>(Arrays.asList(str.split("ou|[/]")));
	}
	
	public static ArrayList<HashMap<String,String>> toAdministrationsList(JSONObject jsonAdministrations)
	{
		ArrayList<HashMap<String,String>> administrations = new ArrayList<HashMap<String, String>>();
		// Each key becomes "id" and its string value becomes "nom". The first failing getString
		// ends the loop.
		Iterator<String> iter = jsonAdministrations.keys();
		try {
			while(iter.hasNext()) {
				String key = iter.next();
				HashMap<String,String> administration = new HashMap<String,String>();
				administration.put("id",key);
				administration.put("nom",jsonAdministrations.getString(key));
				administrations.add(administration);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return administrations;
	}
	
	public static ArrayList<HashMap<String,String>> toRubriquesList(JSONArray jsonRubriques)
	{
		ArrayList<HashMap<String,String>> rubriques = new ArrayList<HashMap<String, String>>();
		try {
		for (int i=0;i<jsonRubriques.length();i++) {
			HashMap<String,String> rubrique = new HashMap<String, String>();
			// Ids are 1-based positions, so the element at index 0 gets id "1".
			rubrique.put("id",Integer.toString(i+1));
			rubrique.put("nom",jsonRubriques.getString(i));
			rubriques.add(rubrique);
		}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return rubriques;
	}	
}
