/*
 * Keeps a pool of ServicioPersistenciaRMI objects, each exported over RMI and bound in the
 * registry as ServicioMensajes followed by its index. getServicioPersistencia leases the first
 * service whose availability flag is true and clears that flag, growing the pool when none is
 * free. returnServicioPersistencia sets the flag again. Both methods are synchronized on the
 * factory, so a flag is checked and cleared under one lock.
 */
package servidor;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;

public class FactoriaServicioPersistenciaRMIImpl implements
		FactoriaServicioPersistenciaRMI {

	/**
	 * Services are first created in a batch of this size, and another batch of this size is added
	 * whenever every service is leased.
	 */
	private static int NUM_SM = 10; //Cantidad con la que se amplian los Servicios Mensajes
	/**
	 * Stays null until the first lease; index i holds the service bound as ServicioMensajes plus
	 * i.
	 */
	private ArrayList<ServicioPersistenciaRMI> servicios= null;
		
	@Override
	public synchronized ServicioPersistenciaRMI getServicioPersistencia() {
		// The first lease builds services 0 to 9 and hands out service 0.
		if(servicios == null){
			servicios = new ArrayList<ServicioPersistenciaRMI>();
			this.ampliarServiciosDisponibles(0 , NUM_SM);
			ServicioPersistenciaRMI sm = servicios.get(0);
			try {
				sm.setDisponible(false);
			} catch (RemoteException e) {
				System.err.println("Error al modificar disponibilidad sm" + 0);

				e.printStackTrace();
			}
			return sm;
		}else{
			
			// Scans in index order; a RemoteException on one service moves on to the next.
			for(int i = 0; i < servicios.size(); i++){
				try {
					ServicioPersistenciaRMI sm = servicios.get(i);
					
					if(sm.getDisponible() == false){
						continue;
					}else{
						sm.setDisponible(false);
						return sm;
					}
					
				} catch (RemoteException e) {
					System.err.println("Error al modificar disponibilidad sm" + i);

					e.printStackTrace();
				}
			}
			
			//Si ninguno de los SM está disponible amplio los disponibles y devuelvo el primero
			int size = servicios.size();
			// Example: with 10 services all leased, size is 10, services 10 to 19 are built and
			// service 10 is returned.
			this.ampliarServiciosDisponibles(servicios.size() , (servicios.size() + NUM_SM));
			
			try {
				ServicioPersistenciaRMI sm = servicios.get(size);
				sm.setDisponible(false);
				return sm;
			} catch (RemoteException e) {
				System.err.println("Error al modificar disponibilidad sm" + size);

				e.printStackTrace();
				return null;
			}			
		}
	}
	

	@Override
	public synchronized void returnServicioPersistencia(ServicioPersistenciaRMI sm) throws RemoteException {
		// The caller passes back a stub, not the implementation, so each pooled object's stub is
		// compared with it; an unknown reference leaves the pool unchanged.
		for(int i = 0; i < servicios.size(); i++){
			
			
			if(RemoteObject.toStub(servicios.get(i)).equals(sm)){
				try {	

					sm.setDisponible(true);
					return ;
				} catch (RemoteException e) {
					System.err.println("Error al devolver sm" + i);

					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds, marks available, exports on an anonymous port and binds services for indices ini to
	 * fin minus one; a failed export or bind ends the JVM, and rebind replaces any earlier binding
	 * of the same name.
	 */
	public void ampliarServiciosDisponibles(int ini, int fin){
		for (int i = ini; i < fin; i++) {		
			
			ServicioPersistenciaRMI sm = new ServicioPersistenciaRMIImpl();
			try {
				sm.setDisponible(true);			
			} catch (RemoteException e) {
				System.err.println("Error al modificar disponibilidad sm" + i);
	
				e.printStackTrace();
			}				
						
			try {
				UnicastRemoteObject.exportObject(sm, 0);
			} catch (Exception e) {
				System.err.println("Error al activar el objeto distribuido sm" + i);
	
				e.printStackTrace();
				System.exit(1);
			}
			
			try {
				Naming.rebind("ServicioMensajes"+i,sm);
			}
			catch (Exception e) {
				System.out.println("Error al registrar el objeto distribuido sm" + i + e);
	
				e.printStackTrace();
				System.exit(1);
			}
			
			// Inserting at i keeps each service at the index in its registry name, as long as ini
			// equals the current pool size.
			servicios.add(i,sm);
		}
	}
}
