/*
 * Stand-in for the publisher's web service at www.service.example, which can't be had here: a small
 * server on the JDK's com.sun.net.httpserver that does the service's work on the users in
 * stubs/service-data.xml. POST /user_session.xml checks the posted email, password and
 * account/login and answers that user, or an <error>; GET /lessons.xml, /news.xml and
 * /messages.xml?feed_key=KEY answer that user's feed, for a known feed key only.
 * Tests start it in-process; by hand, from the project's root: java stubs/ServiceStandIn.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceStandIn {

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
	}

	/** Serves on 127.0.0.1:port (0 picks a free port: see getAddress()). */
	public static HttpServer start(int port) throws Exception {
		NodeList users = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse("stubs/service-data.xml").getElementsByTagName("user");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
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
		return server;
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
