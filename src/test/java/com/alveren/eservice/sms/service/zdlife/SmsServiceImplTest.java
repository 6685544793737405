/*
 * Tests the SmsService bean from applicationContext.xml against a local JDK HTTP server on a free
 * port. setUp starts that server, loads the context and points the ebizProperties bean's
 * eservice.sms.url at the server. Each test installs a reply with answer, and the handler records
 * the request method, URI and body in fields so they can be checked after sendSMS returns.
 */
package com.alveren.eservice.sms.service.zdlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.alveren.eservice.sms.service.SmsService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.w3c.dom.Document;

public class SmsServiceImplTest {

	private ClassPathXmlApplicationContext context;
	private HttpServer server;
	private Properties ebizProperties;
	private String method;
	private String uri;
	private byte[] body;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the OS pick a free port, which is read back through getAddress(); a backlog
		// of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		ebizProperties = context.getBean("ebizProperties", Properties.class);
		// The value is host:port only, and the uri assertion below shows that the path and the
		// credential query are added by the service.
		ebizProperties.setProperty("eservice.sms.url", "127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		context.close();
		server.stop(0);
	}

	/**
	 * The handler is bound to the root context, so a request to any path is captured. The reply
	 * length is sent as the content length, and for an empty reply a length of 0 makes HttpServer
	 * use chunked encoding.
	 */
	private void answer(int status, byte[] reply) {
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			uri = exchange.getRequestURI().toString();
			// The body is kept as raw bytes so the XML parser can apply the encoding that the
			// request itself declares.
			body = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
	}

	/**
	 * Builds the expected query with the same MD5 and lowercase hex steps as DataCoverter, over
	 * UTF-8 bytes, but without calling the code under test.
	 */
	private static String md5Hex(String value) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void sendSMSPostsTheMessageAndPrintsTheAnswer() throws Exception {
		// The reply is GBK-encoded to match its own declaration. The printed assertion expects
		// only the Result element, without the XML prolog.
		answer(200, "<?xml version=\"1.0\" encoding=\"GBK\"?><Result><Code>0</Code><Reason>已发送</Reason></Result>"
				.getBytes(Charset.forName("GBK")));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Stdout is captured as UTF-8 so the Chinese reason compares exactly, and the finally
		// block restores the real stream even if sending throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			context.getBean(SmsService.class).sendSMS("13800000000", "您好，验证码123456");
		} finally {
			System.setOut(out);
		}

		assertEquals("POST", method);
		assertEquals("/sms/interface/SysSendMsg.jsp?userName=" + md5Hex(ebizProperties.getProperty("eservice.sms.username"))
				+ "&password=" + md5Hex(ebizProperties.getProperty("eservice.sms.password")), uri);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
		// getXmlEncoding returns the encoding named in the request's prolog, so this checks that
		// the service declares GB2312.
		assertEquals("GB2312", doc.getXmlEncoding());
		assertEquals("13800000000", doc.getElementsByTagName("MobileNum").item(0).getTextContent());
		assertEquals("您好，验证码123456", doc.getElementsByTagName("SendData").item(0).getTextContent());
		assertEquals("<Result><Code>0</Code><Reason>已发送</Reason></Result>",
				printed.toString("UTF-8").trim());
	}

	@Test
	public void sendSMSThrowsWhenTheCentreFails() {
		answer(500, new byte[0]);
		// A 500 status with an empty body must surface as IOException rather than be treated as a
		// reply.
		assertThrows(IOException.class, () -> context.getBean(SmsService.class).sendSMS("13800000000", "您好"));
	}
}
