/*
 * Exercises the Isam file API end to end on real files in a temporary directory. roundTrip builds
 * an indexed file for each index format (rel 1 and 2), writes records, reads by key and by
 * position, rewrites, deletes, reopens for input and erases it, checking results and error numbers
 * along the way. collatingSequence checks that a collating table given at build time is stored
 * with the file and orders the keys.
 */
package IT.gallaza.isam;

import static IT.gallaza.isam.IsamEngineFiles.key;
import static IT.gallaza.isam.IsamEngineFiles.rec;
import static IT.gallaza.isam.IsamEngineFiles.str;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The Isam API as DynamicJIsam calls it: build, write, start, read in every direction, rewrite,
 * delete, close, reopen, erase; in both index formats.
 */
class IsamEngineApiTest {
	static final int INOUT_MANUAL = 2 | 1024, INPUT_AUTO = 0 | 512;
	static final int FIRST = 0, NEXT = 2, PREV = 3, EQUAL = 5, GTEQ = 7;

	@TempDir
	Path dir;

	@ParameterizedTest
	@ValueSource(ints = { 1, 2 })
	void roundTrip(int rel) throws Exception {
		String name = dir.resolve("cust").toString();
		// The start on byName puts "Car" at offset 5, so byName covers the first three letters of
		// the name and primary covers the five-digit id.
		KeyDesc primary = key(0, 0, 5), byName = key(1, 5, 3);
		Isam f = Isam.buildNodeSize(name, 20, primary, INOUT_MANUAL, (short) 0, (short) 0, rel);
		assertEquals(rel, f.getVersion());
		// Records go in out of key order, so reading by primary shows the index sorting them.
		f.write(rec("00001Alice", 20));
		f.write(rec("00003Carol", 20));
		f.write(rec("00002Bob", 20));
		assertEquals(3, f.getRecNum());
		f.addindex(byName);

		byte[] r = new byte[20];
		// "00000" sorts before every id, so the first NEXT returns 00001.
		f.start(primary, 0, rec("00000", 20), GTEQ);
		f.read(r, NEXT);
		assertEquals("00001Alice", str(r));
		f.read(r, NEXT);
		assertEquals("00002Bob", str(r));
		// getRecNum is the current record's number: Bob was the third record written.
		assertEquals(3, f.getRecNum());
		f.read(r, PREV);
		assertEquals("00001Alice", str(r));
		// EQUAL takes the key from r and fills r with the found record.
		r = rec("00003", 20);
		f.read(r, EQUAL);
		assertEquals("00003Carol", str(r));

		f.start(byName, 0, rec("     Car", 20), EQUAL);
		f.read(r, NEXT);
		assertEquals("00003Carol", str(r));
		f.rewrite(rec("00002Bobby", 20), 0);
		f.delete(rec("00001", 20), 0);
		DictInfo info = new DictInfo();
		f.indexInfo(info);
		assertEquals(2, info.di_nkeys);
		assertEquals(2, info.di_nrecords);
		f.close();

		Isam in = Isam.open(name, INPUT_AUTO);
		in.read(r, FIRST);
		assertEquals("00002Bobby", str(r));
		in.read(r, NEXT);
		assertEquals("00003Carol", str(r));
		assertEquals(110, assertThrows(IsamException.class, () -> in.read(new byte[20], NEXT)).getIserrno());
		assertEquals(125, assertThrows(IsamException.class, () -> in.write(rec("00009", 20))).getIserrno());
		// Carol was the second record written, so she comes first once record 1 is gone.
		in.start((KeyDesc) null, 0, r, FIRST); // record number order: record 1 is deleted
		in.read(r, NEXT);
		assertEquals("00003Carol", str(r));
		assertEquals(2, in.getRecNum());
		// Three slots of 21 bytes each (one more than the record length), and the deleted slot
		// still counts.
		assertEquals(3 * 21, in.getDataLength());
		in.close();

		Isam.erase(name);
		assertFalse(new File(name + ".dat").exists() || new File(name + ".idx").exists());
		assertEquals(130, assertThrows(IsamException.class, () -> Isam.open(name, INPUT_AUTO)).getIserrno());
	}

	/** a 64-bit file with a collating sequence orders keys by it (here: reversed) */
	@Test
	void collatingSequence() throws Exception {
		// Byte i sorts as 255 - i, so higher letters come first: CCC, BBB, AAA.
		byte[] reversed = new byte[256];
		for (int i = 0; i < 256; i++)
			reversed[i] = (byte) (255 - i);
		String name = dir.resolve("coll").toString();
		Isam f = Isam.build(name, 10, key(0, 0, 3), INOUT_MANUAL, reversed);
		for (String s : new String[] { "AAA", "CCC", "BBB" })
			f.write(rec(s, 10));
		f.close();
		f = Isam.open(name, INPUT_AUTO);
		assertArrayEquals(reversed, f.getCollatingSequence());
		byte[] r = new byte[10];
		f.read(r, FIRST);
		assertEquals("CCC", str(r));
		f.read(r, NEXT);
		assertEquals("BBB", str(r));
		f.close();
	}
}
