package com.veltera.rts.print;

import com.veltera.types.CobolVar;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * The runtime's side of spooled printing: it picks the printer ("-Q name", "PRINTER?" or the
 * default one) and writes what a printer file writes as one job on the system's print spooler
 * (SystemSpooler), ended when the file is closed. A direct job goes to the
 * printer as it is; a PDF job is rendered here into a PDF document, written to the named file
 * or, without a name, printed.
 */
public class LocalSpoolPrinter implements SpoolPrinterInterface {

	/**
	 * The printer named by the last "-Q name"; null for the default printer.
	 */
	private static volatile String dashQPrinter;

	/**
	 * Set only by the constructor: true for a "-Q name" printer, false for the default printer and
	 * every PDF job.
	 */
	private final boolean direct;
	private final String printer;
	private final String pdfFile;
	private final boolean pdf;
	private OutputStream job;
	private StringBuilder pdfText;
	private boolean closed;

	private LocalSpoolPrinter(String printer, boolean direct, boolean pdf,
			String pdfFile) throws IOException {
		this.printer = printer;
		this.direct = direct;
		this.pdf = pdf;
		this.pdfFile = pdfFile;
		if (pdf) {
			pdfText = new StringBuilder();
		} else {
			// A printer job is opened at once, so get() fails when the spooler refuses it. A PDF
			// job only gathers text and opens nothing until printAndClose().
			job = SystemSpooler.openJob(printer, direct);
		}
	}

	/**
	 * Remembers the printer of a "-Q name" assign for the next job. A named printer is driven
	 * directly; an empty name leaves the default printer, through the spooler.
	 *
	 * @return true when the job is to go to the printer directly
	 */
	public static boolean handleDashQPrinter(String printer) {
		// Null and "" both clear the name, so a later direct job without a name goes to the
		// default printer.
		dashQPrinter = (printer != null && printer.length() > 0) ? printer : null;
		return dashQPrinter != null;
	}

	/**
	 * Opens a print job.
	 *
	 * @param preview the job is to be shown before it is printed; the preview window belongs to
	 *            the GUI client, so here the job is printed as it is
	 * @param direct the job goes to the printer as it is
	 * @param pdf the job is rendered into a PDF document
	 * @param fileName the PDF file (null to print it), otherwise the assign name
	 * @param binary the file writes raw bytes (they come through the byte writes as they are)
	 * @throws IOException when the spooler cannot take the job
	 */
	public static SpoolPrinterInterface get(boolean preview, boolean direct,
			boolean pdf, String fileName, boolean binary) throws IOException {
		if (pdf) {
			// A PDF job ignores preview, direct and binary. Its fileName is the output file, and
			// "PRINTER?" is not looked for.
			return new LocalSpoolPrinter(null, false, true, fileName);
		}
		String printer;
		// Checked before direct, so a chosen printer wins over a remembered "-Q name". Case is
		// ignored.
		if ("PRINTER?".equalsIgnoreCase(fileName)) {
			printer = SystemSpooler.choosePrinter();
		} else if (direct) {
			// Null when no "-Q name" was given: the default printer, still driven directly.
			printer = dashQPrinter;
		} else {
			printer = null;
		}
		return new LocalSpoolPrinter(printer, direct, false, null);
	}

	public boolean setup() throws IOException {
		return SystemSpooler.pageSetup(printer);
	}

	public boolean isDirect() {
		return direct;
	}

	public void flush() throws IOException {
		if (job != null) {
			job.flush();
		}
	}

	public IOException printAndClose() {
		// A second call returns null and prints nothing. closed is set before the work, so a job
		// that failed is not tried again.
		if (closed) {
			return null;
		}
		closed = true;
		try {
			if (pdf) {
				byte[] doc = PdfText.render(pdfText.toString());
				if (pdfFile != null) {
					try (OutputStream os = new FileOutputStream(pdfFile)) {
						os.write(doc);
					}
				} else {
					// The rendered document is already final, so it goes directly to the default
					// printer.
					try (OutputStream os = SystemSpooler.openJob(null, true)) {
						os.write(doc);
					}
				}
			} else {
				// Closing the spooler stream is what hands the job to the printer.
				job.close();
			}
			return null;
		} catch (IOException ex) {
			// The error is returned rather than thrown, so the caller decides how to report it.
			return ex;
		}
	}

	public void write(int c) throws IOException {
		// The int is cut to its low 16 bits.
		write(new char[] {(char) c}, 0, 1);
	}

	public void write(byte b) throws IOException {
		write(new byte[] {b}, 0, 1);
	}

	public void write(char[] buf, int offs, int len) throws IOException {
		if (pdf) {
			pdfText.append(buf, offs, len);
		} else {
			// Encoded in the runtime encoding, the same encoding writeBytes text is assumed to be
			// in.
			job.write(new String(buf, offs, len).getBytes(CobolVar.encoding));
		}
	}

	public void write(byte[] buf, int offs, int len) throws IOException {
		if (pdf) {
			// raw bytes taken one for one as chars
			for (int i = offs; i < offs + len; i++) {
				// The 0xff mask maps bytes 0x80-0xff to chars 128-255 rather than to negative
				// values. render then writes them back as the same single bytes.
				pdfText.append((char) (buf[i] & 0xff));
			}
		} else {
			job.write(buf, offs, len);
		}
	}

