/*
 * JPA entity for a message, holding its text, a counter, a timestamp, the sending Entidad, the
 * recipients, the recipients still to read it and a list of Propiedad rows that it owns. Setting
 * the recipients also rebuilds the to-read list from them, so both lists start equal and can then
 * be changed apart. Equality compares only the generated id.
 */
package beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class Mensaje implements Serializable {
	
	/**
	 * Primary key filled in by the persistence provider on persist; before that it reads as the
	 * int default 0.
	 */
	@Id @GeneratedValue
	private int id;
	private String texto;
	
	private int num;
	
	//Atributo que indica si el mensaje ha sido enviado directamente (no persistente) o por el canal de los persistentes
	private boolean persitente;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date fecha;
	@ManyToOne(fetch=FetchType.EAGER)
	private Entidad emisor;
	/**
	 * Recipients and unread recipients live in separate join tables, and only refresh and merge
	 * cascade to Entidad, so persisting a message does not persist its recipients.
	 */
	@ManyToMany(cascade={CascadeType.REFRESH, CascadeType.MERGE})
	@JoinTable(name="MENSAJE_ENTIDAD_RECEPTORES")
	private List<Entidad> receptores;
	@ManyToMany(cascade={CascadeType.REFRESH, CascadeType.MERGE})
	@JoinTable(name="MENSAJE_ENTIDAD_RECEPTORES_PORLEER")
	private List<Entidad> receptoresPorLeer;
	/**
	 * Properties belong to the message: every operation, removal included, cascades to them.
	 */
	@ManyToMany(cascade=CascadeType.ALL)
	private List<Propiedad> propiedades;
		
	private static final long serialVersionUID = 1L;
	
	public int getId(){
		return this.id;	
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	public String getTexto() {
		return texto;
	}
	public void setTexto(String texto) {
		this.texto = texto;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
	public Date getFecha() {
		return fecha;
	}
	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}
	public Entidad getEmisor() {
		return emisor;
	}
	public void setEmisor(Entidad emisor) {
		this.emisor = emisor;
	}
	public List<Entidad> getReceptores() {
		return receptores;
	}
	/**
	 * Also replaces receptoresPorLeer with a new list holding the same Entidad references, so
	 * every recipient starts out unread; the argument must not be null. Example: recipients [A, B]
	 * give an unread list [A, B] that can be edited without touching receptores.
	 */
	public void setReceptores(List<Entidad> receptores) {
		this.receptores = receptores;
		
		System.out.println("Setting receptoresLeidos");
		
		ArrayList<Entidad> receptoresPorLeer = new ArrayList<Entidad>();
		
		for(int i = 0 ; i < receptores.size(); i++){
			receptoresPorLeer.add(receptores.get(i));
		}
		
		this.setReceptoresPorLeer(receptoresPorLeer);
	}

	public List<Propiedad> getPropiedades() {
		return propiedades;
	}
	public void setPropiedades(List<Propiedad> propiedades) {
		this.propiedades = propiedades;
	}

	public List<Entidad> getReceptoresPorLeer() {
		return receptoresPorLeer;
	}
	public void setReceptoresPorLeer(List<Entidad> receptoresPorLeer) {
		this.receptoresPorLeer = receptoresPorLeer;
	}
	
	public boolean isPersitente() {
		return this.persitente;
	}

	public void setPersitente(boolean persitent) {
		persitente = persitent;
	}

	@Override
	public final boolean equals(Object o) {
        // Ids alone decide equality, so a detached copy and a managed instance of the same row
        // compare equal.
        if(((Mensaje) o).getId() == this.getId()) {
          return true;
        }
        return false;
    }


	
}
