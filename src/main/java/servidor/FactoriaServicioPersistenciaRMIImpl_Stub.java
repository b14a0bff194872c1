/*
 * Client-side proxy for the factory: each method forwards its call through the remote reference to
 * the exported factory and returns the result.
 */
package servidor;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * Stub class for remote object FactoriaServicioPersistenciaRMIImpl.
 **/
@SuppressWarnings("deprecation")
public final class FactoriaServicioPersistenciaRMIImpl_Stub
    extends RemoteStub
    implements FactoriaServicioPersistenciaRMI {
    private static final long serialVersionUID = 2;
    
    private static Method getServicioPersistenciaMethod;
    private static Method returnServicioPersistenciaMethod;
    
    static {
	try {
		// Both interface methods are looked up once when the class loads; if either is missing,
		// initialization fails with NoSuchMethodError.
		getServicioPersistenciaMethod = FactoriaServicioPersistenciaRMI.class.getMethod("getServicioPersistencia",new Class[0]);
		returnServicioPersistenciaMethod = FactoriaServicioPersistenciaRMI.class.getMethod("returnServicioPersistencia", new Class[]{ServicioPersistenciaRMI.class});
	} catch (java.lang.NoSuchMethodException e) {
	    throw new java.lang.NoSuchMethodError("stub class initialization failed");
	}
    }

    
    // constructors
    public FactoriaServicioPersistenciaRMIImpl_Stub(RemoteRef ref) {
	super(ref);
    }

    // implementation of getServicioPersistencia()
 
	public ServicioPersistenciaRMI getServicioPersistencia() throws RemoteException {
		try {
	    // The long constant is the operation number that RemoteRef.invoke takes together with the
	    // Method.
	    return (ServicioPersistenciaRMI) ref.invoke(this, getServicioPersistenciaMethod, null, 9154192336647250782L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	// implementation of returnServicioPersistencia(ServicioPersistenciaRMI)

	
	public void returnServicioPersistencia(ServicioPersistenciaRMI servicio) throws RemoteException {
		try {
		    // The leased service is the single argument; as an exported remote object it travels
		    // as its stub, which the factory compares against its pool.
		    ref.invoke(this, returnServicioPersistenciaMethod, new java.lang.Object[] {servicio}, -2621717233507246659L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

}
