/*
 * Checks WebrunSocket's reads against a loopback server: two lines and two characters sent in one
 * write are read back in order, so a line read takes nothing past its newline.
 */
package wfr.com;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The TCP/IP connection that rules open, write to and read from. */
public class WebrunSocketTest {

	@Test
	public void linesAndCharactersSentTogetherAreReadOneAfterAnother() throws Exception {
		// Port 0 lets the system pick a free port.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			WebrunSocket socket = new WebrunSocket(server.getInetAddress().getHostAddress(), server.getLocalPort());
			// A read timeout makes the test fail rather than hang if a read waits for more than
			// was sent.
			socket.getSocket().setSoTimeout(5000);
			try (Socket peer = server.accept()) {
				OutputStream out = peer.getOutputStream();
				// No newline after xy, so those two can only come back as characters.
				out.write("first\nsecond\nxy".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				assertEquals("first", socket.readLine());
				assertEquals("second", socket.readLine());
				assertEquals(Character.valueOf('x'), socket.readChar());
				assertEquals(Character.valueOf('y'), socket.readChar());
			} finally {
				socket.close();
			}
		}
	}
}
