package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.types.PicX;

import org.junit.jupiter.api.Test;

/** JSON GENERATE and JSON PARSE of a group through JSONStream and SAJParser. */
class JsonStreamJobTest {
	static final String CUSTOMER_JSON =
			"{\"customer\":{\"name\":\"ANN       \",\"amount\":12.50,\"tag\":[\"a    \",\"b    \",\"     \"]}}";

	@Test
	void generateAndParseTheGroup() {
		XmlCustomerProgram prog = new XmlCustomerProgram();
		prog.call(new Object[] {"FILL"});
		// the attribute is no JSON member: it is left out, with its comma
		assertEquals(CUSTOMER_JSON, prog.generate("GENERATE-JSON"));
		StringBuffer sb = new StringBuffer();
		new JSONStream(prog.customer, new PicX("true")).writeToStringBuffer(sb);
		assertEquals(CUSTOMER_JSON.substring(12, CUSTOMER_JSON.length() - 1), sb.toString());

		XmlCustomerProgram back = new XmlCustomerProgram();
		back.run("PARSE-JSON", "{\"customer\": {\"name\": \"JO\", \"amount\": 7.5, \"tag\": [\"x\", \"y\"]}}");
		assertEquals("    JO        00750x    y         ", back.record());
	}

	/** 01 ARR IDENTIFIED BY "". 05 IDENTIFIED BY "" OCCURS 3. 10 EL PIC X(2). */
	@Test
	void aRecordOfOneUnnamedTableIsABareArray() {
		byte[] ws = new byte[6];
		PicX arr = new PicX(ws, 0, 6, null, null, "ARR", false, false);
		arr.setIdentifier(new PicX(" "), false);
		int[] size = {2}, occurs = {3};
		PicX el = new PicX(XmlCustomerProgram.element(arr, 0, 2, size, occurs, " "), 0, 2, size, occurs, "EL", false, false);
		arr.set("a b c ");
		StringBuffer sb = new StringBuffer();
		new JSONStream(arr).writeToStringBuffer(sb);
		assertEquals("[\"a \",\"b \",\"c \"]", sb.toString());
		new JSONStream(arr).readFromString("[\"p\",\"q\",\"r\"]");
		assertEquals("p q r ", new String(ws));
		assertEquals("q ", el.intIAt(2).toString());
	}

	@Test
	void stringsKeepTheirCharactersAndIndentComesFromTheSettings() {
		XmlCustomerProgram prog = new XmlCustomerProgram();
		prog.run("PARSE-JSON", "{\"customer\":{\"name\":\"x\ny\\\"\\u0041\"}}");
		assertEquals("x\ny\"A     ", prog.custName.toString());
		assertTrue(prog.generate("GENERATE-JSON").startsWith("{\"customer\":{\"name\":\"x\\ny\\\"A     \","));

		Config.setProperty("veltera.jsonstream.indent_number", "2");
		try {
			assertTrue(prog.generate("GENERATE-JSON").startsWith("{\n  \"customer\":{\n    \"name\":"));
		} finally {
			Config.unsetProperty("veltera.jsonstream.indent_number");
		}
	}

	@Test
	void controlCharactersAreWrittenAsUnicodeEscapesAndReadBack() {
		XmlCustomerProgram prog = new XmlCustomerProgram();
		prog.call(new Object[] {"FILL"});
		prog.custName.set("a\0b\u0001");
		String json = prog.generate("GENERATE-JSON");
		assertTrue(json.startsWith("{\"customer\":{\"name\":\"a\\u0000b\\u0001      \","), json);
		XmlCustomerProgram back = new XmlCustomerProgram();
		back.run("PARSE-JSON", json);
		assertEquals("a\0b\u0001      ", back.custName.toString());
	}

	@Test
	void malformedTextIsAnInternalError() {
		XmlCustomerProgram prog = new XmlCustomerProgram();
		VelteraRuntimeException ex = assertThrows(VelteraRuntimeException.class,
				() -> prog.run("PARSE-JSON", "{\"customer\":{\"name\" 1}}"));
		assertEquals(3, ex.getErrNum());
	}

	@Test
	void textCutOffBeforeItsEndIsAnInternalError() {
		XmlCustomerProgram prog = new XmlCustomerProgram();
		VelteraRuntimeException ex = assertThrows(VelteraRuntimeException.class,
				() -> prog.run("PARSE-JSON", "{\"customer\":{\"name\":\"JO\""));
		assertEquals(3, ex.getErrNum());
	}
}