	public void writeBytes(byte[] buf, int offs, int len) throws IOException {
		if (pdf) {
			// Unlike write(byte[]), these bytes are decoded from the runtime encoding.
			pdfText.append(text(buf, offs, len));
		} else {
			job.write(buf, offs, len);
		}
	}

	public void writeBytes(byte[] buf) throws IOException {
		writeBytes(buf, 0, buf.length);
	}

	private static String text(byte[] buf, int offs, int len) throws UnsupportedEncodingException {
		return new String(buf, offs, len, CobolVar.encoding);
	}

	/**
	 * Renders text into a PDF document: Courier 10 point, 62 lines to a letter page, a new page
	 * at each form feed; carriage returns are dropped.
	 */
	static final class PdfText {

		private static final int LINES = 62;

		static byte[] render(String text) throws IOException {
			java.util.List<StringBuilder> pages = new java.util.ArrayList<>();
			StringBuilder page = new StringBuilder();
			int lines = 0;
			StringBuilder line = new StringBuilder();
			// The loop runs one past the end with a made-up '\n', which flushes a last line that
			// has no newline.
			for (int i = 0; i <= text.length(); i++) {
				boolean end = i == text.length();
				char c = end ? '\n' : text.charAt(i);
				if (c == '\n' || c == '\f') {
					// A real newline keeps even an empty line. The made-up final newline and a
					// form feed add a line only when text is pending, so a trailing newline adds
					// no blank line.
					if (line.length() > 0 || (c == '\n' && !end)) {
						// The page is closed only when a 63rd line actually arrives, so 62 full
						// lines never leave an empty page behind.
						if (lines == LINES) {
							pages.add(page);
							page = new StringBuilder();
							lines = 0;
						}
						page.append('(').append(line).append(") '\n");
						lines++;
					}
					line.setLength(0);
					// A form feed before any text makes no blank page. A second form feed in a row
					// after text does.
					if (c == '\f' && (lines > 0 || !pages.isEmpty())) {
						pages.add(page);
						page = new StringBuilder();
						lines = 0;
					}
				} else if (c == '(' || c == ')' || c == '\\') {
					// Parentheses and backslash delimit PDF strings and must be escaped.
					line.append('\\').append(c);
				} else if (c >= ' ' && c != '\r') {
					// The content is written as ISO-8859-1, so chars above 0xff would not survive
					// and become '?'.
					line.append(c <= 0xff ? c : '?');
				}
			}
			// Empty text still gives one blank page, since a PDF needs at least one. After a final
			// form feed no extra page is added.
			if (lines > 0 || pages.isEmpty()) {
				pages.add(page);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			java.util.List<Integer> offsets = new java.util.ArrayList<>();
			int n = pages.size();
			StringBuilder kids = new StringBuilder();
			for (int p = 0; p < n; p++) {
				// Object numbers follow the order of the object() calls: 1 catalog, 2 page tree, 3
				// font, then page p is 4+2p with its content at 5+2p. With 2 pages the kids are "4
				// 0 R 6 0 R ".
				kids.append(4 + 2 * p).append(" 0 R ");
			}
			put(out, "%PDF-1.4\n");
			object(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
			object(out, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
			object(out, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Courier"
					+ " /Encoding /WinAnsiEncoding >>");
			for (int p = 0; p < n; p++) {
				object(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792]"
						+ " /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * p)
						+ " 0 R >>");
				// The ' operator moves down 12 points before it shows a line. The first line
				// therefore sits at 756 and the 62nd at 24 on the 792-point page.
				String content = "BT /F1 10 Tf 12 TL 36 768 Td\n" + pages.get(p) + "ET\n";
				// /Length must count stream bytes, so it is measured in the same ISO-8859-1 that
				// put() writes.
				byte[] data = content.getBytes("ISO-8859-1");
				object(out, offsets, "<< /Length " + data.length + " >>\nstream\n"
						+ content + "endstream");
			}
			// startxref must give the byte offset of the "xref" keyword.
			int xref = out.size();
			StringBuilder sb = new StringBuilder();
			// Entry 0 is the head of the free list, so Size is the object count plus one.
			sb.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
			for (int off : offsets) {
				// Every xref entry must be exactly 20 bytes: 10 digits, space, 5 digits, space,
				// 'n', space, newline.
				sb.append(String.format("%010d 00000 n \n", off));
			}
			sb.append("trailer\n<< /Size ").append(offsets.size() + 1)
					.append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
			put(out, sb.toString());
			return out.toByteArray();
		}

		private static void object(ByteArrayOutputStream out, java.util.List<Integer> offsets,
				String body) throws IOException {
			// The offset is taken before the "N 0 obj" header. The object number is the list size,
			// so the first call is object 1.
			offsets.add(out.size());
			put(out, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
		}

		private static void put(ByteArrayOutputStream out, String s) throws IOException {
			out.write(s.getBytes("ISO-8859-1"));
		}
	}
}
