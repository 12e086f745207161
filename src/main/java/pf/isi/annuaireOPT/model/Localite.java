package pf.isi.annuaireOPT.model;

/**
 * Une localité de Polynésie française : une île ou une commune (type "ile" ou "commune").
 */
public class Localite {

	private String nom;
	private String type;

	public Localite(String nom, String type) {
		this.nom = nom;
		this.type = type;
	}

	public String getNom() {
		return nom;
	}

	public String getType() {
		return type;
	}
}
