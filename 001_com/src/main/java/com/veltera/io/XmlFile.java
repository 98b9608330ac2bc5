/*
 * Binds a record whose child carries XML attributes to an XML document held either in a string
 * variable or in a file on disk. peerOpen finds that child and, for files, checks the path against
 * the open mode. readXml parses the whole input into the child through XMLStream, or moves to a
 * key within a stream that is already parsed. writeXml serializes a record, or writes a plain text
 * or a processing instruction, through output, which appends to the variable or opens the file on
 * first use. Results go to setFileStatus, with negative strings for errors and the written length
 * after output, while ordinary record operations throw runtime error 4.
 */
package com.veltera.io;

import com.veltera.rts.ICobolVar;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.XMLStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXParseException;

/**
 * File handler for XML read/write.
 */
public class XmlFile extends BaseFile {

	/** Write options */
	public static final int WRITE_ALL = 1;
	/**
	 * Modes for keyed writes in writeXml: WRITE_ALL is refused there, and the other two emit the
	 * key text as a processing instruction or as escaped text.
	 */
	public static final int WRITE_PROCESSING_INSTRUCTION = 2;
	public static final int WRITE_PLAIN_TEXT = 3;

	private static final String eol = System.getProperty("line.separator", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
	private ICobolVar varString;
	/**
	 * A 1-based position in the string variable where the next output lands; each output advances
	 * it by its length, and close resets it to 1.
	 */
	private int varStringOffset = 1;
	private ICobolVar xmlVar;
	private boolean lineAdv;
	/**
	 * Built only by readXml, and reused by keyed reads, by START and by writes that name no key.
	 */
	private XMLStream xmlStream;
	/**
	 * Set after a parse error has been recovered, so that the next read parses the remaining text
	 * with a fresh stream.
	 */
	private boolean createNewStream;
	private String filePath;
	private ICobolVar documentType;
	private PrintWriter outputFile;
	/**
	 * Holds the input that is still unparsed: null until the first read, and emptied after a parse
	 * the stream reports as ok, so the next whole read gets "-7".
	 */
	private StringBuffer inputBuffer;

	public XmlFile(String nam, ICobolVar memBuf, ICobolVar var, boolean ladv,
			ICobolVar docType) {
		// The record size is the memory length of the record buffer.
		super(nam, memBuf.getMemoryLength(), memBuf, 0, false, 1);
		varString = var;
		lineAdv = ladv;
		documentType = docType;
	}

	public void peerOpen(String path, int openType, int lockType) {

		ICobolVar buff = getBufferAsVar();
		Enumeration en = buff.getChildren();
		ICobolVar cv;

		// The first child with XML attributes wins; any later ones are ignored.
		while (en.hasMoreElements()) {
			cv = (ICobolVar) en.nextElement();
			if (cv.getIXMLAttributes() != null) {
				xmlVar = cv;
				break;
			}
		}

		if (xmlVar == null) {
			CobolIOException.get(134, "", this, OP_OPEN);
		}

		filePath = path;

		// Only file-backed documents are checked; a string variable opens in any mode.
		if (varString == null) {
			File f = new File(path);
			switch (openType) {
			case OPEN_INPUT:
				// Input needs an existing, readable, regular file, whereas output and extend
				// accept a path that does not exist yet, because output creates it on the first
				// write.
				if (!f.exists() || !f.isFile() || !f.canRead()) {
					setFileStatus("-4"); //$NON-NLS-1$
					return;
				}
				break;

			case OPEN_OUTPUT:
			case OPEN_EXTEND:
				if (f.exists() && (!f.isFile() || !f.canWrite())) {
					setFileStatus("-4"); //$NON-NLS-1$
					return;
				}
				break;

			case OPEN_IO:
				if (f.exists() && (!f.isFile() || !f.canWrite() || !f.canRead())) {
					setFileStatus("-4"); //$NON-NLS-1$
					return;
				}
				break;

			default:
				// invalid open mode
				setFileStatus("-4"); //$NON-NLS-1$
				return;
			}
		}

		setOpenMode(openType);
		setFileStatus("0"); //$NON-NLS-1$
	}

	protected void peerClose(int opts) {
		// The target variable, document type and line advancing given at construction stay for
		// the next OPEN; the input read so far does not.
		xmlStream = null;
		inputBuffer = null;
		varStringOffset = 1;
		filePath = null;
		xmlVar = null;
		// Closing flushes what output wrote; a later OPEN reopens the file on its next write.
		if (outputFile != null) {
			outputFile.close();
			outputFile = null;
		}
		setOpenMode(0);
	}

	public boolean write(boolean lock, int len) {

		throw new VelteraRuntimeException(4, getLogicName());
	}

	public boolean writeAdvancing(int kind, int lines, boolean lock, int len,
			int opts) {

		throw new VelteraRuntimeException(4, getLogicName());
	}

	public int readNext(int lock, ICobolVar into) {

		throw new VelteraRuntimeException(4, getLogicName());
	}

	public void readXml(ICobolVar keyName) {

		// Calls the base class's readNext, not this class's override, which throws.
		super.readNext(0, keyName);
		if (keyName == null) {
			// read entire file.
			if (xmlStream == null || createNewStream) {
				xmlStream = new XMLStream(xmlVar, true, lineAdv);
				createNewStream = false;
			}
			if (inputBuffer == null) {
				if (varString != null) {
					// The whole content of the variable is taken once, as the input for this open.
					inputBuffer = new StringBuffer(varString.toString());
				} else { // see if it's an external XML
					if (filePath == null) {
						setFileStatus("-1"); //$NON-NLS-1$
						return;
					}

					FileInputStream in = null;
					try {
						in = new FileInputStream(filePath.trim());
						byte[] b = new byte[in.available()];
						in.read(b);
						in.close();
						// Bytes become text in the platform's default charset.
						inputBuffer = new StringBuffer(new String(b));
					} catch (IOException ex) {
						setFileStatus("-11");
						return;
					}
				}
			} else if (inputBuffer.length() == 0) {
				setFileStatus("-7"); //$NON-NLS-1$
				return;
			}

			try {
				xmlStream.readFromString(inputBuffer.toString());
				setDocumentType(xmlStream); // update document type var.
				setFileStatus("0"); //$NON-NLS-1$
				if (xmlStream.isOk()) {
					inputBuffer = new StringBuffer();
				}
			} catch (VelteraRuntimeException ex) {
				// On a SAX error the line number is read from the message: in "...linenumber: 5;
				// column..." digits are collected after the word until the first non-digit, giving
				// 5, and 5 - 1 = 4 keeps the input from the fifth line onward.
				int lineNumber = 0;
				if (xmlStream.isOk()
						&& ex.getCause() instanceof SAXParseException) {
					String msg = ex.getMessage().toLowerCase();
					int idx;
					if ((idx = msg.indexOf("linenumber")) > 0) {
						char[] c = msg.substring(idx + 10).toCharArray();
						for (int i = 0; i < c.length; i++) {
							if (Character.isDigit(c[i])) {
								lineNumber = lineNumber * 10 + c[i] - '0';
							} else if (lineNumber > 0) {
								break;
							}
						}
					}
					if (lineNumber > 0) {
						lineNumber--;
						BufferedReader br = new BufferedReader(new StringReader(inputBuffer.toString()));
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						String line;
						try {
							for (int i = 0; (line = br.readLine()) != null; i++) {
								if (i >= lineNumber) {
									pw.println(line);
								}
							}
							br.close();
							pw.close();
							inputBuffer = new StringBuffer(sw.toString());
						} catch (IOException e) {
						}
						// keep the rest from the failing line on for the next read
						createNewStream = true;
						return;
					}
				}
				// Errors that are not SAX errors with a line number, or that occur when the stream
				// is not ok, go to the caller.
				throw ex;
			}
		} else { // read by key
			// A keyed read needs a stream left by an earlier whole read.
			if (xmlStream == null) {
				setFileStatus("-2"); //$NON-NLS-1$
				return;
			}

			if (xmlStream.readKey(keyName) > 0) {
				setFileStatus("0"); //$NON-NLS-1$
			} else {
				setFileStatus("-7"); //$NON-NLS-1$
			}
		}
	}

	private void setDocumentType(XMLStream xmls) {

		// A final variable is left as it is; a missing schema location is stored as "".
		if (documentType != null && !documentType.isFinal()) {

			String docType = xmls.getSchemaLocation();
			documentType.set(docType != null ? docType : ""); //$NON-NLS-1$
		}
	}

	private void getDocumentType(XMLStream xmls) {

		if (documentType != null) {

			// Copies the variable's text into the stream as its schema location, ahead of
			// serialization.
			xmls.setSchemaLocation(documentType.toString());
		}
	}

	public void writeXml(ICobolVar recordName, ICobolVar keyName, int writeMode) {

		// Calls the base class's write, not this class's override, which throws.
		super.write(false, getBufferLength());

		if (keyName == null) {
			XMLStream xmls;
			if (xmlStream != null) {
				// When a read has built a stream, that stream (bound to the child found at open)
				// is written, and recordName is not used.
				xmls = xmlStream;
			} else {
				if (recordName.getIXMLAttributes() == null) {
					setFileStatus("-2"); //$NON-NLS-1$
					return;
				}
				xmls = new XMLStream(recordName, true, lineAdv);
			}
			getDocumentType(xmls); // update the stream with document type
			// value.
			StringBuffer sb = new StringBuffer();
			xmls.writeToStringBuffer(sb);
			output(sb.toString());
		} else {
			boolean pi = false;
			switch (writeMode) {
			case WRITE_ALL:
				setFileStatus("-6"); //$NON-NLS-1$
				return;
			// Falls through on purpose: a processing instruction is plain text with pi set.
			case WRITE_PROCESSING_INSTRUCTION:
				pi = true;
			case WRITE_PLAIN_TEXT:
				break;
			default:
				// Invalid sub-function arg
				setFileStatus("-6"); //$NON-NLS-1$
				return;
			}
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			XMLStream xmls = new XMLStream(recordName, true, lineAdv);
			xmls.setPrintWriter(pw);
			TransformerHandler hd = xmls.getTransformerHandler();
			String s = keyName.toString();
			if (pi) {
				// A key holding "xml-stylesheet href=\"a.xsl\"" becomes "<?xml-stylesheet
				// href=\"a.xsl\"?>" followed by the line separator.
				s = "<?" + s + "?>"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			s = s + eol;
			char[] c = s.toCharArray();
			try {
				if (pi) {
					// Output escaping is turned off around the text so that "<?" and "?>" come out
					// as written; plain text keeps escaping, so "<" is written as "&lt;".
					hd.processingInstruction(
							"javax.xml.transform.disable-output-escaping", null); //$NON-NLS-1$
					hd.characters(c, 0, c.length);
					hd.processingInstruction(
							"javax.xml.transform.enable-output-escaping", null); //$NON-NLS-1$
				} else {
					hd.characters(c, 0, c.length);
				}
			} catch (Exception ex) {
			}
			pw.close();
			// Text written before the first record opens the file as a record does.
			output(sw.toString());
		}
	}

	/**
	 * Writes a record or text to the string variable or the file, and sets its size as the status.
	 */
	private void output(String outStr) {
		if (varString != null) {
			try {
				// The text is stored from the current offset on, and the offset moves forward even
				// when that store throws.
				varString.intISub(varStringOffset).set(outStr);
			} catch (VelteraRuntimeException ex) {
			}
			varStringOffset += outStr.length();
		} else if (filePath != null) {
			if (outputFile == null) {
				try {
					// The file is opened on the first output, appending under OPEN_EXTEND and
					// truncating otherwise; "-12" is set when it cannot be opened.
					outputFile = new PrintWriter(new FileOutputStream(filePath,
							getOpenMode() == OPEN_EXTEND));
				} catch (FileNotFoundException exio) {
					setFileStatus("-12");
					return;
				}
			}
			outputFile.print(outStr);
		}
		// set record size to status.
		setFileStatus("" + outStr.length()); //$NON-NLS-1$
	}

	public void rewriteXml(ICobolVar keyName) {
	}

	public void startXml(ICobolVar keyName, int keyIndex) {

		// The base start runs with null keys before the stream check.
		super.start((ICobolVar[]) null, 0, 0);
		if (xmlStream == null) {
			setFileStatus("-2"); //$NON-NLS-1$
			return;
		}

		if (xmlStream.startKey(keyName, keyIndex)) {
			setFileStatus("0"); //$NON-NLS-1$
		} else {
			setFileStatus("-6"); //$NON-NLS-1$
		}
	}

	public void deleteXml(ICobolVar keyName) {
	}

	public void deleteFile(ICobolVar fileName) {

		super.deleteFile(fileName);
	}

	public void rewrite(boolean lock, int options) {

		// Record-level REWRITE, DELETE, READ PREVIOUS, keyed READ and START are all refused with
		// error 4 and the logical file name; the XML variants handle these files.
		throw new VelteraRuntimeException(4, getLogicName());
	}

	public void delete() {

		throw new VelteraRuntimeException(4, getLogicName());
	}

	public int readPrev(boolean lock, ICobolVar into) {

		throw new VelteraRuntimeException(4, getLogicName());
	}

	public int readKey(ICobolVar[] key, boolean lock, ICobolVar into) {

		throw new VelteraRuntimeException(4, getLogicName());
	}

	public void start(ICobolVar[] key, int type, int length) {

		throw new VelteraRuntimeException(4,
				getLogicName());
	}
}
