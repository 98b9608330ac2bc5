/*
 * Checks that XMLStream turns a group item into XML and back, writing to a string, file, stream or
 * standard output, and reading from a string or file. It also covers nested OCCURS tables, CDATA
 * items, runtime error numbers, and the Config settings for indentation, trimming and empty
 * elements. XmlCustomerProgram supplies the customer record: its "FILL" call loads known values,
 * generate runs XML GENERATE and run runs XML PARSE. Other cases build PicX groups directly with
 * XmlCustomerProgram.element. Each Config setting is unset in a finally block so that later cases
 * see the defaults.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.types.PicX;
import com.veltera.types.PicXAnyLength;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XML GENERATE and XML PARSE of a group through XMLStream. */
class XmlStreamJobTest {
	/**
	 * The XML that GENERATE-XML gives for the record "FILL" loads. Fields keep their padding
	 * spaces, and the amount carries its decimal point. Each of the three tag occurrences gets its
	 * own element, including the blank one.
	 */
	static final String CUSTOMER_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<customer id=\"C001\"><name>ANN       </name><amount>12.50</amount>"
			+ "<tag>a    </tag><tag>b    </tag><tag>     </tag></customer>";

	@TempDir
	Path dir;

	@Test
	void generateAndParseTheGroupThroughStringFileAndStream() throws Exception {
		XmlCustomerProgram prog = new XmlCustomerProgram();
		prog.call(new Object[] {"FILL"});
		assertEquals(CUSTOMER_XML, prog.generate("GENERATE-XML"));

		XmlCustomerProgram back = new XmlCustomerProgram();
		// Parsed values shorter than their fields are padded with spaces. "X9" becomes "X9  " and
		// "BOB" becomes "BOB       ". The amount 3.25 lands in the record bytes as the digits
		// 00325, yet reads back through the item as 3.25.
		back.run("PARSE-XML", "<customer id=\"X9\"><name>BOB</name><amount>3.25</amount>"
				+ "<tag>p</tag><tag>q</tag><tag>r</tag></customer>");
		assertEquals("X9  BOB       00325p    q    r    ", back.record());
		assertEquals("3.25", back.amount.toString());

		String file = dir.resolve("cust.xml").toString();
		// A round trip through a file in the temporary directory must give a fresh program the
		// very same record bytes.
		new XMLStream(prog.customer).writeToFile(file);
		XmlCustomerProgram fromFile = new XmlCustomerProgram();
		new XMLStream(fromFile.customer).readFromFile(file);
		assertEquals(prog.record(), fromFile.record());

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Stream output is UTF-8 and matches the string form exactly.
		new XMLStream(prog.customer).writeToStream(os);
		assertEquals(CUSTOMER_XML, os.toString("UTF-8"));
	}

	/**
	 * 01 T IDENTIFIED BY "table". 05 IDENTIFIED BY "row" OCCURS 2.
	 * 10 IDENTIFIED BY "cell" OCCURS 3. 15 V PIC X(2).
	 */
	@Test
	void readingNestedTablesFillsEachCellAndKeepsTheTableSizes() {
		// The record holds 2 rows × 3 cells × 2 bytes = 12 bytes. The size array {6, 2} gives the
		// byte step for a row and for a cell.
		byte[] ws = new byte[12];
		PicX table = new PicX(ws, 0, 12, null, null, "T", false, false);
		table.setIdentifier(new PicX("table"), false);
		PicX row = XmlCustomerProgram.element(table, 0, 6, new int[] {6}, new int[] {2}, "row");
		int[] size = {6, 2}, occurs = {2, 3};
		PicX cell = XmlCustomerProgram.element(row, 0, 2, size, occurs, "cell");
		new PicX(cell, 0, 2, size, occurs, "V", false, false);
		// The table is cleared first, so the third cell of row two, which the XML never fills,
		// reads as spaces.
		table.setSpace();
		new XMLStream(table).readFromString("<table><row><cell>a</cell><cell>b</cell><cell>c</cell></row>"
				+ "<row><cell>d</cell><cell>e</cell></row></table>");
		assertEquals("a b c d e   ", new String(ws));
		// Reading fewer cells than a row holds leaves the table's dimensions at {2, 3}.
		assertArrayEquals(new int[] {2, 3}, cell.getDimensions());
		StringBuffer sb = new StringBuffer();
		new XMLStream(table).writeToStringBuffer(sb);
		// Writing the table back emits all three cells of row two, with the unfilled one as two
		// spaces.
		assertTrue(sb.toString().endsWith("<row><cell>d </cell><cell>e </cell><cell>  </cell></row></table>"), sb.toString());
	}

