/*
 * Runs a console test of a remote persistence service. It looks up a factory in the RMI registry
 * and stores the service it returns in the shared static field smrmi. It then registers entities,
 * sends messages with properties, and queries them by recipient, text, property and date range. It
 * also renames and deletes entities and adds and removes properties, printing each result. The
 * print helpers nest: imprimirMensajes prints recipient lists through imprimirUsuarios with the
 * indent grown by INC, and both call imprimirPropiedades. main runs the general test and then the
 * date test, and each one fetches the service again before using smrmi.
 */
import beans.Entidad;
import beans.Mensaje;
import beans.Propiedad;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import servidor.FactoriaServicioPersistenciaRMI;
import servidor.ServicioPersistenciaRMI;

public class MainTest {
	
	//TABULADOR
	private static final int INC = 3;

	/**
	 * Set by each test method from the remote factory before any other call; every query and
	 * update goes through this one reference.
	 */
	private static ServicioPersistenciaRMI smrmi;

	/**
	 * Crea una cadena de espacios para tabular la salida
	 * @param num numero de espacios
	 * @return cadena con num espacios
	 */
	private static String crearTab(int num) {
		// Builds the result by repeated concatenation, so num 3 gives three spaces, and num zero
		// or negative skips the loop and gives an empty string.
		String retorno = "";
		for (int i = 1; i <= num; i++) {
			retorno = retorno + " ";
		}
		return retorno;
	}

	/**
	 * 
	 * @param usuarios
	 * @param num
	 */
	private static void imprimirUsuarios(List<Entidad> usuarios, int num) {
		String tab = crearTab(num);

		// Prints one line per entity with id and name, then a second line with its properties; an
		// empty list prints nothing at all.
		for (Entidad usr : usuarios) {
			System.out.println(tab + "[USR] : ("
					+ usr.getId() + ")" + ": "
					+ usr.getNombre());
			
			// Uses print rather than println so the property list written by imprimirPropiedades
			// continues on this same line.
			System.out.print(tab + " <PROPS> ");
			List<Propiedad> props = usr.getPropiedades();
			imprimirPropiedades(props);
		}
	}

	/**
	 * 
	 * @param props
	 */
	private static void imprimirPropiedades(List<Propiedad> props) {
		// Each property is written as {name=value} plus a space; the closing println ends the line
		// even for an empty list, so every row is terminated.
		for (Propiedad prop : props) {
			System.out.print("{"+prop.getNombre() + "="
					+ prop.getValor()+"} ");
		}
		System.out.println("");
	}
	
	/**
	 * 
	 * @param mensajes
	 * @param num
	 */
	private static void imprimirMensajes(List<Mensaje> mensajes, int num) {
		String tab = crearTab(num);

		for (Mensaje mensaje : mensajes) {
			// The emitter's name is read directly, so every printed message needs an emitter set.
			System.out.println(tab + "[MEN] : ("
					+ mensaje.getId() + ")" + ": "
					+ mensaje.getTexto() + " - "
					+ mensaje.getFecha()+"-<emisor>: "
					+ mensaje.getEmisor().getNombre());
			
			System.out.print(tab + " <PROPS> ");
			List<Propiedad> props = mensaje.getPropiedades();
			imprimirPropiedades(props);

			System.out.println(tab + " <RECEPTORES>");
			List<Entidad> receptores = mensaje.getReceptores();
			// Recipients and still-unread recipients print as nested user lists indented INC
			// further, so with num 0 they start at column 3, along with their own property lines.
			imprimirUsuarios(receptores, num+INC);
			
			System.out.println(tab + " <RECEPTORES-POR-LEER>");
			List<Entidad> receptoresPorLeer = mensaje.getReceptoresPorLeer();
			imprimirUsuarios(receptoresPorLeer, num+INC);
			System.out.println("");
		}
	}

