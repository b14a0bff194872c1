/*
 * Remote contract of a pooled persistence service: sending and receiving messages, searching
 * stored messages by recipient, text, property or date range, registering and editing entities and
 * messages with their name-value properties, and an availability flag.
 * FactoriaServicioPersistenciaRMIImpl reads and writes that flag to lease the service and take it
 * back.
 */
package servidor;

import beans.Entidad;
import beans.Mensaje;
import beans.Propiedad;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;

public interface ServicioPersistenciaRMI extends Remote{
	
	/**
	 * Mensaje is Serializable and not a remote object, so RMI passes it by value: server-side
	 * changes to an argument do not reach the caller, and returned messages arrive as new copies.
	 */
	boolean enviarMensaje(Mensaje m) throws RemoteException;
	ArrayList<Mensaje> recibirMensajes(Entidad e) throws RemoteException;
	ArrayList<Mensaje> recibirMensajes(Entidad e,  ArrayList<String> p,  ArrayList<String> v, boolean or) throws RemoteException;
	
	Mensaje recuperarMensaje(Integer idMensaje) throws RemoteException;
	ArrayList<Mensaje> recuperarMensajes(Entidad e) throws RemoteException;
	ArrayList<Mensaje> recuperarMensajes(Entidad e, ArrayList<String> p, ArrayList<String> v, boolean or) throws RemoteException;
	ArrayList<Mensaje> recuperarMensajesConTexto(String t) throws RemoteException;
	ArrayList<Mensaje> recuperarMensajesConPropiedad(String prop) throws RemoteException;
	ArrayList<Mensaje> recuperarMensajes(String p, String v)  throws RemoteException;
	ArrayList<Mensaje> recuperarMensajes(Entidad e, Date desde, Date hasta)  throws RemoteException;
	
	Entidad registrarEntidad(Entidad e)  throws RemoteException;
	boolean borrarEntidad(Entidad e)  throws RemoteException;
	Entidad modificarEntidad(Entidad e) throws RemoteException;
	Mensaje modificarMensaje(Mensaje m)  throws RemoteException;
	Propiedad modificarPropiedad(Propiedad p)   throws RemoteException;
	
	boolean anadirPropiedadEntidad(Entidad e,String p, String v)  throws RemoteException;
	boolean eliminarPropiedadEntidad(Entidad e, String p)  throws RemoteException;
	String recuperarPropiedadEntidad(Entidad e, String p)  throws RemoteException;
	boolean anadirPropiedadMensaje(Mensaje m,String p, String v)  throws RemoteException;
	boolean eliminarPropiedadMensaje(Mensaje m, String p)   throws RemoteException;
	String recuperarPropiedadMensaje(Mensaje m, String p)   throws RemoteException;
	
	Entidad recuperarEntidad(Integer id) throws RemoteException;
	ArrayList<Entidad> recuperarEntidades(String nombre)   throws RemoteException;
	ArrayList<Entidad> recuperarEntidades() throws RemoteException;
	
	/**
	 * The lease flag: the factory sets it to false while a client holds the service and to true
	 * once the service is returned.
	 */
	boolean getDisponible()  throws RemoteException ;
	
	void setDisponible(boolean disponible)   throws RemoteException;	
}
