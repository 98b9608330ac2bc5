/*
 * Runs HTTPClient against an in-process JDK HttpServer that records every request into seen and
 * answers by path: a JSON customer with X-Reply by default, 404 for /missing, XML for /xml, and
 * JSON without Content-Type for /bare. Requests run in sequence, so the order of calls decides the
 * index at which each record lands.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.veltera.types.PicX;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HTTPClient as a program calls it, against a JDK HttpServer on 127.0.0.1. */
class HttpClientJobTest {
	@TempDir
	Path dir;
	HttpServer server;
	String base;
	/** what arrived: method, URI, Authorization, X-A, Content-Type, body */
	final List<String> seen = new ArrayList<>();

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base; a backlog of 0
		// takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", ex -> {
			var h = ex.getRequestHeaders();
			// A missing header comes back from getFirst as null and shows as the word null, and an
			// empty body leaves a trailing space, as in the first GET's record.
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + h.getFirst("Authorization") + " "
					+ h.getFirst("X-A") + " " + h.getFirst("Content-Type") + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String path = ex.getRequestURI().getPath();
			byte[] out = "{\"customer\":{\"name\":\"REPLY\",\"amount\":1.5}}".getBytes(StandardCharsets.UTF_8);
			int code = 200;
			if (path.equals("/missing")) {
				code = 404;
				out = "nope".getBytes();
			} else if (path.equals("/xml")) {
				ex.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
				out = "<customer><name>XREPLY</name></customer>".getBytes();
			} else if (!path.equals("/bare")) {
				ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
				ex.getResponseHeaders().add("X-Reply", "r1");
			}
			ex.sendResponseHeaders(code, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	/** a PIC X(n) item holding the value, space padded */
	static PicX x(int n, String value) {
		PicX p = new PicX(new byte[n], 0, n, null, null, "X", false, false);
		p.setSpace();
		p.set(value);
		return p;
	}

	@Test
	void requestsGoOutAndResponsesComeBackAsAProgramCallsThem() throws Exception {
		XmlCustomerProgram prog = new XmlCustomerProgram();
		PicX rc = x(3, ""), body = x(60, ""), header = x(10, ""), msg = x(10, "");
		HTTPClient c = new HTTPClient();
		c.setHeaderProperty(x(5, "X-A"), x(5, "1"));
		// Parameters on a GET go into the query string with form encoding, so a b becomes q=a+b.
		c.setParameter(x(4, "q"), x(6, "a b"));
		c.doGet(base + "/echo");
		c.getResponseCode(rc);
		c.getResponseMessage(msg);
		c.getHeaderProperty(x(10, "X-Reply"), header);
		c.getResponsePlain(body);
		assertEquals("200 OK r1", rc + " " + msg.toString().trim() + " " + header.toString().trim());
		assertEquals("{\"customer\":{\"name\":\"REPLY\",\"amount\":1.5}}", body.toString().trim());
		c.getResponseJSON(prog.customer);
		// The JSON reply fills the group: id stays four spaces, name REPLY is padded to ten, and
		// amount 1.5 in PIC 9(3)V99 is stored as 00150.
		assertEquals("    REPLY     00150", prog.record().substring(0, 19));
		c.saveResponseRaw(x(80, dir.resolve("raw.json").toString()));
		assertEquals(body.toString().trim(), Files.readString(dir.resolve("raw.json")));

		c = new HTTPClient();
		c.setAuth(x(8, "bob"), x(8, "secret"));
		c.setParameter(x(4, "k"), x(6, "v&1"));
		// With no Params argument, the parameters set earlier form the urlencoded body (v&1
		// becomes v%261), and setAuth with a name and a password sends Basic credentials.
		c.doPost(x(60, base + "/form"));

		Files.writeString(dir.resolve("up.txt"), "FILEDATA");
		c = new HTTPClient();
		c.doPostMultipart(x(60, base + "/mp"), new HTTPData.Params().add(x(4, "f1"), x(4, "v1"))
				.addFile(x(4, "up"), x(80, dir.resolve("up.txt").toString())));

		prog.call(new Object[] {"FILL"});
		c = new HTTPClient();
		// setAuth with one argument sends a Bearer token, and the token stays in force for both
		// POSTs made with this client.
		c.setAuth(x(8, "tok"));
		// doPostEx serialises the group as the content type says, so the same data goes out once
		// as JSON and once as XML, matching the texts the stream tests expect.
		c.doPostEx(x(60, base + "/json"), x(20, "application/json"), prog.customer);
		c.doPostEx(x(60, base + "/xml"), x(20, "application/xml"), prog.customer);
		// The last reply, the one from /xml, is parsed as XML because of its text/xml
		// Content-Type.
		c.getResponseEx(prog.customer);
		assertEquals("XREPLY", prog.custName.toString().trim());

		assertEquals("GET /echo?q=a+b null 1 null ", seen.get(0));
		String basic = Base64.getEncoder().encodeToString("bob:secret".getBytes());
		assertEquals("POST /form Basic " + basic + " null application/x-www-form-urlencoded k=v%261", seen.get(1));
		String mp = seen.get(2);
		// The boundary runs from boundary= in the recorded Content-Type up to the space that the
		// recorder puts before the body.
		String boundary = mp.substring(mp.indexOf("boundary=") + 9, mp.indexOf(' ', mp.indexOf("boundary=")));
		assertTrue(boundary.startsWith("--------velteRa-FormBoundary-") && mp.endsWith("\r\n\r\nFILEDATA\r\n--" + boundary + "--\r\n")
				&& mp.contains("name=\"f1\"\r\n\r\nv1\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"up\"; filename="), mp);
		assertEquals("POST /json Bearer tok null application/json " + JsonStreamJobTest.CUSTOMER_JSON, seen.get(3));
		assertEquals("POST /xml Bearer tok null application/xml " + XmlStreamJobTest.CUSTOMER_XML, seen.get(4));
	}

	@Test
	void errorsAndAResponseWithoutContentType() {
		PicX rc = x(3, ""), body = x(10, "");
		HTTPClient c = new HTTPClient();
		c.doGet(base + "/missing");
		c.getResponseCode(rc);
		c.getResponsePlain(body);
		assertEquals("404 nope", rc + " " + body.toString().trim());

		XmlCustomerProgram prog = new XmlCustomerProgram();
		c.doGet(base + "/bare");
		// /bare sends JSON with no Content-Type, and getResponseEx still fills the group from it.
		c.getResponseEx(prog.customer);
		assertEquals("REPLY", prog.custName.toString().trim());

		VelteraRuntimeException ex = assertThrows(VelteraRuntimeException.class,
				() -> new HTTPClient().doGet("http://127.0.0.1:1/none"));
		assertEquals(3, ex.getErrNum());
	}

	@Test
	void aMultipartPostLeavesNoContentTypeForTheNextRequest() {
		HTTPClient c = new HTTPClient();
		c.doPostMultipart(x(60, base + "/mp"), new HTTPData.Params().add(x(4, "f1"), x(4, "v1")));
		c.doPost(x(60, base + "/form"), new HTTPData.Params().add(x(4, "k"), x(4, "v")));
		// Index 1 is the form POST: it carries the form content type, not the multipart one from
		// the earlier request on the same client.
		assertEquals("POST /form null null application/x-www-form-urlencoded k=v", seen.get(1));
	}

	@Test
	void theRootPartOfAMultipartResponseIsRead() {
		// The JDK server picks the longest matching context path, so a request to /mtom comes here
		// rather than to /.
		server.createContext("/mtom", ex -> {
			byte[] out = ("--B\r\nContent-Type: application/xop+xml; type=\"text/xml\"\r\nContent-ID: <root>\r\n\r\n"
					+ "<customer>\r\n<name>MTOM</name>\r\n</customer>\r\n--B\r\nContent-Type: application/octet-stream\r\n"
					+ "Content-ID: <att1>\r\n\r\nBIN\r\n--B--\r\n").getBytes(StandardCharsets.UTF_8);
			// start names the root part, and getResponseEx must read the XML from the part with
			// Content-ID <root> and skip the binary attachment.
			ex.getResponseHeaders().add("Content-Type", "multipart/related; type=\"application/xop+xml\"; start=\"<root>\"; boundary=B");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		XmlCustomerProgram prog = new XmlCustomerProgram();
		HTTPClient c = new HTTPClient();
		c.doGet(base + "/mtom");
		c.getResponseEx(prog.customer);
		assertEquals("MTOM", prog.custName.toString().trim());
	}
}
