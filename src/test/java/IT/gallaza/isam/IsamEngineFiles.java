package IT.gallaza.isam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Small helpers of the ISAM engine tests: keys, records, tool runs.
 */
final class IsamEngineFiles {
	private IsamEngineFiles() {
	}

	/** a key of flags (1 = duplicates) over parts given as start, length pairs */
	static KeyDesc key(int flags, int... parts) {
		KeyDesc k = new KeyDesc64();
		k.k_flags = (short) flags;
		// Parts come as start, length pairs; an odd trailing value is ignored.
		k.k_nparts = (short) (parts.length / 2);
		for (int i = 0; i < k.k_nparts; i++)
			k.k_part[i] = new KeyPart((short) parts[2 * i], (short) parts[2 * i + 1], (short) 0);
		return k;
	}

	/** text padded with zeros to len bytes */
	static byte[] rec(String text, int len) {
		// Longer text is cut to len bytes; shorter text is padded with zero bytes.
		return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), len);
	}

	/** record text without its zero padding */
	static String str(byte[] rec) {
		// Every zero byte is removed, including any inside the text.
		return new String(rec, StandardCharsets.US_ASCII).replace("\0", "");
	}

	/** result of a tool run: exit code and what it printed on standard output and error */
	static final class Run {
		final int code;
		final String out;
		final String err;

		Run(int code, String out, String err) {
			this.code = code;
			this.out = out;
			this.err = err;
		}
	}

	/** JCheck.call in this JVM, with stdin given and its output captured */
	static synchronized Run jcheck(String stdin, String... args) {
		// The method is synchronized because System.out, err and in are global; two runs at once
		// would mix their captured output. The finally restores the streams.
		PrintStream out = System.out, err = System.err;
		InputStream in = System.in;
		ByteArrayOutputStream bout = new ByteArrayOutputStream(), berr = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(bout, true));
			System.setErr(new PrintStream(berr, true));
			System.setIn(new java.io.ByteArrayInputStream(stdin.getBytes(StandardCharsets.US_ASCII)));
			int code = JCheck.call(args);
			return new Run(code, bout.toString(), berr.toString());
		} finally {
			System.setOut(out);
			System.setErr(err);
			System.setIn(in);
		}
	}

	/** starts mainClass in a new JVM, as a user would, in directory dir with stdin given */
	static Run java(File dir, String stdin, String mainClass, String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		File out = new File(dir, "run.out"), err = new File(dir, "run.err");
		Process p = new ProcessBuilder(cmd).directory(dir)
				.redirectOutput(out).redirectError(err).start();
		// Closing stdin after the script lets the child see end of input.
		try (OutputStream os = p.getOutputStream()) {
			os.write(stdin.getBytes(StandardCharsets.US_ASCII));
		}
		// A child still running after 60 seconds is killed and the test fails.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError(mainClass + " did not end");
		}
		Run r = new Run(p.exitValue(), new String(java.nio.file.Files.readAllBytes(out.toPath())),
				new String(java.nio.file.Files.readAllBytes(err.toPath())));
		out.delete();
		err.delete();
		return r;
	}
}
