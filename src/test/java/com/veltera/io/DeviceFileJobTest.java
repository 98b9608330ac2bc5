/*
 * Runs a LineSeqFile, through the DeviceProgram harness, against ASSIGN names that point at a
 * shell pipe or a standard stream rather than a disk file. It checks both the statuses the program
 * notes and what reaches the other end. Each test builds an anonymous program whose run() performs
 * the I/O statements in order. runProgram() then returns the noted statuses, with the record added
 * after each successful read. Open mode 1 is input, 2 output and 3 I-O.
 */
package com.veltera.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Device files: ASSIGN to a pipe ("-P command") for output, input and I-O, a command that
 * fails, and the standard streams ("-S IN", "-S OUT", "-S ERR").
 */
class DeviceFileJobTest {
	/**
	 * The platform line separator, or "\n" when the property is missing; standard stream text is
	 * built and compared with it.
	 */
	static final String EOL = System.getProperty("line.separator", "\n");

	/**
	 * JUnit creates a fresh directory for each test and injects it here; the pipe commands write
	 * their files into it.
	 */
	@TempDir
	Path dir;

	/** a program writes three records through "sh -c 'cat > file'" and reads them back from "cat file" */
	@Test
	void pipeOutputAndInput() throws Exception {
		String out = dir.resolve("piped.txt").toString();
		DeviceProgram p = new DeviceProgram(10) {
			void run() {
				LineSeqFile f = new LineSeqFile("PIPE", 10, rec, 0, false);
				// The output path is quoted inside the single-quoted sh -c script, so a temporary
				// path with spaces still reaches cat as one argument.
				io(f, () -> f.open(name("-P sh -c 'cat > \"" + out + "\"'"), 2, 0));
				for (String s : new String[] {"ONE", "TWO", "THREE"}) {
					rec.set(s);
					io(f, () -> f.write(false, 10));
				}
				io(f, () -> f.close());
				io(f, () -> f.open(name("-P cat " + out), 1, 0));
				// Four reads for three records: the fourth reaches end of file and notes 10 with
				// no record.
				for (int i = 0; i < 4; i++) {
					read(f, () -> f.readNext(false, null));
				}
				io(f, () -> f.close());
			}
		};
		// The six leading 00s are the output OPEN, three WRITEs, CLOSE and the input OPEN.
		assertEquals(List.of("00", "00", "00", "00", "00", "00", "00:ONE", "00:TWO", "00:THREE", "10", "00"),
				p.runProgram());
		// Lines are trimmed because each record is written at its full length of 10 and may carry
		// padding.
		assertEquals(List.of("ONE", "TWO", "THREE"),
				Files.readAllLines(dir.resolve("piped.txt")).stream().map(String::trim).toList());
	}

	/** "-S OUT", "-S ERR" and "-S IN"; the wrong direction on a standard stream gives 37 */
	@Test
	void standardStreams() throws Exception {
		// The JVM-wide standard streams are replaced for the run and restored in finally, so a
		// failing statement does not leave later tests writing into these buffers.
		PrintStream oldOut = System.out, oldErr = System.err;
		InputStream oldIn = System.in;
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		List<String> seen;
		try {
			System.setOut(new PrintStream(out, true));
			System.setErr(new PrintStream(err, true));
			// Two input lines for three reads, so the third READ notes 10.
			System.setIn(new ByteArrayInputStream(("IN1" + EOL + "IN2" + EOL).getBytes(StandardCharsets.ISO_8859_1)));
			DeviceProgram p = new DeviceProgram(8) {
				void run() {
					LineSeqFile o = new LineSeqFile("SOUT", 8, rec, 0, false);
					io(o, () -> o.open(name("-S OUT"), 2, 0));
					rec.set("TO-OUT");
					io(o, () -> o.write(false, 8));
					io(o, () -> o.close());
					LineSeqFile e = new LineSeqFile("SERR", 8, rec, 0, false);
					// Mode 6 on the error stream is accepted like an output open and notes 00.
					io(e, () -> e.open(name("-S ERR"), 6, 0));
					rec.set("TO-ERR");
					io(e, () -> e.write(false, 8));
					io(e, () -> e.close());
					LineSeqFile i = new LineSeqFile("SIN", 8, rec, 0, false);
					io(i, () -> i.open(name("-S IN"), 1, 0));
					for (int n = 0; n < 3; n++) {
						read(i, () -> i.readNext(false, null));
					}
					io(i, () -> i.close());
					// Opening the input stream for output, and then the output stream for input,
					// each note 37; these are the last two entries.
					io(i, () -> i.open(name("-S IN"), 2, 0));
					io(o, () -> o.open(name("-S OUT"), 1, 0));
				}
			};
			seen = p.runProgram();
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
			System.setIn(oldIn);
		}
		assertEquals(List.of("00", "00", "00", "00", "00", "00", "00", "00:IN1", "00:IN2", "10", "00",
				"37", "37"), seen);
		// Spaces before each line end are removed first, so the check holds whether or not the
		// 8-byte record is padded on the way out.
		assertEquals("TO-OUT" + EOL, out.toString().replaceAll(" +" + EOL, EOL));
		assertEquals("TO-ERR" + EOL, err.toString().replaceAll(" +" + EOL, EOL));
	}

	/** a command that exits non-zero gives 0D at CLOSE; a pipe opened I-O closes both sides at CLOSE */
	@Test
	void pipeExitStatusAndInputOutput() throws Exception {
		String out = dir.resolve("both.txt").toString();
		DeviceProgram p = new DeviceProgram(10) {
			void run() {
				LineSeqFile f = new LineSeqFile("FAIL", 10, rec, 0, false);
				// The script exits with 3; the OPEN still notes 00, and the non-zero exit only
				// shows at CLOSE as 0D.
				io(f, () -> f.open(name("-P sh -c 'exit 3'"), 2, 0));
				io(f, () -> f.close());
				LineSeqFile c = new LineSeqFile("BOTH", 10, rec, 0, false);
				// Mode 3 opens the command both ways: its echo is read back, and what is written
				// goes to cat's input and on to the file.
				io(c, () -> c.open(name("-P sh -c 'echo HELLO; cat > \"" + out + "\"'"), 3, 0));
				read(c, () -> c.readNext(false, null));
				rec.set("ECHO");
				io(c, () -> c.write(false, 10));
				io(c, () -> c.close());
			}
		};
		// cat ends only when its input is closed, so if CLOSE left the write side open the run
		// could wait forever; the preemptive timeout turns that into a failure after 10 seconds.
		List<String> seen = assertTimeoutPreemptively(Duration.ofSeconds(10), p::runProgram);
		assertEquals(List.of("00", "0D", "00", "00:HELLO", "00", "00"), seen);
		assertEquals("ECHO", Files.readString(dir.resolve("both.txt")).trim());
	}
}
