/*
 * Stand-in for the SMS centre that SmsServiceImpl posts to; not the real service.
 * Run from source with the JDK alone: java stubs/SmsGateway.java PORT USERNAME PASSWORD
 * Listens on 127.0.0.1:PORT, serves /sms/interface/SysSendMsg.jsp, checks userName and password
 * against the MD5 hex of USERNAME and PASSWORD, prints each message it delivers, and answers in GBK.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SmsGateway {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String credentials = "userName=" + md5Hex(args[1]) + "&password=" + md5Hex(args[2]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sms/interface/SysSendMsg.jsp", exchange -> handle(exchange, credentials));
		server.start();
		System.out.println("SMS centre stand-in listening on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange exchange, String credentials) throws IOException {
		String result;
		if (!credentials.equals(exchange.getRequestURI().getRawQuery())) {
			result = "<Code>1</Code><Reason>wrong userName or password</Reason>";
		} else {
			try {
				result = deliver(DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(exchange.getRequestBody()));
			} catch (Exception e) {
				result = "<Code>2</Code><Reason>" + escape(String.valueOf(e.getMessage())) + "</Reason>";
			}
		}
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"GBK\"?><Result>" + result + "</Result>")
				.getBytes(Charset.forName("GBK"));
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=GBK");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(reply);
		}
	}

	private static String deliver(Document doc) {
		StringBuilder ids = new StringBuilder();
		int delivered = 0;
		NodeList messages = doc.getElementsByTagName("Message");
		for (int i = 0; i < messages.getLength(); i++) {
			Element message = (Element) messages.item(i);
			ids.append(ids.length() > 0 ? "," : "").append(text(message, "MessageId"));
			NodeList numbers = message.getElementsByTagName("MobileNum");
			for (int j = 0; j < numbers.getLength(); j++, delivered++) {
				System.out.println("SMS to " + numbers.item(j).getTextContent() + " [" + text(message, "MessTopic")
						+ "] " + text(message, "SendData"));
			}
		}
		return "<Code>0</Code><MessageId>" + escape(ids.toString()) + "</MessageId><Delivered>" + delivered
				+ "</Delivered>";
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;");
	}

	private static String md5Hex(String value) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
	}
}
