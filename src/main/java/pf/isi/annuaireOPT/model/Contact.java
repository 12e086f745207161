/*
 * Holds one directory sheet as plain mutable fields, read and written only through getters and
 * setters, with no logic of its own. String fields start as empty strings, so a reader can
 * concatenate or compare them without a null check. The five list fields start null and stay null
 * until their setter is called. Getters hand back the stored list object itself, so any change a
 * caller makes to it is seen by the contact.
 */
package pf.isi.annuaireOPT.model;

import java.util.ArrayList;

/**
 * Une fiche de l'annuaire (pages blanches ou jaunes, ou une entrée des pages bleues avec id_bleu).
 * Les chaînes valent "" et les listes null tant qu'elles ne sont pas renseignées.
 */
public class Contact {

	/**
	 * Every string field starts as "" rather than null. Setters store whatever they are given,
	 * including null, so that guarantee holds only until a setter is called with null.
	 */
	private String nom = "";
	private String prenom = "";
	private String adresse = "";
	private String commune = "";
	private String ile = "";
	private String telephone = "";
	private String rubrique = "";
	private String info_voies = "";
	private String priorite = "";
	private String id_fiche = "";
	private String description_courte = "";
	private String logoUrl = "";
	private String gm_zoom = "";
	private String description = "";
	private String id_bleu = "";
	/**
	 * The list fields have no initialiser and are null until set, so a caller iterating them must
	 * check for null first.
	 */
	private ArrayList<String> emails;
	private ArrayList<String> sites;
	private ArrayList<String> gm_carte;
	private ArrayList<String> gm_marker;
	private ArrayList<String> pictures;

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getPrenom() {
		return prenom;
	}

	public void setPrenom(String prenom) {
		this.prenom = prenom;
	}

	public String getAdresse() {
		return adresse;
	}

	public void setAdresse(String adresse) {
		this.adresse = adresse;
	}

	public String getCommune() {
		return commune;
	}

	public void setCommune(String commune) {
		this.commune = commune;
	}

	public void setIle(String ile) {
		this.ile = ile;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getRubrique() {
		return rubrique;
	}

	public void setRubrique(String rubrique) {
		this.rubrique = rubrique;
	}

	public String getInfo_voies() {
		return info_voies;
	}

	public void setInfo_voies(String info_voies) {
		this.info_voies = info_voies;
	}

	public void setPriorite(String priorite) {
		this.priorite = priorite;
	}

	public String getId_fiche() {
		return id_fiche;
	}

	public void setId_fiche(String id_fiche) {
		this.id_fiche = id_fiche;
	}

	public String getDescription_courte() {
		return description_courte;
	}

	public void setDescription_courte(String description_courte) {
		this.description_courte = description_courte;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getGm_zoom() {
		return gm_zoom;
	}

	public void setGm_zoom(String gm_zoom) {
		this.gm_zoom = gm_zoom;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId_bleu() {
		return id_bleu;
	}

	public void setId_bleu(String id_bleu) {
		this.id_bleu = id_bleu;
	}

	public ArrayList<String> getEmails() {
		return emails;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show through
	 * getEmails; the other list setters behave the same way.
	 */
	public void setEmails(ArrayList<String> emails) {
		this.emails = emails;
	}

	public ArrayList<String> getSites() {
		return sites;
	}

	public void setSites(ArrayList<String> sites) {
		this.sites = sites;
	}

	public ArrayList<String> getGm_carte() {
		return gm_carte;
	}

	public void setGm_carte(ArrayList<String> gm_carte) {
		this.gm_carte = gm_carte;
	}

	public ArrayList<String> getGm_marker() {
		return gm_marker;
	}

	public void setGm_marker(ArrayList<String> gm_marker) {
		this.gm_marker = gm_marker;
	}

	public ArrayList<String> getPictures() {
		return pictures;
	}

	public void setPictures(ArrayList<String> pictures) {
		this.pictures = pictures;
	}
}
