/*
 * Writes, reads, starts, deletes and rewrites records of a relative file through FilesProgram. The
 * RELATIVE KEY item picks the slot for each keyed statement and receives the slot number on
 * sequential reads. The single test runs an OUTPUT, an I-O and an INPUT open in turn over the same
 * file and compares every noted status and record.
 */
package com.veltera.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veltera.types.PicDisplay;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A relative file (RelativeDFile over DynamicRelative) with a RELATIVE KEY, dynamic access.
 */
class FilesRelativeJobTest {
	@TempDir
	Path dir;

	@Test
	void relativeFile() {
		String path = dir.resolve("r1.dat").toString();
		FilesProgram p = new FilesProgram(8) {
			final PicDisplay relKey = new PicDisplay(new byte[4], 0, 4, 0, false, null, null,
					"REL-KEY", 0, false, false, false);

			void run() {
				RelativeDFile f = new RelativeDFile("R1", 8, rec, 0, false, 3);
				// Binds the key item to the file; the key=5 entries show that READ NEXT writes the
				// number of the record read back into it.
				f.relativeKey(relKey);
				io(f, () -> f.open(name(path), 2, 0));
				for (int k : new int[] {5, 1, 2}) {
					relKey.set(k);
					rec.set("REC-" + k);
					io(f, () -> f.write(false, 8));
				}
				// Slot 2 is already taken, so this WRITE notes 22.
				relKey.set(2);
				io(f, () -> f.write(false, 8));
				io(f, () -> f.close());

				io(f, () -> f.open(name(path), 3, 0));
				// Slot 3 was never written, so the read notes 23.
				relKey.set(3);
				read(f, () -> f.readKey(null, false, null));
				relKey.set(2);
				read(f, () -> f.readKey(null, false, null));
				// Slots 3 and 4 are empty, so the next record after slot 2 is slot 5, and the key
				// item now holds 5.
				read(f, () -> f.readNext(false, null));
				seen.add("key=" + relKey.tolong());
				relKey.set(3);
				// With the key at 3, mode 7 positions the file so the next READ NEXT returns slot
				// 5, the first existing record from 3 up.
				io(f, () -> f.start(null, 7, 0));
				read(f, () -> f.readNext(false, null));
				seen.add("key=" + relKey.tolong());
				relKey.set(2);
				io(f, () -> f.delete());
				rec.set("NEW-5");
				relKey.set(5);
				io(f, () -> f.rewrite(false, 8));
				// Slot 9 holds no record, so this REWRITE notes 23.
				relKey.set(9);
				io(f, () -> f.rewrite(false, 8));
				relKey.set(5);
				// Mode 8 from key 5: READ PREVIOUS gives slot 1, because slot 2 was deleted, then
				// 10.
				io(f, () -> f.start(null, 8, 0));
				read(f, () -> f.readPrev(false, null));
				read(f, () -> f.readPrev(false, null));
				io(f, () -> f.close());

				io(f, () -> f.open(name(path), 1, 0));
				for (int i = 0; i < 3; i++) {
					read(f, () -> f.readNext(false, null));
				}
				io(f, () -> f.close());
			}
		};
		assertEquals(List.of("00", "00", "00", "00", "22", "00",
				"00", "23", "00:REC-2", "00:REC-5", "key=5", "00", "00:REC-5", "key=5",
				"00", "00", "23", "00", "00:REC-1", "10", "00",
				"00", "00:REC-1", "00:NEW-5", "10", "00"), p.runProgram());
	}
}
