/*
 * Remote contract for leasing a persistence service from a shared pool and handing it back.
 */
package servidor;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface FactoriaServicioPersistenciaRMI extends Remote {
	
	
	ServicioPersistenciaRMI getServicioPersistencia() throws RemoteException;
	
	void returnServicioPersistencia(ServicioPersistenciaRMI servicio) throws RemoteException;
	
}
