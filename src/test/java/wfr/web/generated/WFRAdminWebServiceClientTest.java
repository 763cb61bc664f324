/*
 * Starts a JDK HttpServer on the loopback address that keeps each request body and answers with a
 * fixed SOAP envelope, points the generated client at it, and checks both the parsed return value
 * and the request the client sent.
 */
package wfr.web.generated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The admin web service is not part of this tree: a SOAP peer on this machine answers the
 * client's call the way that service would.
 */
public class WFRAdminWebServiceClientTest {

	@Test
	public void callsTheServiceOverSoapAndReadsItsAnswer() throws Exception {
		StringBuilder received = new StringBuilder();
		// Port 0 takes any free port, which is read back below; received is filled on the server's
		// thread before the response is sent.
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext("/", exchange -> {
			received.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
					+ "<soapenv:Body><ns1:getVersionResponse xmlns:ns1=\"http://web.wfr\">"
					+ "<getVersionReturn xsi:type=\"xsd:string\">3.1</getVersionReturn>"
					+ "</ns1:getVersionResponse></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The answer is sent with its exact length, so the client can read the whole envelope.
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		peer.start();
		try {
			URL address = new URL("http://127.0.0.1:" + peer.getAddress().getPort() + "/admin");
			WFRAdminWebService service = new WFRAdminWebServiceServiceLocator().getWFRAdminWebService(address);
			// 3.1 is the text of getVersionReturn in the envelope above.
			assertEquals("3.1", service.getVersion("manager", "secret"));
			assertTrue(received.toString(), received.toString().contains("getVersion"));
			// The first argument appears as element text in the request.
			assertTrue(received.toString(), received.toString().contains(">manager<"));
		} finally {
			// Stopping with no delay frees the port even when an assertion fails.
			peer.stop(0);
		}
	}
}
