/*
 * Stores and queries messages (Mensaje), entities (Entidad) and their name/value properties
 * (Propiedad) through JPA, behind the ServicioPersistenciaRMI interface. Each operation opens its
 * own EntityManager from one shared, lazily built factory, does its work and closes it, with
 * writes wrapped in a transaction. Closing the manager detaches the returned objects, so read
 * methods first touch the receptores, receptoresPorLeer and propiedades collections to force them
 * to load. The recibirMensajes variants also mark messages as read for the entity, deleting
 * non-persistent messages once nobody is left to read them. The recuperar variants never change
 * stored data.
 */
package servidor;

import beans.Entidad;
import beans.Mensaje;
import beans.Propiedad;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.TemporalType;

/**
 * Shared state is the factory in emf and the disponible flag; every other value lives only for one
 * call.
 */
public class ServicioPersistenciaRMIImpl implements ServicioPersistenciaRMI {


	/**
	 * Nombre de la unidad de persistencia
	 */
	private static final String PERSISTENCE_UNIT = "PersistenciaMensajes";
	
	/**
	 * Only stored by setDisponible and returned by getDisponible; no other method in this class
	 * reads it.
	 */
	private boolean disponible;

	/**
	 * Null until the first getConnection call, then reused by every later call on this instance.
	 */
	EntityManagerFactory emf = null;

