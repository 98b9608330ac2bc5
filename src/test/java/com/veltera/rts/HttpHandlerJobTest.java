/*
 * Plays both sides of a request on one thread. serve builds an HTTPHandler from form parameters, a
 * body and headers, runs a program that fetches the handler with HTTPHandler.get, then flattens
 * the response as type, error, MIME type, extra headers and text. The assertions show response
 * type 0 as an ordinary answer, 1 as an error and 2 as a redirect.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.types.PicX;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTTPHandler: the host's part (a request in, the program run on this thread, the response
 * read back) and a program that answers it.
 */
class HttpHandlerJobTest {
	@TempDir
	Path dir;

	/** Answers a request with the customer group of XmlCustomerProgram; argv[0] says how. */
	static class Program extends XmlCustomerProgram {
		public Object call(Object[] argv) {
			// This works only while serve's handler is registered for this thread; otherwise it is
			// error 35.
			HTTPHandler h = HTTPHandler.get();
			switch ((String) argv[0]) {
			case "JSON":
				HTTPHandler.cgiAccept(customer);
				h.displayJSON(customer);
				break;
			// acceptEx reads the request body into the group according to its content type, XML or
			// JSON, and the group is then written back as XML.
			case "BODY":
				h.acceptEx(customer);
				h.displayXML(customer);
				break;
			case "TEXT":
				PicX t = new PicX(new byte[8], 0, 8, null, null, "T", false, false);
				// Fetches the second value of tag, b, into t and returns 1 here, so the text sent
				// is b1.
				int len = HTTPHandler.cgiGet(new PicX("tag"), t, new PicX("2"));
				t.set(t.toString().trim() + len);
				h.displayText(t);
				break;
			case "TEMPLATES":
				HTTPHandler.cgiAccept(customer);
				customer.setIdentifier(new PicX("hello"), false);
				// The identifier names the template: hello is found as hello.html and bye as
				// bye.htm in the folder set by veltera.http.html_template_prefix. The two filled
				// templates are appended into one text/html answer.
				h.processHtmlFile(customer);
				customer.setIdentifier(new PicX("bye"), false);
				h.processHtmlFile(customer);
				break;
			case "ERROR":
				h.displayError(404, new PicX("not here"));
				break;
			case "REDIRECT":
				h.redirect(new PicX("http://host/p"), new HTTPData.Params().add(new PicX("k"), new PicX("v w")));
				break;
			}
			return null;
		}
	}

	/** The host: builds the handler from the request, runs the program, reads the response. */
	static String serve(String how, Map<String, Object> params, String body, String contentType) {
		// The map is case-insensitive, so a header lookup matches whatever case the program uses.
		Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		headers.put("Content-Type", contentType);
		HTTPHandler h = new HTTPHandler(params, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
				headers, StandardCharsets.UTF_8);
		h.setMethod("POST");
		h.setContentType(contentType);
		try {
			new Program().call(new Object[] {how});
			return h.getResponseType() + " " + h.getError() + " " + h.getOutputMimeType() + " " + h.getOutHeader()
					+ " " + h.getOutputMessage();
		} finally {
			// Unregisters the handler even on failure, so later tests on the same thread see no
			// request.
			HTTPHandler.remove();
		}
	}

	static Map<String, Object> form() {
		Map<String, Object> p = new HashMap<>();
		p.put("name", new String[] {"ann"});
		p.put("tag", new String[] {"a", "b"});
		return p;
	}

	@Test
	void theProgramAcceptsTheRequestAndAnswersIt() throws Exception {
		// Form values fill the group: the single name value and two of the three tags, with the
		// third tag left as spaces and the unset amount written as 0.00.
		assertEquals("0 0 application/json null {\"customer\":{\"name\":\"ann       \",\"amount\":0.00,"
				+ "\"tag\":[\"a    \",\"b    \",\"     \"]}}", serve("JSON", form(), "", "application/x-www-form-urlencoded"));
		assertTrue(serve("BODY", new HashMap<>(), "<customer><name>BODY</name><tag>z</tag></customer>", "text/xml")
				.startsWith("0 0 text/xml null <?xml version=\"1.0\" encoding=\"UTF-8\"?><customer id=\"    \"><name>BODY      </name><amount>0.00</amount><tag>z    </tag>"));
		assertTrue(serve("BODY", new HashMap<>(), "{\"customer\":{\"name\":\"JB\",\"amount\":2,\"tag\":[\"j\"]}}", "application/json")
				.contains("<name>JB        </name><amount>2.00</amount><tag>j    </tag>"));
		assertEquals("0 0 text/plain null b1", serve("TEXT", form(), "", "text/plain"));
		assertEquals("1 404 text/plain null not here", serve("ERROR", form(), "", "text/plain"));
		assertEquals("2 0 text/plain null http://host/p?k=v+w", serve("REDIRECT", form(), "", "text/plain"));
	}

	@Test
	void templatesAreFilledFromTheTemplateFolderEveryTime() throws Exception {
		Files.writeString(dir.resolve("hello.html"), "Hi %%NAME%%, %%AMOUNT%%! ");
		Files.writeString(dir.resolve("bye.htm"), "Bye %%name%%.");
		Config.setProperty("veltera.http.html_template_prefix", dir.toString());
		try {
			assertEquals("0 0 text/html {Pragma=no-cache} Hi ann, 0.00! Bye ann.", serve("TEMPLATES", form(), "", "text/plain"));
		} finally {
			Config.unsetProperty("veltera.http.html_template_prefix");
		}
	}

	@Test
	void noRequestOnThisThreadIsError35() {
		VelteraRuntimeException ex = assertThrows(VelteraRuntimeException.class, HTTPHandler::get);
		assertEquals(35, ex.getErrNum());
	}
}
