/*
 * Runs integration tests against a persistence server started as a separate JVM for each test.
 * arrancar launches it, a background thread copies its output into salidaServidor, and esperar
 * polls that buffer until the ready line appears; only then is the factory looked up over RMI and
 * a service taken from its pool. Tests work through that service or, once, through a second JVM
 * running MainTest. parar then sends the server a newline and waits for its closing line and exit.
 * Helpers register entities and send messages, and later calls use the stored copies they return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.rmi.Naming;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import beans.Entidad;
import beans.Mensaje;
import beans.Propiedad;
import servidor.FactoriaServicioPersistenciaRMI;
import servidor.ServicioPersistenciaRMI;

/**
 * Arranca ServidorPersistencia en un directorio nuevo para cada prueba y lo usa por RMI como MainTest
 */
public class ServidorPersistenciaTest {

	private Process servidor;
	/**
	 * StringBuffer's methods are synchronized, which matters because the reader thread appends
	 * while the test thread reads in esperar.
	 */
	private StringBuffer salidaServidor = new StringBuffer();
	/**
	 * A new temporary directory for each test, used as the working directory of every JVM that
	 * lanzar starts.
	 */
	private File directorio;
	private FactoriaServicioPersistenciaRMI fsm;
	private ServicioPersistenciaRMI smrmi;