	/**
	 * Obtiene la conexion
	 * 
	 * @return conexion
	 */
	private EntityManager getConnection() {
		if (emf == null) {
			// Built once from the persistence unit; later calls skip this branch.
			emf = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT);
		}
		// Each call returns a new manager, so each method must close the one it gets.
		return emf.createEntityManager();
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#enviarMensaje(beans.Mensaje)
	 */
	@Override
	public boolean enviarMensaje(Mensaje mensaje) {
		//Persiste el mensaje
		try {
			// Any exception from persist or commit is caught below and reported as false.
			EntityManager em = getConnection();
			EntityTransaction tx = em.getTransaction();
			tx.begin();
			em.persist(mensaje);

			tx.commit();

			em.close();
			// True only after the commit has succeeded.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#recibirMensajes(beans.Entidad)
	 */
	@Override
	public ArrayList<Mensaje> recibirMensajes(Entidad entidad) {

		Mensaje mensaje;
		ArrayList<Mensaje> recibidos=new ArrayList<Mensaje>();

		// Runs in one transaction, so the read marks and any deletions below are written together
		// at commit.
		EntityManager em = this.getConnection();
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		// Merging gives the managed instance for this manager. It can then be bound as a query
		// parameter, and remove(entidad) below finds it in the managed lists.
		entidad=em.merge(entidad);
		
		// Selects only the messages where this entity is still among the pending readers
		// (receptoresPorLeer).
		List<Mensaje> results = em
				.createQuery(
						"SELECT mensaje FROM Mensaje mensaje JOIN mensaje.receptoresPorLeer entidad "
								+ "WHERE entidad = :usr", Mensaje.class)
								.setParameter("usr", entidad).getResultList();

		Iterator<Mensaje> ite = results.iterator();
		while (ite.hasNext()) {
			mensaje = ite.next();
			//Fuerza la carga de datos
			for (Entidad usuari : mensaje.getReceptores()) {
				// Calling size() loads each receiver's properties so the caller can read them
				// after the manager closes.
				usuari.getPropiedades().size();
			}
			for (Entidad usuari : mensaje.getReceptoresPorLeer()) {
				usuari.getPropiedades().size();
			}
			mensaje.getPropiedades().size();
						
			// The message is added before the entity is removed, and it is the same instance, so
			// the caller gets a list of pending readers that no longer holds this entity.
			recibidos.add(mensaje);

			//Elimina el receptor de la lista
			List<Entidad> receptoresPorLeer = mensaje.getReceptoresPorLeer();
			// Removes this reader from the pending list; the change is saved at commit.
			receptoresPorLeer.remove(entidad);
			mensaje.setReceptoresPorLeer(receptoresPorLeer);

			//Si no es persistente y no queda ningun receptor elimina el mensaje
			if (!mensaje.isPersitente()
					&& mensaje.getReceptoresPorLeer().size() == 0) {
				// The deleted message is already in recibidos, so the caller still receives it
				// this time.
				em.remove(mensaje);
			}	
		}

		// Nothing here catches exceptions, so a query or commit failure reaches the caller and no
		// read marks are saved.
		tx.commit();
		em.close();

		return recibidos;
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#recibirMensajes(beans.Entidad, java.util.ArrayList, java.util.ArrayList, boolean)
	 */
	@Override
	public ArrayList<Mensaje> recibirMensajes(Entidad entidad, ArrayList<String> propiedades, ArrayList<String> valores, boolean or) {

		// Like recibirMensajes(Entidad), but only messages whose properties pass the filter are
		// returned and marked as read. propiedades and valores are paired by index, so valores
		// needs at least as many elements.
		List<Mensaje> results = null;
		Mensaje mensaje;
		ArrayList<Mensaje> recibidos=new ArrayList<Mensaje>();

		EntityManager em = this.getConnection();
		EntityTransaction tx = em.getTransaction();
		tx.begin();
		entidad=em.merge(entidad);
		results = em
				.createQuery(
						"SELECT mensaje FROM Mensaje mensaje join mensaje.receptoresPorLeer entidad "
								+ "WHERE entidad = :usr", Mensaje.class)
								.setParameter("usr", entidad).getResultList();
		
		Iterator<Mensaje> ite = results.iterator();
		while (ite.hasNext()) {
			mensaje = ite.next();
			//Fuerza la carga de datos
			for (Entidad usuari : mensaje.getReceptores()) {
				usuari.getPropiedades().size();
			}
			for (Entidad usuari : mensaje.getReceptoresPorLeer()) {
				usuari.getPropiedades().size();
			}
			mensaje.getPropiedades().size();
						
			//Verifica las propiedades
			boolean verificaProps=false;
			List<Propiedad> props=mensaje.getPropiedades();
			// AND mode: every requested name/value pair must appear among the message's
			// properties. With an empty propiedades list the loop never runs, so every pending
			// message passes.
			if (!or) { //and
				verificaProps=true;
				for (int i=0;i<propiedades.size();i++){
					boolean encontrado=false;
					Iterator<Propiedad> ite2=props.iterator();
					while(ite2.hasNext()){
						Propiedad prop=ite2.next();
						// Name and value are both compared with equals, so the match is exact and
						// case-sensitive.
						if (prop.getNombre().equals(propiedades.get(i)) && prop.getValor().equals(valores.get(i))){ //Propiedad encontrada
							encontrado=true;
							break;
						}
					}
					// The first pair not found rejects the message without checking the rest.
					if (!encontrado){ //No condiciona
						verificaProps=false;
						break;
					}
				}
			}
			else { //or
				// OR mode: one matching pair is enough. Example: pairs p=1 and q=2 against a
				// message holding only p=1 pass here but fail AND. With an empty propiedades list
				// nothing passes.
				boolean encontrado=false;
				for (int i=0;i<propiedades.size();i++){
					Iterator<Propiedad> ite2=props.iterator();
					while(ite2.hasNext()){
						Propiedad prop=ite2.next();
						if (prop.getNombre().equals(propiedades.get(i)) && prop.getValor().equals(valores.get(i))){ //Propiedad encontrada
							encontrado=true;
							break;
						}
					}
					if (encontrado){ //Condiciona
						break;
					}
				}
				verificaProps=encontrado;
			}
			// Messages that fail the filter are neither returned nor marked as read, so they stay
			// pending for this entity.
			if (verificaProps){
				recibidos.add(mensaje);

				//Elimina el receptor de la lista
				mensaje.getReceptoresPorLeer().remove(entidad);

				//Si no es persistente y no queda ningun receptor elimina el mensaje
				if (!mensaje.isPersitente()
						&& mensaje.getReceptoresPorLeer().size() == 0) {
					// Same rule as the unfiltered version: a non-persistent message is deleted
					// once it has no pending readers.
					em.remove(mensaje);
				}
			}
		}

		tx.commit();
		em.close();
		
		
		return recibidos;
	}


	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#registrarEntidad(beans.Entidad)
	 */
	@Override
	public Entidad registrarEntidad(Entidad entidad){

		try {

			// On success the caller's own instance is returned after persist; any failure returns
			// null instead.
			EntityManager em = getConnection();
			EntityTransaction tx = em.getTransaction();
			tx.begin();
			em.persist(entidad);
			tx.commit();
			em.close();
			return entidad;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#borrarEntidad(beans.Entidad)
	 */
	@Override
	public boolean borrarEntidad(Entidad entidad){

		try {

			EntityManager em = getConnection();
			EntityTransaction tx = em.getTransaction();

			tx.begin();

			// JPA remove needs a managed instance, so the detached argument is merged first and
			// the managed copy is removed.
			entidad=em.merge(entidad);
			em.remove(entidad);

			tx.commit();
			em.close();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#modificarEntidad(beans.Entidad)
	 */
	@Override
	public Entidad modificarEntidad(Entidad entidad){

		try {
			EntityManager em = getConnection();
			EntityTransaction tx = em.getTransaction();
			tx.begin();
			// The managed copy from merge is discarded; the caller's own object is returned
			// unchanged.
			em.merge(entidad);
			tx.commit();
			em.close();
			return entidad;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#getDisponible()
	 */
	@Override
	public boolean getDisponible() {
		return disponible;
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#setDisponible(boolean)
	 */
	@Override
	public void setDisponible(boolean disponible) {
		this.disponible = disponible;
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#recuperarMensajes(beans.Entidad)
	 */
	@Override
	public ArrayList<Mensaje> recuperarMensajes(Entidad entidad) throws RemoteException {
		Mensaje mensaje;
		ArrayList<Mensaje> recibidos=new ArrayList<Mensaje>();

		// No transaction is begun here; merge is used only to get a managed instance for the query
		// parameter, and nothing is written.
		EntityManager em = this.getConnection();
		entidad=em.merge(entidad);
		
		// Joins on receptores, the full list of receivers, so messages already read by the entity
		// are returned too.
		List<Mensaje> results = em
				.createQuery(
						"SELECT mensaje FROM Mensaje mensaje join mensaje.receptores entidad "
								+ "WHERE entidad = :usr", Mensaje.class)
								.setParameter("usr", entidad).getResultList();

		Iterator<Mensaje> ite = results.iterator();
		while (ite.hasNext()) {
			mensaje = ite.next();
			//Fuerza la carga de datos
			for (Entidad usuari : mensaje.getReceptores()) {
				usuari.getPropiedades().size();
			}
			for (Entidad usuari : mensaje.getReceptoresPorLeer()) {
				usuari.getPropiedades().size();
			}
			mensaje.getPropiedades().size();

			recibidos.add(mensaje);

		}

		// Collections were loaded above, before closing, so the returned messages can be read once
		// detached.
		em.close();
		return recibidos;
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#recuperarMensajes(beans.Entidad, java.util.Date, java.util.Date)
	 */
	@Override
	public ArrayList<Mensaje> recuperarMensajes(Entidad entidad, Date ini, Date fin) {
		Mensaje mensaje;
		ArrayList<Mensaje> recibidos=new ArrayList<Mensaje>();

		EntityManager em = this.getConnection();
		entidad=em.merge(entidad);
		
		// Same read-only lookup, limited to messages whose fecha lies between ini and fin, with
		// both ends included by BETWEEN.
		List<Mensaje> results = em
				.createQuery(
						"SELECT mensaje FROM Mensaje mensaje join mensaje.receptores entidad "
								+ "WHERE entidad = :usr AND mensaje.fecha between :ini AND :fin", Mensaje.class)
								.setParameter("usr", entidad)
								.setParameter("ini", ini, TemporalType.DATE)
								.setParameter("fin", fin, TemporalType.DATE).getResultList();

		Iterator<Mensaje> ite = results.iterator();
		while (ite.hasNext()) {
			mensaje = ite.next();
			//Fuerza la carga de datos
			for (Entidad usuari : mensaje.getReceptores()) {
				usuari.getPropiedades().size();
			}
			for (Entidad usuari : mensaje.getReceptoresPorLeer()) {
				usuari.getPropiedades().size();
			}
			mensaje.getPropiedades().size();

			recibidos.add(mensaje);

		}

		em.close();
		return recibidos;
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#recuperarMensajes(beans.Entidad, java.util.ArrayList, java.util.ArrayList, boolean)
	 */
	@Override
	public ArrayList<Mensaje> recuperarMensajes(Entidad entidad, ArrayList<String> propiedades, ArrayList<String> valores, boolean or) {

		// Same property filter as the filtered recibirMensajes, but over all receivers and without
		// removing readers or deleting anything.
		List<Mensaje> results = null;
		Mensaje mensaje;
		ArrayList<Mensaje> recibidos=new ArrayList<Mensaje>();

		EntityManager em = this.getConnection();
		entidad=em.merge(entidad);
		
		results = em
				.createQuery(
						"SELECT mensaje FROM Mensaje mensaje join mensaje.receptores entidad "
								+ "WHERE entidad = :usr", Mensaje.class)
								.setParameter("usr", entidad).getResultList();

		Iterator<Mensaje> ite = results.iterator();
		while (ite.hasNext()) {
			mensaje = ite.next();
			//Fuerza la carga de datos
			for (Entidad usuari : mensaje.getReceptores()) {
				usuari.getPropiedades().size();
			}
			for (Entidad usuari : mensaje.getReceptoresPorLeer()) {
				usuari.getPropiedades().size();
			}
			mensaje.getPropiedades().size();

			//Verifica las propiedades
			boolean verificaProps=false;
			List<Propiedad> props=mensaje.getPropiedades();
			// AND mode; an empty propiedades list lets every message through.
			if (!or) { //and
				verificaProps=true;
				for (int i=0;i<propiedades.size();i++){
					boolean encontrado=false;
					Iterator<Propiedad> ite2=props.iterator();
					while(ite2.hasNext()){
						Propiedad prop=ite2.next();
						if (prop.getNombre().equals(propiedades.get(i)) && prop.getValor().equals(valores.get(i))){ //Propiedad encontrada
							encontrado=true;
							break;
						}
					}
					if (!encontrado){ //No condiciona
						verificaProps=false;
						break;
					}
				}
			}
			else { //or
				// OR mode; an empty propiedades list lets no message through.
				boolean encontrado=false;
				for (int i=0;i<propiedades.size();i++){
					Iterator<Propiedad> ite2=props.iterator();
					while(ite2.hasNext()){
						Propiedad prop=ite2.next();
						if (prop.getNombre().equals(propiedades.get(i)) && prop.getValor().equals(valores.get(i))){ //Propiedad encontrada
							encontrado=true;
							break;
						}
					}
					if (encontrado){ //Condiciona
						break;
					}
				}
				verificaProps=encontrado;
			}
			if (verificaProps){
				recibidos.add(mensaje);
			}
		}

		em.close();
		return recibidos;
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#recuperarEntidad(java.lang.Integer)
	 */
	@Override
	public Entidad recuperarEntidad(Integer id) throws RemoteException {
		EntityManager em = this.getConnection();
		// find returns null when no row has this id, and null is then returned as is.
		Entidad entidad = em.find(Entidad.class, id);
		if (entidad!=null){ //Fuerza la carga
			// Loads the properties before the manager closes.
			entidad.getPropiedades().size();
		}
		em.close();
		return entidad;
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#recuperarEntidades()
	 */
	@Override
	public ArrayList<Entidad> recuperarEntidades() throws RemoteException {

		ArrayList<Entidad> entidades=new ArrayList<Entidad>();

		EntityManager em = this.getConnection();
		// Loads every stored entity, with its properties forced, in one list.
		List<Entidad> results = em
				.createQuery(
						"SELECT entidad FROM Entidad entidad", Entidad.class).getResultList();

		for (Entidad entidad:results){
			entidad.getPropiedades().size();
			entidades.add(entidad);
		}
		em.close();
		return entidades;
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#recuperarEntidades(java.lang.String)
	 */
	@Override
	public ArrayList<Entidad> recuperarEntidades(String nombre) throws RemoteException {

		ArrayList<Entidad> entidades=new ArrayList<Entidad>();

		EntityManager em = this.getConnection();
		// Exact match on nombre; an empty result gives an empty list, not null.
		List<Entidad> results = em
				.createQuery(
						"SELECT entidad FROM Entidad entidad WHERE entidad.nombre = :nombre", Entidad.class)
						.setParameter("nombre", nombre)
						.getResultList();

		for (Entidad entidad:results){
			entidad.getPropiedades().size();
			entidades.add(entidad);
		}
		em.close();
		return entidades;
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#recuperarMensaje(java.lang.Integer)
	 */
	@Override
	public Mensaje recuperarMensaje(Integer id) throws RemoteException {
		EntityManager em = this.getConnection();
		// As with entities, a missing id returns null; otherwise both receiver lists and the
		// properties are loaded.
		Mensaje mensaje = em.find(Mensaje.class, id);
		if (mensaje!=null){ //Fuerza la carga
			for (Entidad entidad:mensaje.getReceptores()){
				entidad.getPropiedades().size();
			}
			for (Entidad entidad:mensaje.getReceptoresPorLeer()){
				entidad.getPropiedades().size();
			}
			mensaje.getPropiedades().size();
		}
		em.close();
		return mensaje;
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#recuperarMensajesConTexto(java.lang.String)
	 */
	@Override
	public ArrayList<Mensaje> recuperarMensajesConTexto(String texto) throws RemoteException {
		
		ArrayList<Mensaje> mensajes=new ArrayList<Mensaje>();
		EntityManager em = this.getConnection();
		List<Mensaje> results = em
				.createQuery(
						"SELECT mensaje FROM Mensaje mensaje WHERE mensaje.texto LIKE :texto", Mensaje.class)
						.setParameter("texto", "%"+texto+"%")
						.getResultList();
		for (Mensaje mensaje:results){
			for (Entidad entidad:mensaje.getReceptores()){
				entidad.getPropiedades().size();
			}
			for (Entidad entidad:mensaje.getReceptoresPorLeer()){
				entidad.getPropiedades().size();
			}
			mensaje.getPropiedades().size();
			mensajes.add(mensaje);
		}
		em.close();
		return mensajes;
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#recuperarMensajes(java.lang.String, java.lang.String)
	 */
	@Override
	public ArrayList<Mensaje> recuperarMensajes(String propiedad, String valor) throws RemoteException {
		
		ArrayList<Mensaje> mensajes=new ArrayList<Mensaje>();
		EntityManager em = this.getConnection();
		// Loads every message and filters in memory on a single name/value pair; the break stops
		// at the first match, so each message is added at most once.
		List<Mensaje> results = em
				.createQuery(
						"SELECT mensaje FROM Mensaje mensaje", Mensaje.class)
						.getResultList();
		for (Mensaje mensaje:results){
			for (Entidad entidad:mensaje.getReceptores()){
				entidad.getPropiedades().size();
			}
			for (Entidad entidad:mensaje.getReceptoresPorLeer()){
				entidad.getPropiedades().size();
			}
			mensaje.getPropiedades().size();
			Iterator<Propiedad> props=mensaje.getPropiedades().iterator();
			while (props.hasNext()){
				Propiedad prop=props.next();
				if (prop.getNombre().equals(propiedad) && prop.getValor().equals(valor)){
					mensajes.add(mensaje);
					break;
				}
			}
		}
		em.close();
		return mensajes;
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#recuperarMensajesConPropiedad(java.lang.String)
	 */
	@Override
	public ArrayList<Mensaje> recuperarMensajesConPropiedad(String propiedad) throws RemoteException {
		
		ArrayList<Mensaje> mensajes=new ArrayList<Mensaje>();
		EntityManager em = this.getConnection();
		List<Mensaje> results = em
				.createQuery(
						"SELECT mensaje FROM Mensaje mensaje", Mensaje.class)
						.getResultList();
		// Loads every message, but only the ones with a property of this name get their
		// collections forced, because only those are returned.
		for (Mensaje mensaje:results){
			Iterator<Propiedad> props=mensaje.getPropiedades().iterator();
			while (props.hasNext()){
				Propiedad prop=props.next();
				// Only the name is compared here; the value is ignored.
				if (prop.getNombre().equals(propiedad)){
					//Fuerza la carga de datos
					for (Entidad entidad:mensaje.getReceptores()){
						entidad.getPropiedades().size();
					}
					for (Entidad entidad:mensaje.getReceptoresPorLeer()){
						entidad.getPropiedades().size();
					}
					mensaje.getPropiedades().size();
					mensajes.add(mensaje);
					break;
				}
			}
		}
		em.close();
		return mensajes;
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#modificarMensaje(beans.Mensaje)
	 */
	@Override
	public Mensaje modificarMensaje(Mensaje mensaje) throws RemoteException {
		try {
			EntityManager em = getConnection();
			EntityTransaction tx = em.getTransaction();
			tx.begin();
			// Like modificarEntidad, returns the caller's object, not the managed copy from merge.
			em.merge(mensaje);
			tx.commit();
			em.close();
			return mensaje;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#modificarPropiedad(beans.Propiedad)
	 */
	@Override
	public Propiedad modificarPropiedad(Propiedad propiedad) throws RemoteException {
		try {
			EntityManager em = getConnection();
			EntityTransaction tx = em.getTransaction();
			tx.begin();
			// Merges a single property on its own, with no link to its entity or message checked
			// here.
			em.merge(propiedad);
			tx.commit();
			em.close();
			return propiedad;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#anadirPropiedadEntidad(beans.Entidad, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean anadirPropiedadEntidad(Entidad entidad, String nombre, String valor) throws RemoteException {
		try {
			EntityManager em = getConnection();
			EntityTransaction tx = em.getTransaction();
			tx.begin();
			// Reloads the entity by id so the managed list is changed rather than the caller's
			// copy. If no row has that id, find returns null, the next line throws, and the method
			// returns false.
			entidad=em.find(Entidad.class, entidad.getId());
			entidad.getPropiedades().size();
			Propiedad propiedad=new Propiedad();
			propiedad.setNombre(nombre);
			propiedad.setValor(valor);
			// The new property is persisted before it is added to the list, so it is managed when
			// the link is saved.
			em.persist(propiedad);
			List<Propiedad> propiedades=entidad.getPropiedades();
			// No check for an existing property with the same name, so adding a name twice leaves
			// two entries. recuperarPropiedadEntidad then returns the first one.
			propiedades.add(propiedad);
			entidad.setPropiedades(propiedades);
			em.merge(entidad);
			// flush sends the SQL before commit, so mapping errors come up inside the try.
			em.flush();
			tx.commit();
			em.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#eliminarPropiedadEntidad(beans.Entidad, java.lang.String)
	 */
	@Override
	public boolean eliminarPropiedadEntidad(Entidad entidad, String nombre) throws RemoteException {
		try {
			EntityManager em = getConnection();
			EntityTransaction tx = em.getTransaction();
			tx.begin();
			entidad=em.find(Entidad.class, entidad.getId());
			entidad.getPropiedades().size();
			// Builds a new list without any property of this name, so every duplicate of it goes;
			// properties with other names keep their order.
			List<Propiedad> props=new ArrayList<Propiedad>();
			for (Propiedad prop:entidad.getPropiedades()){
				if (!prop.getNombre().equals(nombre)){
					props.add(prop);
				}
			}
			entidad.setPropiedades(props);
			em.merge(entidad);
			tx.commit();
			em.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#anadirPropiedadMensaje(beans.Mensaje, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean anadirPropiedadMensaje(Mensaje mensaje, String nombre, String valor) throws RemoteException {
		try {
			EntityManager em = getConnection();
			EntityTransaction tx = em.getTransaction();
			tx.begin();
			// Same steps as anadirPropiedadEntidad, applied to a message reloaded by id.
			mensaje=em.find(Mensaje.class, mensaje.getId());
			mensaje.getPropiedades().size();
			Propiedad propiedad=new Propiedad();
			propiedad.setNombre(nombre);
			propiedad.setValor(valor);
			em.persist(propiedad);
			List<Propiedad> propiedades=mensaje.getPropiedades();
			propiedades.add(propiedad);
			mensaje.setPropiedades(propiedades);
			em.merge(mensaje);
			tx.commit();
			em.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#eliminarPropiedadMensaje(beans.Mensaje, java.lang.String)
	 */
	@Override
	public boolean eliminarPropiedadMensaje(Mensaje mensaje, String nombre) throws RemoteException {
		try {
			EntityManager em = getConnection();
			EntityTransaction tx = em.getTransaction();
			tx.begin();
			mensaje=em.find(Mensaje.class, mensaje.getId());
			mensaje.getPropiedades().size();
			// Drops every property with this name from the message, as eliminarPropiedadEntidad
			// does for entities.
			List<Propiedad> props=new ArrayList<Propiedad>();
			for (Propiedad prop:mensaje.getPropiedades()){
				if (!prop.getNombre().equals(nombre)){
					props.add(prop);
				}
			}
			mensaje.setPropiedades(props);
			em.merge(mensaje);
			tx.commit();
			em.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#recuperarPropiedadEntidad(beans.Entidad, java.lang.String)
	 */
	@Override
	public String recuperarPropiedadEntidad(Entidad entidad, String nombre) throws RemoteException {
		String valor=null;
		try {
			EntityManager em = getConnection();
			EntityTransaction tx = em.getTransaction();
			// The transaction only wraps a read; nothing is changed before the commit.
			tx.begin();
			entidad=em.find(Entidad.class, entidad.getId());
			entidad.getPropiedades().size();
			for (Propiedad prop:entidad.getPropiedades()){
				// Returns the value of the first property with this name. A missing name and a
				// failure both give null, so the caller cannot tell them apart.
				if (prop.getNombre().equals(nombre)){
					valor=prop.getValor();
					break;
				}
			}
			tx.commit();
			em.close();
			return valor;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see servidor.ServicioPersistenciaRMI#recuperarPropiedadMensaje(beans.Mensaje, java.lang.String)
	 */
	@Override
	public String recuperarPropiedadMensaje(Mensaje mensaje, String nombre) throws RemoteException {
		String valor=null;
		try {
			EntityManager em = getConnection();
			EntityTransaction tx = em.getTransaction();
			tx.begin();
			mensaje=em.find(Mensaje.class, mensaje.getId());
			// Forces loading of the message's properties before they are scanned.
			mensaje.getPropiedades().size();
			for (Propiedad prop:mensaje.getPropiedades()){
				// Same first-match lookup as for entities: a missing name or any failure gives
				// null.
				if (prop.getNombre().equals(nombre)){
					valor=prop.getValor();
					break;
				}
			}
			tx.commit();
			em.close();
			return valor;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	
}
