package pf.isi.annuaireOPT.model;

import java.util.ArrayList;

/**
 * Une ligne des pages bleues : un intitulé (des), ses numéros, et sa classe
 * ("S" pour un en-tête de section, "L" pour une ligne avec numéros).
 */
public class ContactBleu {

	private String des;
	private ArrayList<String> telephone;
	private String classContact;
	private String ok;

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public ArrayList<String> getTelephone() {
		return telephone;
	}

	public void setTelephone(ArrayList<String> telephone) {
		this.telephone = telephone;
	}

	public String getClassContact() {
		return classContact;
	}

	public void setClassContact(String classContact) {
		this.classContact = classContact;
	}

	public String getOk() {
		return ok;
	}

	public void setOk(String ok) {
		this.ok = ok;
	}
}