	/**
	 * Starts the named main class in a new JVM from the same java.home, using the classpath
	 * Surefire puts in surefire.test.class.path; if that property is unset, start throws
	 * NullPointerException.
	 */
	private Process lanzar(String clase) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path"), clase);
		// stderr is merged into stdout so one reader sees both, and the "Exception" checks also
		// catch stack traces.
		return pb.directory(directorio).redirectErrorStream(true).start();
	}

	/**
	 * Checks every 100 ms for up to 60 s; on timeout the assertion fails and its message shows all
	 * the output collected so far.
	 */
	private static void esperar(StringBuffer salida, String texto) throws InterruptedException {
		long limite = System.currentTimeMillis() + 60000;
		while (!salida.toString().contains(texto) && System.currentTimeMillis() < limite) {
			Thread.sleep(100);
		}
		assertTrue("Falta '" + texto + "' en:\n" + salida, salida.toString().contains(texto));
	}

	@Before
	public void arrancar() throws Exception {
		directorio = Files.createTempDirectory("mensajes").toFile();
		servidor = lanzar("ServidorPersistencia");
		// Without a thread draining the pipe, the child could block once the buffer fills, and
		// esperar would never see the ready line; the thread ends when the stream closes.
		new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(servidor.getInputStream()))) {
				for (String linea; (linea = in.readLine()) != null;) {
					salidaServidor.append(linea).append('\n');
				}
			} catch (Exception e) {
			}
		}).start();
		esperar(salidaServidor, "Objetos distribuidos listos");
		// A name with no host makes Naming look in the registry on localhost at the default port.
		fsm = (FactoriaServicioPersistenciaRMI) Naming.lookup("FactoriaServicioPersistencia");
		smrmi = fsm.getServicioPersistencia();
	}

	@After
	public void parar() throws Exception {
		// The newline on the server's stdin is the stop signal; parar then waits for the closing
		// line and for the process to end.
		servidor.getOutputStream().write('\n');
		servidor.getOutputStream().flush();
		esperar(salidaServidor, "Servidor finalizado.");
		servidor.waitFor();
	}

	/**
	 * Returns the object the service sends back, because RMI passes e by copy, so only the
	 * returned one carries the assigned id.
	 */
	private Entidad entidad(String nombre) throws Exception {
		Entidad e = new Entidad();
		e.setNombre(nombre);
		// Copied into an ArrayList because Arrays.asList returns a fixed-size view.
		e.setPropiedades(new ArrayList<Propiedad>(Arrays.asList(new Propiedad("Categoria", "Usuario"))));
		return smrmi.registrarEntidad(e);
	}

	/**
	 * Every message gets TipoMensaje=Urgente and Encriptado=Si. It is fetched back by text to get
	 * its id, so texts must be unique within a test, and get(0) throws if nothing matches.
	 */
	private Mensaje enviar(String texto, boolean persistente, Date fecha, Entidad emisor, Entidad... receptores) throws Exception {
		Mensaje m = new Mensaje();
		m.setTexto(texto);
		m.setFecha(fecha);
		m.setPersitente(persistente);
		m.setEmisor(emisor);
		m.setReceptores(new ArrayList<Entidad>(Arrays.asList(receptores)));
		m.setPropiedades(new ArrayList<Propiedad>(Arrays.asList(new Propiedad("TipoMensaje", "Urgente"), new Propiedad("Encriptado", "Si"))));
		assertTrue(smrmi.enviarMensaje(m));
		return smrmi.recuperarMensajesConTexto(texto).get(0);
	}

	private static ArrayList<String> lista(String... valores) {
		return new ArrayList<String>(Arrays.asList(valores));
	}

	@Test
	public void escenarioMainTest() throws Exception {
		Process cliente = lanzar("MainTest");
		// readAllBytes returns only once the client closes its output, so waitFor then just
		// collects an exit code, which must be 0.
		String s = new String(cliente.getInputStream().readAllBytes());
		assertEquals(0, cliente.waitFor());
		assertFalse(s, s.contains("Exception"));
		assertFalse(salidaServidor.toString(), salidaServidor.toString().contains("Exception"));
		assertTrue(s, s.contains("[MEN] : (4): Mensaje del Usuario JAVIER a PEDRO y JUAN"));
		assertTrue(s, s.contains("<PROPS> {TipoMensaje=Urgente} {Encriptado=Si}"));
		// Takes the slice from the PEDRO delete marker up to the next ">>>"; borrar + 3 skips the
		// marker's own arrows, and PedroM must not appear in that slice.
		int borrar = s.indexOf(">>>Borrar Usuario: PEDRO:");
		assertFalse(s, s.substring(borrar, s.indexOf(">>>", borrar + 3)).contains("PedroM"));
		String fechas = s.substring(s.indexOf("(recuperarMensaje<Usuario,ini,fin>)"));
		// split gives one piece more than there are "[MEN]" markers, so "a[MEN]b[MEN]c" yields 3
		// pieces and a count of 2.
		assertEquals(2, fechas.split("\\[MEN\\]").length - 1);
		assertTrue(fechas.contains("Mensaje 01/12/2011") && fechas.contains("Mensaje 04/12/2011"));
	}

	@Test
	public void poolDevuelveYAmplia() throws Exception {
		fsm.returnServicioPersistencia(smrmi);
		assertTrue(smrmi.getDisponible());
		// Equality of stubs compares the remote objects they refer to, so this shows the returned
		// service is handed out again.
		assertEquals(smrmi, fsm.getServicioPersistencia());
		ServicioPersistenciaRMI nuevo = null;
		// Ten more requests on top of the one in use; the last must be busy, working, and the stub
		// bound as ServicioMensajes10.
		for (int i = 0; i < 10; i++) {
			nuevo = fsm.getServicioPersistencia();
		}
		assertFalse(nuevo.getDisponible());
		assertNotNull(nuevo.registrarEntidad(new Entidad()));
		assertEquals(nuevo, Naming.lookup("ServicioMensajes10"));
	}

	@Test
	public void poolAVariosClientesALaVez() throws Exception {
		// Nine requests plus the one from arrancar leave ten services taken before the concurrent
		// clients start.
		for (int i = 1; i < 10; i++) {
			fsm.getServicioPersistencia();
		}
		List<ServicioPersistenciaRMI> dados = Collections.synchronizedList(new ArrayList<ServicioPersistenciaRMI>());
		Thread[] clientes = new Thread[5];
		for (int i = 0; i < clientes.length; i++) {
			clientes[i] = new Thread(() -> {
				try {
					// Exceptions are swallowed, so a failed request shows up only as a missing
					// entry in dados.
					dados.add(fsm.getServicioPersistencia());
				} catch (Exception e) {
				}
			});
			clientes[i].start();
		}
		for (Thread cliente : clientes) {
			cliente.join();
		}
		// Five distinct stubs means all five calls succeeded and no two clients got the same
		// service.
		assertEquals(5, new HashSet<ServicioPersistenciaRMI>(dados).size());
	}

	@Test
	public void entidades() throws Exception {
		Entidad ana = entidad("Ana");
		entidad("Luis");
		// Expects the store to hold only the two entities registered here.
		assertEquals(2, smrmi.recuperarEntidades().size());
		assertEquals(ana.getId(), smrmi.recuperarEntidades("Ana").get(0).getId());
		assertEquals("Usuario", smrmi.recuperarEntidad(ana.getId()).getPropiedades().get(0).getValor());
		// An id that was never assigned gives null, not an exception.
		assertNull(smrmi.recuperarEntidad(987654));
		ana.setNombre("AnaM");
		smrmi.modificarEntidad(ana);
		assertEquals("AnaM", smrmi.recuperarEntidad(ana.getId()).getNombre());
		assertTrue(smrmi.borrarEntidad(ana));
		assertNull(smrmi.recuperarEntidad(ana.getId()));
		assertEquals(1, smrmi.recuperarEntidades().size());
	}

	@Test
	public void enviarYRecibirUnaVez() throws Exception {
		Entidad emisor = entidad("Emisor"), b = entidad("B"), c = entidad("C");
		Mensaje m = enviar("Hola B y C", true, new Date(), emisor, b, c);
		assertEquals(2, m.getReceptoresPorLeer().size());
		// Each receiver gets a message once; a second call for B returns nothing.
		assertEquals(1, smrmi.recibirMensajes(b).size());
		assertEquals(0, smrmi.recibirMensajes(b).size());
		assertEquals(1, smrmi.recibirMensajes(c).size());
		// Once both have read, nobody is left unread, but a persistent message can still be
		// retrieved.
		assertEquals(0, smrmi.recuperarMensaje(m.getId()).getReceptoresPorLeer().size());
	}

	@Test
	public void noPersistenteSeBorraTrasElUltimoReceptor() throws Exception {
		Entidad emisor = entidad("Emisor"), b = entidad("B"), c = entidad("C");
		Mensaje m = enviar("Directo", false, new Date(), emisor, b, c);
		smrmi.recibirMensajes(b);
		// After B reads, C is the only receiver left unread.
		assertEquals(c.getId(), smrmi.recuperarMensaje(m.getId()).getReceptoresPorLeer().get(0).getId());
		smrmi.recibirMensajes(c);
		assertNull(smrmi.recuperarMensaje(m.getId()));
	}

	@Test
	public void recibirFiltradoPorPropiedades() throws Exception {
		Entidad emisor = entidad("Emisor"), b = entidad("B"), c = entidad("C");
		enviar("Filtrado", true, new Date(), emisor, b, c);
		// Encriptado=Si matches but TipoMensaje1 does not exist, so false (all pairs) gives 0
		// while true (any pair) gives 1.
		assertEquals(0, smrmi.recibirMensajes(b, lista("Encriptado", "TipoMensaje1"), lista("Si", "Urgente"), false).size());
		assertEquals(1, smrmi.recibirMensajes(b, lista("Encriptado", "TipoMensaje1"), lista("Si", "Urgente"), true).size());
		// No pair matches Encriptado=No, so even the any-pair mode returns nothing.
		assertEquals(0, smrmi.recibirMensajes(c, lista("Encriptado"), lista("No"), true).size());
		assertEquals(1, smrmi.recibirMensajes(c, lista("Encriptado", "TipoMensaje"), lista("Si", "Urgente"), false).size());
	}

	@Test
	public void recuperarSinMarcarLeido() throws Exception {
		Entidad emisor = entidad("Emisor"), b = entidad("B");
		Mensaje m = enviar("Para recuperar", true, new Date(), emisor, b);
		assertEquals("Para recuperar", smrmi.recuperarMensaje(m.getId()).getTexto());
		assertEquals(1, smrmi.recuperarMensajes(b).size());
		assertEquals(1, smrmi.recuperarMensajes(b, lista("Encriptado", "TipoMensaje"), lista("Si", "Urgente"), false).size());
		assertEquals(0, smrmi.recuperarMensajes(b, lista("Encriptado"), lista("No"), true).size());
		assertEquals(1, smrmi.recuperarMensajesConPropiedad("Encriptado").size());
		assertEquals(0, smrmi.recuperarMensajesConPropiedad("Otra").size());
		assertEquals(1, smrmi.recuperarMensajes("TipoMensaje", "Urgente").size());
		assertEquals(0, smrmi.recuperarMensajes("TipoMensaje", "Normal").size());
		assertEquals(0, smrmi.recuperarMensajesConTexto("Ninguno").size());
		// None of the lookups above mark the message as read, so B still receives it here.
		assertEquals(1, smrmi.recibirMensajes(b).size());
	}

	@Test
	public void recuperarPorFechas() throws Exception {
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
		Entidad emisor = entidad("Emisor"), b = entidad("B");
		enviar("Dentro", true, formato.parse("01/12/2011"), emisor, b);
		enviar("Fuera", true, formato.parse("15/12/2011"), emisor, b);
		// Only the message dated 01/12/2011 falls between 28/11 and 10/12; the one dated 15/12
		// does not.
		List<Mensaje> mensajes = smrmi.recuperarMensajes(b, formato.parse("28/11/2011"), formato.parse("10/12/2011"));
		assertEquals(1, mensajes.size());
		assertEquals("Dentro", mensajes.get(0).getTexto());
	}

	@Test
	public void modificarMensajeYPropiedad() throws Exception {
		Entidad emisor = entidad("Emisor"), b = entidad("B");
		Mensaje m = enviar("Original", true, new Date(), emisor, b);
		m.setTexto("Cambiado");
		smrmi.modificarMensaje(m);
		assertEquals("Cambiado", smrmi.recuperarMensaje(m.getId()).getTexto());
		// p comes from the stored copy returned by enviar, so its serialized id matches the stored
		// row.
		Propiedad p = m.getPropiedades().get(0);
		p.setValor("Normal");
		smrmi.modificarPropiedad(p);
		assertEquals("Normal", smrmi.recuperarPropiedadMensaje(smrmi.recuperarMensaje(m.getId()), p.getNombre()));
	}

	@Test
	public void propiedadesDeEntidad() throws Exception {
		Entidad b = entidad("B");
		//b sigue siendo la copia del cliente de antes de cada cambio
		assertTrue(smrmi.anadirPropiedadEntidad(b, "Color", "Azul"));
		assertTrue(smrmi.anadirPropiedadEntidad(b, "Talla", "M"));
		assertEquals("Azul", smrmi.recuperarPropiedadEntidad(b, "Color"));
		assertTrue(smrmi.eliminarPropiedadEntidad(b, "Color"));
		assertNull(smrmi.recuperarPropiedadEntidad(b, "Color"));
		assertEquals("M", smrmi.recuperarPropiedadEntidad(b, "Talla"));
		// The Categoria=Usuario property set by entidad() must survive adding and removing other
		// properties.
		assertEquals("Usuario", smrmi.recuperarPropiedadEntidad(b, "Categoria"));
	}

	@Test
	public void propiedadesDeMensaje() throws Exception {
		Entidad emisor = entidad("Emisor"), b = entidad("B");
		Mensaje m = enviar("Con propiedades", true, new Date(), emisor, b);
		assertTrue(smrmi.anadirPropiedadMensaje(m, "Color", "Azul"));
		assertTrue(smrmi.anadirPropiedadMensaje(m, "Talla", "M"));
		assertEquals("Azul", smrmi.recuperarPropiedadMensaje(m, "Color"));
		assertTrue(smrmi.eliminarPropiedadMensaje(m, "Color"));
		assertNull(smrmi.recuperarPropiedadMensaje(m, "Color"));
		assertEquals("M", smrmi.recuperarPropiedadMensaje(m, "Talla"));
		// The Encriptado=Si property set by enviar must survive adding and removing other
		// properties.
		assertEquals("Si", smrmi.recuperarPropiedadMensaje(m, "Encriptado"));
	}
}
