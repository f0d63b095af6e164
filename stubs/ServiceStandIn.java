/*
 * Stand-in for the publisher's web service at https://www.service.example, which can't be had here:
 * a small https server on the JDK's com.sun.net.httpserver that does the service's work on the users
 * in stubs/service-data.xml. POST /user_session.xml checks the posted email, password and
 * account/login and answers that user, or an <error>; GET /lessons.xml, /news.xml and
 * /messages.xml?feed_key=KEY answer that user's feed, for a known feed key only. Clients reach it
 * through a proxy at PORT that tunnels their CONNECT requests to it; its key, for
 * www.service.example, is made by keytool in target/stand-in.p12 on first use.
 * Tests start it in-process; by hand, from the project's root: java stubs/ServiceStandIn.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceStandIn {

	private static final String KEY_STORE = "target/stand-in.p12";
	private static final String KEY_STORE_PASSWORD = "stand-in";

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
	}

	/** Serves through a proxy on 127.0.0.1:port (0 picks a free port: see getLocalPort()). */
	public static ServerSocket start(int port) throws Exception {
		NodeList users = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse("stubs/service-data.xml").getElementsByTagName("user");
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore(), KEY_STORE_PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/user_session.xml", exchange -> {
			try {
				Element session = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(exchange.getRequestBody()).getDocumentElement();
				Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element user = find(users, "account", text(session, "login"));
				if (user != null && user.getAttribute("email").equals(text(session, "email"))
						&& user.getAttribute("password").equals(text(session, "password"))) {
					Element root = add(answer, answer, "user", null);
					for (String field : new String[] {"email", "feed-key", "first-name", "last-name"}) {
						add(answer, root, field, user.getAttribute(field));
					}
					add(answer, add(answer, root, "account", null), "name", user.getAttribute("account"));
				} else {
					add(answer, add(answer, answer, "errors", null), "error", "The user id, email or password is not valid.");
				}
				send(exchange, 200, answer);
			} catch (Exception ex) {
				exchange.sendResponseHeaders(400, -1);
			}
		});
		for (String feed : new String[] {"lessons", "news", "messages"}) {
			server.createContext("/" + feed + ".xml", exchange -> {
				String query = exchange.getRequestURI().getRawQuery();
				String key = query != null && query.startsWith("feed_key=")
						? URLDecoder.decode(query.substring(9), StandardCharsets.UTF_8) : null;
				Element user = find(users, "feed-key", key);
				if (user == null) {
					exchange.sendResponseHeaders(403, -1);
				} else {
					send(exchange, 200, user.getElementsByTagName(feed).item(0));
				}
			});
		}
		server.start();
		ServerSocket proxy = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
				}
			} catch (IOException ex) {
				server.stop(0);
			}
		}).start();
		return proxy;
	}

	/** The stand-in's key and certificate for www.service.example, made by keytool when missing. */
	public static KeyStore keyStore() throws Exception {
		File file = new File(KEY_STORE);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keystore", KEY_STORE, "-storepass", KEY_STORE_PASSWORD, "-alias", "service",
					"-keyalg", "RSA", "-validity", "3650", "-dname", "CN=www.service.example",
					"-ext", "SAN=dns:www.service.example").inheritIO().start().waitFor();
		}
		return KeyStore.getInstance(file, KEY_STORE_PASSWORD.toCharArray());
	}

	/** Answers a CONNECT request, then copies bytes both ways between the client and the server. */
	private static void tunnel(Socket client, int serverPort) {
		try {
			InputStream in = client.getInputStream();
			// the request's header ends with an empty line
			for (int last = 0; last != 0x0d0a0d0a; ) {
				int b = in.read();
				if (b < 0) {
					throw new IOException("no CONNECT request");
				}
				last = last << 8 | b;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Socket server = new Socket("127.0.0.1", serverPort);
			new Thread(() -> copy(in, server, client)).start();
			copy(server.getInputStream(), client, server);
		} catch (IOException ex) {
			close(client);
		}
	}

	private static void copy(InputStream from, Socket to, Socket other) {
		try {
			from.transferTo(to.getOutputStream());
		} catch (IOException ex) {
		} finally {
			close(to);
			close(other);
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException ex) {
		}
	}

	private static Element find(NodeList users, String attribute, String value) {
		for (int i = 0; i < users.getLength(); i++) {
			Element user = (Element) users.item(i);
			if (user.getAttribute(attribute).equals(value)) {
				return user;
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		NodeList found = parent.getElementsByTagName(name);
		return found.getLength() == 0 ? null : found.item(0).getTextContent();
	}

	private static Element add(Document doc, Node parent, String name, String text) {
		Element element = doc.createElement(name);
		element.setTextContent(text);
		parent.appendChild(element);
		return element;
	}

	private static void send(HttpExchange exchange, int status, Node body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(body), new StreamResult(out));
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}
}
