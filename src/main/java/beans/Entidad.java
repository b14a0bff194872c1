/*
 * JPA entity holding a name and a list of Propiedad name/value pairs, keyed by an integer the
 * persistence provider generates. It is Serializable so it can be passed over RMI.
 */
package beans;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

@Entity
public class Entidad implements Serializable {

	@Id @GeneratedValue
	private int id;
	private String nombre;
	/**
	 * CascadeType.ALL makes persist, merge and remove of an Entidad apply to its Propiedad objects
	 * too, so new properties need no separate save.
	 */
	@ManyToMany(cascade=CascadeType.ALL)
	private List<Propiedad> propiedades;

	private static final long serialVersionUID = 1L;

	public int getId() {
		return id;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public List<Propiedad> getPropiedades() {
		return propiedades;
	}
	public void setPropiedades(List<Propiedad> propiedades) {
		this.propiedades = propiedades;
	}
}