	public static void testServicioMensajes() {

		FactoriaServicioPersistenciaRMI fsm = null;
		try {
			// Looks up the name the server binds; any failure, including the cast, ends the
			// process with status 1 rather than continuing with a null factory.
			fsm = (FactoriaServicioPersistenciaRMI) Naming
					.lookup("FactoriaServicioPersistencia");
		} catch (Exception e) {
			System.err
					.println("Error al obtener la referencia remota FactoriaServicioMensajes");
			System.exit(1);
		}

		try {
			// Must succeed before anything below, since smrmi is used without a null check.
			smrmi = fsm.getServicioPersistencia();
		} catch (Exception e) {
			System.err
					.println("Error al acceder al objeto remoto FactoriaServicioMensajes");
			System.exit(1);
		}

		try {
			Entidad usuario = new Entidad();
			usuario.setNombre("Javier");
			usuario.setPropiedades(new ArrayList<Propiedad>(Arrays
					.asList(new Propiedad("Categoria",
							"Administrador"))));
			// The returned value replaces usuario, but later steps fetch entities again by name
			// instead of reusing it.
			usuario = smrmi.registrarEntidad(usuario);

			// Crear usuarios a los que enviar mensajes de prueba

			usuario = new Entidad();
			usuario.setNombre("Pedro");
			usuario.setPropiedades(new ArrayList<Propiedad>(Arrays
					.asList(new Propiedad("Categoria",
							"Usuario"))));
			smrmi.registrarEntidad(usuario);

			usuario = new Entidad();
			usuario.setNombre("Juan");
			usuario.setPropiedades(new ArrayList<Propiedad>(Arrays
					.asList(new Propiedad("Categoria",
							"Usuario"))));
			smrmi.registrarEntidad(usuario);

			// Prints every entity the service returns after the three registrations.
			List<Entidad> usuarios = smrmi.recuperarEntidades();
			imprimirUsuarios(usuarios,0);
			System.out.println("");

			Mensaje mensaje = new Mensaje();
			mensaje.setTexto("Mensaje del Usuario " + "JAVIER" + " a "
					+ "PEDRO y JUAN");
			mensaje.setFecha(new Date());
			mensaje.setPersitente(true);
			//Asociamos propiedades
			mensaje.setPropiedades(new ArrayList<Propiedad>(Arrays
					.asList(new Propiedad("TipoMensaje","Urgente"), new Propiedad("Encriptado","Si"))));
			
			// Necesario para el envio del mensaje
			mensaje.setEmisor(smrmi.recuperarEntidades("Javier")
					.get(0));
			// Receivers are fetched back by name and the first match is taken; get(0) throws if no
			// entity has that name.
			mensaje.setReceptores(new ArrayList<Entidad>(
					Arrays.asList(
					smrmi.recuperarEntidades("Pedro").get(0),
					smrmi.recuperarEntidades("Juan").get(0))));
			
			smrmi.enviarMensaje(mensaje);
			
			//Recibir mensajes filtrados por propiedades
			System.out
			.println(">>>Mensajes de " + "PEDRO" +": filtrados por <Usuario,List-NombrePropiedad-,List-ValorPropiedad->):");
			// Takes the user, parallel lists of property names and values paired by position, and
			// a boolean flag that is true here and false in the later recuperarMensajes call with
			// the same kind of filter.
			List<Mensaje> recibidos = smrmi.recibirMensajes(smrmi.recuperarEntidades("Pedro").get(0), new ArrayList<String>(
					Arrays.asList("Encriptado","TipoMensaje1")),new ArrayList<String>(
							Arrays.asList("Si","Urgente")),true);
			imprimirMensajes(recibidos,0);
			
			//Recibir mensajes
			System.out
			.println(">>>Mensajes de " + "JUAN" +":" );
			// Unfiltered queries for each recipient, so their output can be compared with the
			// filtered query above.
			recibidos = smrmi.recibirMensajes(smrmi.recuperarEntidades("Juan").get(0));
			imprimirMensajes(recibidos,0);
			
			//Recibir mensajes
			System.out
			.println(">>>Mensajes de " + "PEDRO" +":" );
			recibidos = smrmi.recibirMensajes(smrmi.recuperarEntidades("Pedro").get(0));
			imprimirMensajes(recibidos,0);
			
			//Recuperar mensaje por id
			System.out
			.println(">>>CONTENIDO del Mensaje (recuperarMensaje<4>):" );
			// Fetches by a fixed id; the null check skips printing when the service returns
			// nothing.
			Mensaje recibido = smrmi.recuperarMensaje(4);
			if (recibido !=  null){
				imprimirMensajes(new ArrayList<Mensaje>(Arrays.asList(recibido)),0);
			}					
			// Mostrar los mensajes leídos :
			System.out.println(">>>CONTENIDO del Mensaje (recuperarMensaje<Usuario>):" );

			List<Mensaje> leidos = smrmi.recuperarMensajes(smrmi.recuperarEntidades("Juan").get(0));
			
			imprimirMensajes(leidos,0);

			System.out.println(">>>CONTENIDO del Mensaje (recuperarMensajesConTexto<Texto>):" );
			// Searches by a fragment of the upper-case sender name that the message text was built
			// with.
			leidos = smrmi.recuperarMensajesConTexto("JAV");
			imprimirMensajes(leidos,0);

			System.out.println(">>>CONTENIDO del Mensaje (recuperarMensajesConPropiedad<NombrePropiedad>):" );
			// Queries by property name only and then by a name and value pair, both taken from
			// properties set on the sent message.
			leidos = smrmi.recuperarMensajesConPropiedad("Encriptado");
			imprimirMensajes(leidos,0);

			System.out.println(">>>CONTENIDO del Mensaje (recuperarMensajes<NombrePropiedad,ValorPropiedad>):" );
			leidos = smrmi.recuperarMensajes("Encriptado","Si");
			imprimirMensajes(leidos,0);
			

			//Recuperar mensajes filtrados por propiedades
			System.out
			.println(">>>CONTENIDO del Mensaje (recuperarMensaje<Usuario,List-NombrePropiedad-,List-ValorPropiedad->):");
			leidos = smrmi.recuperarMensajes(smrmi.recuperarEntidades("Pedro").get(0), new ArrayList<String>(
					Arrays.asList("Encriptado","TipoMensaje")),new ArrayList<String>(
							Arrays.asList("Si","Urgente")),false);
			imprimirMensajes(leidos,0);
			System.out.println("");

			System.out.println(">>>Modificar Usuario: PEDRO:");
			// Fetched, renamed locally and sent back through modificarEntidad; the lookup by the
			// new name below depends on that update being stored.
			Entidad pedro = smrmi.recuperarEntidades("Pedro").get(0);
			pedro.setNombre("PedroM");
			smrmi.modificarEntidad(pedro);
			usuarios = smrmi.recuperarEntidades();
			imprimirUsuarios(usuarios,0);
			System.out.println("");

			System.out.println(">>>Borrar Usuario: PEDRO:");
			pedro = smrmi.recuperarEntidades("PedroM").get(0);
			if (pedro == null)
				System.out.println("NO ENCONTRADO!!!");
			smrmi.borrarEntidad(pedro);
			usuarios = smrmi.recuperarEntidades();
			imprimirUsuarios(usuarios,0);
			System.out.println("");
			
			System.out.println(">>>A\u00f1adir Propiedad: JUAN:");
			// Adds and then removes the same property on Juan, listing all entities after each
			// step so the two listings differ only by that property.
			smrmi.anadirPropiedadEntidad(smrmi.recuperarEntidades("Juan").get(0), "NuevaPopiedad","new");
			usuarios = smrmi.recuperarEntidades();
			imprimirUsuarios(usuarios,0);
			System.out.println("");

			System.out.println(">>>Borrar Propiedad: JUAN:");
			smrmi.eliminarPropiedadEntidad(smrmi.recuperarEntidades("Juan").get(0), "NuevaPopiedad");
			usuarios = smrmi.recuperarEntidades();
			imprimirUsuarios(usuarios,0);
			System.out.println("");

			System.out.println(">>>A\u00f1adir Propiedad: MENSAJE 4:");
			// The same add and remove cycle for the message with the fixed id, shown through
			// Juan's message list.
			smrmi.anadirPropiedadMensaje(smrmi.recuperarMensaje(4), "NuevaPopiedad","new");
			leidos = smrmi.recuperarMensajes(smrmi.recuperarEntidades("Juan").get(0));
			imprimirMensajes(leidos,0);
			System.out.println("");

			System.out.println(">>>Borrar Propiedad: MENSAJE 4:");
			smrmi.eliminarPropiedadMensaje(smrmi.recuperarMensaje(4), "NuevaPopiedad");
			leidos = smrmi.recuperarMensajes(smrmi.recuperarEntidades("Juan").get(0));
			imprimirMensajes(leidos,0);
			System.out.println("");
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}
	
	private static void testServicioMensajesRecibirFecha() {

		FactoriaServicioPersistenciaRMI fsm = null;
		try {
			fsm = (FactoriaServicioPersistenciaRMI) Naming
					.lookup("FactoriaServicioPersistencia");
		} catch (Exception e) {
			System.err
					.println("Error al obtener la referencia remota FactoriaServicioMensajes");
			System.exit(1);
		}

		try {
			smrmi = fsm.getServicioPersistencia();
		} catch (Exception e) {
			System.err
					.println("Error al acceder al objeto remoto FactoriaServicioMensajes");
			System.exit(1);
		}

		try {
			// Turns the day/month/year strings into Date values for message dates and query
			// bounds; a malformed string raises ParseException, caught at the end.
			DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			Entidad usuario = new Entidad();
			usuario.setNombre("Javier");
			usuario.setPropiedades(new ArrayList<Propiedad>(Arrays
					.asList(new Propiedad("Categoria",
							"Administrador"))));
			smrmi.registrarEntidad(usuario);

			// Crear usuarios a los que enviar mensajes de prueba

			usuario = new Entidad();
			usuario.setNombre("Pedro");
			usuario.setPropiedades(new ArrayList<Propiedad>(Arrays
					.asList(new Propiedad("Categoria",
							"Usuario"))));
			smrmi.registrarEntidad(usuario);

			//Crear mensajes con diferente fecha : 01/12/2011 | 04/12/2011 | 15/12/2011 | 18/11/2011
			Date date  = formatter.parse("01/12/2011");
			// One Mensaje object is reused for all four sends, with its text, date, emitter and
			// receivers reset before each enviarMensaje call.
			Mensaje mensaje = new Mensaje();
			mensaje.setTexto("Mensaje 01/12/2011 del Usuario " + "JAVIER" + " a "
					+ "PEDRO");
			mensaje.setFecha(date);
			mensaje.setPersitente(true);
			// Necesario para el envio del mensaje
			mensaje.setEmisor(smrmi.recuperarEntidades("Javier")
					.get(0));
			mensaje.setReceptores(new ArrayList<Entidad>(
					Arrays.asList(
					smrmi.recuperarEntidades("Pedro").get(0))));
			
					smrmi.enviarMensaje(mensaje);


					date  = formatter.parse("04/12/2011");
					mensaje.setTexto("Mensaje 04/12/2011 del Usuario " + "JAVIER" + " a "
							+ "PEDRO");
					mensaje.setFecha(date);
					mensaje.setPersitente(true);
					// Necesario para el envio del mensaje
					mensaje.setEmisor(smrmi.recuperarEntidades("Javier")
							.get(0));
					mensaje.setReceptores(new ArrayList<Entidad>(
							Arrays.asList(
							smrmi.recuperarEntidades("Pedro").get(0))));
					
					smrmi.enviarMensaje(mensaje);
			
					date  = formatter.parse("15/12/2011");
					mensaje.setTexto("Mensaje 15/12/2011 del Usuario " + "JAVIER" + " a "
							+ "PEDRO");
					mensaje.setFecha(date);
					mensaje.setPersitente(true);
					// Necesario para el envio del mensaje
					mensaje.setEmisor(smrmi.recuperarEntidades("Javier")
							.get(0));
					mensaje.setReceptores(new ArrayList<Entidad>(
							Arrays.asList(
							smrmi.recuperarEntidades("Pedro").get(0))));
					
					smrmi.enviarMensaje(mensaje);

					date  = formatter.parse("18/11/2011");
					mensaje.setTexto("Mensaje 18/11/2011 del Usuario " + "JAVIER" + " a "
							+ "PEDRO");
					mensaje.setFecha(date);
					mensaje.setPersitente(true);
					// Necesario para el envio del mensaje
					mensaje.setEmisor(smrmi.recuperarEntidades("Javier")
							.get(0));
					mensaje.setReceptores(new ArrayList<Entidad>(
							Arrays.asList(
							smrmi.recuperarEntidades("Pedro").get(0))));
					
					smrmi.enviarMensaje(mensaje);
					
						
				//	Recuperar los mensajes entre 28/11/2011 y 10/12/2011
					Date dateIni  = formatter.parse("28/11/2011");
					Date dateFin  = formatter.parse("10/12/2011");
					System.out
					.println(">>>CONTENIDO del Mensaje (recuperarMensaje<Usuario,ini,fin>):" );
					List<Mensaje> leidos = smrmi.recuperarMensajes(smrmi.recuperarEntidades("Pedro").get(0), dateIni, dateFin);
					imprimirMensajes(leidos,0);
			
					
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}
	
public static void main(String[] args) throws Exception {

		// The second test registers the same names again, and its lookups take whichever entity
		// comes first for each name.
		testServicioMensajes();
		testServicioMensajesRecibirFecha();		

	}

}
