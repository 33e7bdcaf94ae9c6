/*
 * Runs one embedded Jetty per test class on a loopback port and gives the tests helpers that talk
 * to it. send writes a raw HTTP/1.0 request over a socket and parses the response body with
 * JsonCommandUtil.readResult. command and upload build that request from JSON written with ' for
 * ", listRow reads list-applications, and assertError matches message prefixes. The helpers use
 * the static server, so they rely on startServer having run first.
 */
package jeus.tool.jsoncommand.servlet;

import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Base64;
import java.util.LinkedList;

import jeus.tool.jsoncommand.servlet.JsonCommandUtil.JeusAdminResult;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Serves src/main/webapp through its web.xml in an embedded Jetty, with the user list of
 * stubs/, and reads each answer back with JsonCommandUtil.readResult.
 */
public abstract class WebAppTestSupport {
	/**
	 * Written as name:password; send Base64-encodes it whole into a Basic Authorization header.
	 */
	static final String USER = "admin:secret";

	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; send asks the connector for the port actually
		// bound.
		server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		server.addBean(new HashLoginService("jsoncommand", "stubs/realm.properties"));
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// These configurations read WEB-INF, web.xml and annotations, so servlets declared either
		// way are registered.
		context.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(), new AnnotationConfiguration() });
		// Classes load from the test classpath first, so the webapp sees the stubs and the
		// compiled servlets.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Sends the command, written with ' for ", to /command; user is "name:password", or null for
	 * an anonymous request.
	 */
	static JeusAdminResult command(String method, String user, String command) throws IOException {
		return send(method, "/command", user, "application/json", command.replace('\'', '"'));
	}

	static JeusAdminResult upload(String user, String command, String content) throws IOException {
		// The delimiter line is "--" plus the boundary parameter "part"; the closing delimiter
		// adds a trailing "--".
		String boundary = "--part";
		String body = boundary + "\r\nContent-Disposition: form-data; name=\"command\"\r\n\r\n" + command.replace('\'', '"')
				+ "\r\n" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload\"\r\n\r\n" + content
				+ "\r\n" + boundary + "--\r\n";
		return send("POST", "/install", user, "multipart/form-data; boundary=part", body);
	}

	/**
	 * The row of list-applications for id: id, path, size, state, user.
	 */
	static LinkedList listRow(String id) throws IOException {
		// The rows of the first table are keyed by id, so an unknown id gives null.
		return command("POST", null, "{'jeusadmin':{'command':'list-applications'}}").getData().get(0).getRows().get(id);
	}

	static void assertError(String message, JeusAdminResult result) {
		// Only a prefix is compared, since reported messages can have text appended after them.
		assertTrue(result.toString(), result.isError() && result.getMessage().startsWith(message));
	}

	private static JeusAdminResult send(String method, String path, String user, String contentType, String body) throws IOException {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), ((ServerConnector) server.getConnectors()[0]).getLocalPort());
		try {
			byte[] bytes = body.getBytes("UTF-8");
			// HTTP/1.0 makes the server close the connection after answering, which lets toString
			// read to end of stream. Content-Length counts the UTF-8 bytes, not characters.
			String head = method + " " + path + " HTTP/1.0\r\nContent-Type: " + contentType + "\r\nContent-Length: " + bytes.length + "\r\n";
			if (user != null) {
				head += "Authorization: Basic " + Base64.getEncoder().encodeToString(user.getBytes("UTF-8")) + "\r\n";
			}
			OutputStream out = socket.getOutputStream();
			out.write((head + "\r\n").getBytes("UTF-8"));
			out.write(bytes);
			out.flush();
			String response = IOUtils.toString(socket.getInputStream(), "UTF-8");
			// Error results still arrive with status 200 inside the JSON. (?s) lets the pattern
			// span the whole multi-line response.
			assertTrue(response, response.matches("(?s)HTTP/1\\.. 200 .*"));
			// The body starts after the first blank line; the +4 skips the "\r\n\r\n" itself.
			return JsonCommandUtil.readResult(new JsonFactory().createParser(response.substring(response.indexOf("\r\n\r\n") + 4)));
		} finally {
			socket.close();
		}
	}
}
