/*
 * Drives XmlFile the way a program's I/O statements would, through a small VelteraCall whose call
 * method reads text steps and records the file status after each I/O step. FREC nests list, item
 * and name elements over one 8-byte area, so a read at any level shows up in NAME. The tests write
 * records and read them back, position with START on the item element, carry the schema location
 * through DOC-TYPE, and reopen files.
 */
package com.veltera.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.rts.VelteraCall;
import com.veltera.types.CobolVar;
import com.veltera.types.PicX;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OPEN, WRITE, READ, START and CLOSE of XML files (XmlFile). */
class XmlFileJobTest {
	@TempDir
	Path dir;

	/**
	 * FD XF. 01 FREC. 05 IDENTIFIED BY "list". 10 ITEM IDENTIFIED BY "item".
	 * 15 IDENTIFIED BY "name". 20 NAME PIC X(8).
	 * call(steps...) runs the steps and returns the status each I/O step left (after a READ,
	 * with the name read).
	 */
	static class Program implements VelteraCall {
		final byte[] area = new byte[8];
		final PicX frec = new PicX(area, 0, 8, null, null, "FREC", false, false);
		final PicX list = element(frec, "list");
		final PicX item = element(list, "item");
		final PicX name = new PicX(element(item, "name"), 0, 8, null, null, "NAME", false, false);
		/**
		 * DOC-TYPE carries the schema location both ways: on input it is filled from the document,
		 * and on output it becomes the schemaLocation attribute.
		 */
		final PicX docType = new PicX(new byte[20], 0, 20, null, null, "DOC-TYPE", false, false);
		final PicX target = new PicX(new byte[120], 0, 120, null, null, "TARGET", false, false);
		final XmlFile file;

		Program(boolean toVariable) {
			docType.setSpace();
			target.setSpace();
			// With toVariable the written XML lands in TARGET rather than in a disk file, as the
			// third test checks.
			file = new XmlFile("XF", frec, toVariable ? target : null, true, docType);
		}

		static PicX element(CobolVar parent, String xmlName) {
			// Every element is an 8-byte PicX at offset 0 of its parent, so all levels overlay the
			// same bytes.
			PicX g = new PicX(parent, 0, 8, null, null, "FILLER", false, false);
			g.setIdentifier(new PicX(xmlName), false);
			return g;
		}

		public Object call(Object[] steps) {
			List<String> seen = new ArrayList<>();
			for (Object s : steps) {
				// Splitting at the first space only keeps an argument that has spaces whole, such
				// as the DOC-TYPE value "urn:x list.xsd".
				String[] st = ((String) s).split(" ", 2);
				switch (st[0]) {
				// MOVE and DOC-TYPE only set data and continue past the status line, so they add
				// no entry to the result.
				case "MOVE": name.set(st[1]); continue;
				case "DOC-TYPE": docType.set(st[1]); continue;
				case "OPEN-OUTPUT": file.open(new PicX(st[1]), 2, 0); break;
				case "OPEN-INPUT": file.open(new PicX(st[1]), 1, 0); break;
				case "WRITE": file.writeXml(list, null, 0); break;
				case "WRITE-PI": file.writeXml(list, new PicX(st[1]), XmlFile.WRITE_PROCESSING_INSTRUCTION); break;
				// Clearing FREC first makes a READ at end show an empty name, as in "-7:", while
				// READ-ITEM keeps the last name, as in "-7:C".
				case "READ": frec.setSpace(); file.readXml(null); break;
				case "READ-ITEM": file.readXml(item); break;
				case "START-ITEM": file.startXml(new PicX("item"), Integer.parseInt(st[1])); break;
				case "CLOSE": file.close(); break;
				}
				seen.add(file.getFileStatus() + (st[0].startsWith("READ") ? ":" + name.toString().trim() : ""));
			}
			return seen;
		}
	}

	@Test
	void writeRecordsThenReadThemBackOneByOne() throws Exception {
		String path = dir.resolve("names.xml").toString();
		// MOVE steps add no entry, so seven steps give five statuses: the processing-instruction
		// write gives 22 and each record write gives 68.
		assertEquals(List.of("0", "22", "68", "68", "00"), new Program(false).call(new Object[] {
				"OPEN-OUTPUT " + path, "WRITE-PI xml version=\"1.0\"", "MOVE ANN", "WRITE", "MOVE BOB", "WRITE", "CLOSE"}));
		String text = Files.readString(dir.resolve("names.xml")).replace("\r", "");
		assertTrue(text.startsWith("<?xml version=\"1.0\"?>\n<list>\n    <item>\n        <name>ANN     </name>\n"), text);
		// the first READ stops at the second record, which stays for the next READ
		assertEquals(List.of("0", "00:ANN", "0:BOB", "-7:", "00"),
				new Program(false).call(new Object[] {"OPEN-INPUT " + path, "READ", "READ", "READ", "CLOSE"}));
	}

	@Test
	void startAndReadByKeyAndTheSchemaLocation() throws Exception {
		Path path = dir.resolve("list.xml");
		Files.writeString(path, "<list xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"list.xsd\">"
				+ "<item><name>A</name></item><item><name>B</name></item><item><name>C</name></item></list>");
		Program prog = new Program(false);
		// The READ of the whole record shows C, the last of the three names. START-ITEM 2 puts the
		// next READ-ITEM at B, the one after that reads C, the third is at end, and START-ITEM 4
		// fails with -6 because there are only three items.
		assertEquals(List.of("0", "0:C", "0", "0:B", "0:C", "-7:C", "-6", "00"), prog.call(new Object[] {
				"OPEN-INPUT " + path, "READ", "START-ITEM 2", "READ-ITEM", "READ-ITEM", "READ-ITEM", "START-ITEM 4", "CLOSE"}));
		assertEquals("list.xsd", prog.docType.toString().trim());

		String out = dir.resolve("out.xml").toString();
		new Program(false).call(new Object[] {"DOC-TYPE urn:x list.xsd", "OPEN-OUTPUT " + out, "MOVE Z", "WRITE", "CLOSE"});
		assertTrue(Files.readString(Path.of(out)).startsWith("<list xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:schemaLocation=\"urn:x list.xsd\">"));
	}

	@Test
	void aFileOpenedAgainKeepsItsTargetAndIsReadAgain() throws Exception {
		Program prog = new Program(true);
		prog.call(new Object[] {"OPEN-OUTPUT unused", "MOVE ONE", "WRITE", "CLOSE"});
		assertTrue(prog.target.toString().startsWith("<list>"), prog.target.toString());
		prog.target.setSpace();
		// This Program still holds ONE in NAME, so a WRITE with no MOVE before it writes ONE again
		// into the cleared TARGET.
		assertEquals(List.of("0", "68", "00"), prog.call(new Object[] {"OPEN-OUTPUT unused", "WRITE", "CLOSE"}));
		assertTrue(prog.target.toString().contains("<name>ONE     </name>"), prog.target.toString());

		Path path = dir.resolve("one.xml");
		Files.writeString(path, "<list><item><name>R</name></item></list>");
		Program reader = new Program(false);
		assertEquals(List.of("0", "0:R", "00", "0", "0:R", "00"), reader.call(new Object[] {
				"OPEN-INPUT " + path, "READ", "CLOSE", "OPEN-INPUT " + path, "READ", "CLOSE"}));
		// Opening a file that does not exist gives status -4.
		assertEquals(List.of("-4"), reader.call(new Object[] {"OPEN-INPUT " + dir.resolve("none.xml")}));
	}
}
