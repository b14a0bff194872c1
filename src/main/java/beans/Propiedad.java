/*
 * A single name/value string pair stored as its own JPA entity with an identity-column key. JPA
 * uses the no-argument constructor to build instances; callers use the two-argument one.
 */
package beans;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class Propiedad implements Serializable {

	@Id @GeneratedValue(strategy=GenerationType.IDENTITY)
	private int id;
	private String nombre;
	private String valor;

	private static final long serialVersionUID = 1L;

	public Propiedad() {
	}

	public Propiedad(String nombre, String valor) {
		this.nombre = nombre;
		this.valor = valor;
	}

	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getValor() {
		return valor;
	}
	public void setValor(String valor) {
		this.valor = valor;
	}
}
