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
    
    private static java.lang.reflect.Method getServicioPersistenciaMethod;
    private static java.lang.reflect.Method returnServicioPersistenciaMethod;
    
    static Class factoriaClass;
    static Class servicioClass;
    
    static {
	try {
		getServicioPersistenciaMethod = (factoriaClass != null ? factoriaClass : (factoriaClass = loadClass("servidor.FactoriaServicioPersistenciaRMI"))).getMethod("getServicioPersistencia",new Class[0]);
		returnServicioPersistenciaMethod = (factoriaClass != null ? factoriaClass : (factoriaClass = loadClass("servidor.FactoriaServicioPersistenciaRMI"))).getMethod("returnServicioPersistencia", new Class[]{servicioClass != null ? servicioClass : (servicioClass = loadClass("servidor.ServicioPersistenciaRMI"))});
	} catch (java.lang.NoSuchMethodException e) {
	    throw new java.lang.NoSuchMethodError("stub class initialization failed");
	}
    }

    
    /**
	 * Load the class with the specified name.
	 * 
	 * @param s The name of the class to load
	 * 
	 * @return The Class object of the specified class
	 * */
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
    
    
    // constructors
    public FactoriaServicioPersistenciaRMIImpl_Stub(RemoteRef ref) {
	super(ref);
    }

    // implementation of getServicioPersistencia()
 
	public ServicioPersistenciaRMI getServicioPersistencia() throws RemoteException {
		try {
	    Object $result = ref.invoke(this, getServicioPersistenciaMethod, null, 9154192336647250782L);
	    return ((ServicioPersistenciaRMI)$result);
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