	@Test
	void indentTrimAndEmptyElementsFollowTheSettings() {
		XmlCustomerProgram prog = new XmlCustomerProgram();
		prog.call(new Object[] {"FILL"});
		// Indent 2 puts each child on its own line, two spaces in. rtrim drops trailing spaces, so
		// "ANN       " is written as "ANN".
		Config.setProperty("veltera.xmlstream.indent_number", "2");
		Config.setProperty("veltera.xmlstream.rtrim", "true");
		try {
			String xml = prog.generate("GENERATE-XML");
			assertTrue(xml.contains(">\n  <name>ANN</name>\n  <amount>12.50</amount>\n  <tag>a</tag>"), xml);
		} finally {
			Config.unsetProperty("veltera.xmlstream.indent_number");
			Config.unsetProperty("veltera.xmlstream.rtrim");
		}
		// 01 NOTE IDENTIFIED BY "note". 05 IDENTIFIED BY "text". 10 TXT PIC X ANY LENGTH.
		// 05 IDENTIFIED BY "more". 10 MORE PIC X ANY LENGTH.
		PicX note = new PicX(new byte[0], 0, 0, null, null, "NOTE", false, false);
		note.setIdentifier(new PicX("note"), false);
		// TXT is never set, so its element has no text. MORE holds "hi".
		new PicXAnyLength(XmlCustomerProgram.element(note, 0, 0, null, null, "text"), 0, 0, null, null, "TXT", false, false);
		new PicXAnyLength(XmlCustomerProgram.element(note, 0, 0, null, null, "more"), 0, 0, null, null, "MORE", false, false).set("hi");
		StringBuffer sb = new StringBuffer();
		new XMLStream(note).writeToStringBuffer(sb);
		// The expected text starts at the closing ">" of the XML declaration. By default the empty
		// text element is left out entirely.
		assertTrue(sb.toString().endsWith("><note><more>hi</more></note>"), sb.toString());
		Config.setProperty("veltera.xmlstream.omit_empty_elements", "false");
		try {
			sb.setLength(0);
			new XMLStream(note).writeToStringBuffer(sb);
			// With omit_empty_elements off, the empty element is written as the self-closing
			// <text/>.
			assertTrue(sb.toString().endsWith("><note><text/><more>hi</more></note>"), sb.toString());
		} finally {
			Config.unsetProperty("veltera.xmlstream.omit_empty_elements");
		}
	}

	@Test
	void errorsCarryTheRuntimeErrorNumbers() {
		XmlCustomerProgram prog = new XmlCustomerProgram();
		VelteraRuntimeException missing = assertThrows(VelteraRuntimeException.class,
				() -> new XMLStream(prog.customer).readFromFile(dir.resolve("none.xml").toString()));
		// A file that does not exist gives runtime error 130.
		assertEquals(130, missing.getErrNum());
		VelteraRuntimeException malformed = assertThrows(VelteraRuntimeException.class,
				() -> prog.run("PARSE-XML", "<customer><name>x</customer>"));
		assertEquals(3, malformed.getErrNum());
		// XMLStream takes the customer group; built on custName instead, it throws.
		assertThrows(IllegalArgumentException.class, () -> new XMLStream(prog.custName));
	}

	@Test
	void writingToStandardOutputLeavesItOpen() {
		XmlCustomerProgram prog = new XmlCustomerProgram();
		prog.call(new Object[] {"FILL"});
		PrintStream stdout = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Standard output is captured here and restored in finally, whatever the outcome.
		System.setOut(new PrintStream(console));
		try {
			new XMLStream(prog.customer).write();
			// The print after write() reaches the same stream, which shows that write() did not
			// close System.out.
			System.out.print("|DISPLAY");
		} finally {
			System.setOut(stdout);
		}
		assertEquals(CUSTOMER_XML + "|DISPLAY", console.toString());
	}

	/** 01 NOTE IDENTIFIED BY "note". 05 IDENTIFIED BY "text". 10 TXT PIC X(6) IS CDATA. */
	@Test
	void aCdataItemTakesTheTextOfItsElement() {
		byte[] ws = new byte[6];
		PicX note = new PicX(ws, 0, 6, null, null, "NOTE", false, false);
		note.setIdentifier(new PicX("note"), false);
		new PicX(XmlCustomerProgram.element(note, 0, 6, null, null, "text"), 0, 6, null, null, "TXT", false, false).setCDATA(true);
		note.setSpace();
		// The CDATA text is taken literally, so "a<b" lands in the 6-byte TXT padded with spaces.
		new XMLStream(note).readFromString("<note><text><![CDATA[a<b]]></text></note>");
		assertEquals("a<b   ", new String(ws));
	}
}
