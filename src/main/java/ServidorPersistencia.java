/*
 * Starts an RMI registry on the default port in a background thread and exports a persistence
 * factory on a runtime-chosen port. It binds the factory under the name that clients look up, then
 * keeps the process alive until standard input yields a byte or ends.
 */
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import servidor.FactoriaServicioPersistenciaRMI;
import servidor.FactoriaServicioPersistenciaRMIImpl;

/**
 * Clase que activa el objeto Servicio de mensajes
 *
 */
public class ServidorPersistencia {

	public static void main(String[] args) throws IOException {
		
		
		//Creamos hilo para el registro RMI
		final Object monitor = new Object();
		  new Thread(new Runnable() {
		   @Override public void run() {
		    try {
		     LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
		     synchronized (monitor) {
		      monitor.wait();
		     }
		    } catch (RemoteException e) {
		     e.printStackTrace();
		    } catch (InterruptedException e) {
		     e.printStackTrace();
		    }
		    System.out.println("RMI Registry Thread finished.");
		   }
		  }, "RMI Registry Thread").start();

	
		FactoriaServicioPersistenciaRMI fsm = null;
		
		fsm = new FactoriaServicioPersistenciaRMIImpl();
		
		try {
			// Port 0 lets the runtime pick any free port for the exported object.
			UnicastRemoteObject
					.exportObject(fsm, 0);
		} catch (Exception e) {
			System.err.println("Error al activar el objeto distribuido fsm : " + e);
			e.printStackTrace();
			System.exit(1);
		}
	
		try {
			Registry registry;
			// With no arguments this targets the local default port used by createRegistry; rebind
			// replaces any earlier binding of the name.
			registry = LocateRegistry.getRegistry();
			registry.rebind("FactoriaServicioPersistencia", fsm);
			
		} catch (Exception e) {
			System.out.println("Error al registrar el objeto distribuido fsm : "+ e);
			e.printStackTrace();
			System.exit(1);
		}
		
		System.out.println("Objetos distribuidos listos : FactoriaServicioPersistencia");
		// Evitamos que muera
		System.out.println("Presionar ENTER para salir (los objetos distribuidos seran destruidos)...");
		// Blocks main until input arrives, after which exit(0) also stops the registry thread.
		System.in.read();
		System.out.println("Servidor finalizado.");
		System.exit(0);
		
	}
}
