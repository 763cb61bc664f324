package wfr.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.WFRConfig;

/**
 * Starts the web application from src/main/webapp in Jetty, as `mvn jetty:run` does, and
 * requests each entry once.
 */
public class WebApplicationTest {

	private static Server server;
	private static String base;
	/** The answer to the first request, made to the controller as soon as the server is up. */
	private static String[] first;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		Configuration.ClassList.setServerDefault(server).addBefore(
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
		webapp.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.getWriter().print(HTMLInterface.CURRENT_REQUEST.get() == request && HTMLInterface.CURRENT_RESPONSE.get() == response);
			}
		}), "/current");
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
		first = get("/controller");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String[] get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(body);
		return new String[] { String.valueOf(connection.getResponseCode()), body.toString(StandardCharsets.UTF_8) };
	}

	/**
	 * The messages bundle's name is a hidden string, so wfr.util.Resources cannot load it: each
	 * entry runs its own code up to the first message it shows, and fails there.
	 */
	private static void assertStopsAtTheMessages(String path, String entryFrame) throws Exception {
		String[] answer = get(path);
		assertEquals(answer[1], "500", answer[0]);
		assertTrue(answer[1], answer[1].contains(entryFrame));
		assertTrue(answer[1], answer[1].contains("wfr.util.Resources"));
	}

	/**
	 * The filter sets WFRConfig's context before the first request reaches its entry; with the
	 * root context's path, WFRConfig then resets itself and stops at the messages.
	 */
	@Test
	public void theFirstRequestSetsTheContext() throws Exception {
		assertEquals(first[1], "500", first[0]);
		assertTrue(first[1], first[1].contains("wfr.util.WFRConfig.reset"));
		assertTrue(first[1], first[1].contains("wfr.web.RequestFilter.doFilter"));
		assertEquals(new File("src/main/webapp").getAbsolutePath(), WFRConfig.dir());
	}

	@Test
	public void aRequestIsTheCurrentOneWhileItRuns() throws Exception {
		assertEquals("true", get("/current")[1]);
	}

	@Test
	public void controllerHandlesTheMissingActionThroughHandleException() throws Exception {
		assertStopsAtTheMessages("/controller", "wfr.web.Controller.handleException");
	}

	/**
	 * A GET carries no uploaded file: ImportSystem's multipart parsing fails, and its error
	 * report then has no messages yet (its resources are only set once a system is found).
	 */
	@Test
	public void importSystemReportsTheMissingUpload() throws Exception {
		String[] answer = get("/importSystem");
		assertEquals(answer[1], "500", answer[0]);
		assertTrue(answer[1], answer[1].contains("wfr.web.ImportSystem.interacaoClienteIni"));
		assertTrue(answer[1], answer[1].contains("this.resources"));
	}

	@Test
	public void controllerTagRunsTheJspActionBeforeThePage() throws Exception {
		assertStopsAtTheMessages("/index.jsp", "wfr.tags.JSPControllerTag.doStartTag");
	}

	@Test
	public void adminTagRunsBeforeTheAdminPage() throws Exception {
		assertStopsAtTheMessages("/admin.jsp", "wfr.tags.JSPAdminControllerTag.doTag");
	}
}
