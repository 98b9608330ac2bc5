package com.veltera.rts;

import com.veltera.io.PathTokenizer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTP connections handling.
 */
public class HTTPHandler 
{
	public static final String rcsid = "$Id$";

	/**
	 * Response kinds read through getResponseType. Display methods set NORMAL; displayError and
	 * failed file opens set ERROR; redirect sets REDIRECT, with the target URL as the output
	 * message.
	 */
	public static final int RESPONSE_TYPE_NORMAL = 0;
	public static final int RESPONSE_TYPE_ERROR = 1;
	public static final int RESPONSE_TYPE_REDIRECT = 2;
	
	
	/**
	 * Get current http handler for current Thread.
	 *
	 * @return the current HTTPHandler
	 */
	public static HTTPHandler get()
	{
		HTTPHandler result;
		// Handlers are kept per thread, so get() only finds one created on the calling thread.
		// Without one it throws rather than returning null.
		synchronized (handlers)
		{
			result = (HTTPHandler) handlers.get(Thread.currentThread());
		}
		if (result == null)
		{
			throw new VelteraRuntimeException(35, "No HTTP connection found");
		}
		return result;
	}

	/**
	 * Call this when the request on this thread is done. Otherwise the entry stays, and a later
	 * get() on the same thread returns the earlier handler.
	 */
	public static HTTPHandler remove()
	{
		synchronized (handlers)
		{
			return (HTTPHandler) handlers.remove(Thread.currentThread());
		}
	}


	/*
	** INSTANCE
	*/
	private static HashMap handlers = new HashMap();

	private final Map _inputData;
	private final Map headerInData;
	private Map headerOutData;

	private StringBuffer outMessage;
	private InputStream outBinaryFile;
	private Reader outTextFile;

	private String outMimeType = "text/plain";
	private int responseType = RESPONSE_TYPE_NORMAL;
	private int error = 0;
	private boolean isSessionInvalid;

	private InputStream inputStream;
	private final Charset charSet;
	private String requestMethod;
	private String contentType;
	private String htmlPrefix;
	private java.io.File[] htmlPrefixArray;
	
	
	public HTTPHandler(Map inp, InputStream is, Map hd, Charset cs)
	{
		_inputData = inp;
		inputStream = is;
		headerInData = hd;
		charSet = cs;
		// Registering here replaces any handler the thread already had. The input map must not be
		// null; the stream, headers and charset may be.
		synchronized (handlers)
		{
			handlers.put(Thread.currentThread(), this);
		}
	}
	
	/**
	 * Instantiates a new HTTP handler.
	 *
	 * @param inp the input data
	 */
	public HTTPHandler(Map inp)
	{
		this(inp, null, null, null);
	}

	private Object inputDataGet(String key)
	{
		// An exact key match wins. Only then are keys compared ignoring case, and the first such
		// key in map iteration order is used.
		Object result = _inputData.get(key);
		if (result == null)
		{
			Iterator it = _inputData.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry item = (Map.Entry) it.next();
				if (key.equalsIgnoreCase(item.getKey().toString()))
				{
					result = item.getValue();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Get data from http input stream. Only the first value of a repeated
	 * parameter is returned.
	 *
	 * @param key name of the data
	 * @return the value single string or byte array
	 */
	public Object getInputParameter(String key)
	{
		Object obj = inputDataGet(key);
		// An empty String[] yields null, as do a missing key and any other value type.
		if (obj instanceof byte[])
		{
			return obj;
		}
		else if (obj instanceof String[] && ((String[]) obj).length > 0)
		{
			return ((String[]) obj)[0];
		}
		else if (obj instanceof String)
		{
			return obj;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Accept http input data in a group variable
	 *
	 * @param var the variable
	 */
	public void accept(ICobolVar var)
	{
		accept(var, null);
	}

	private int set(ICobolVar var, String value)
	{
		// A null value clears the variable and counts as length 0. Otherwise the returned length
		// is that of the string, not of the variable.
		if (value == null)
		{
			var.initialize(null, null, false);
			return 0;
		}
		else
		{
			// Numeric-edited variables take the value as bytes rather than as a string.
			if (var instanceof IPicNumEdit)
			{
				var.set(value.getBytes());
			}
			else
			{
				var.set(value);
			}
			return value.length();
		}
	}

	private void accept(ICobolVar var, String identifier)
	{
		Enumeration chldrn = var.getChildren();
		IXMLAttributes xml = var.getIXMLAttributes();
		// When true, fields with no matching parameter are cleared, and so are array occurrences
		// beyond the values received.
		boolean initVar = Config.getProperty(".http.cgi_clear_missing_values", true);

		// An XML identifier on a group applies to every leaf below it unless a lower level has its
		// own.
		if (xml != null && !xml.isCDATA() && xml.getIdentifier() != null)
		{
			identifier = xml.getIdentifier();
		}

		if (chldrn != null && chldrn.hasMoreElements())
		{
			while (chldrn.hasMoreElements())
			{
				accept((ICobolVar) chldrn.nextElement(), identifier);
			}
		}
		else
		{
			// Without an identifier the name comes from the variable name, e.g. CUST-NAME becomes
			// cust_name.
			String paramName = identifier != null ? identifier :
					var.getName().toLowerCase().replace('-', '_');
			Object value = inputDataGet(paramName);
			if (value != null)
			{
				if (value instanceof byte[])
				{
					var.set((byte[]) value);
				}
				else if (value instanceof String)
				{
					set(var, (String) value);
				}
				else if (value instanceof String[])
				{
					String[] values = (String[]) value;
					int[] dim = var.getDimensions();
					// A repeated parameter fills a single field with its first value only.
					if (dim == null || dim.length != 1)
					{
						set(var, values[0]);
					}
					else
					{
						// Occurrences are addressed from 1. E.g. with 5 occurrences and 3 values,
						// occurrences 1 to 3 are set, and 4 to 5 are cleared when initVar is on.
						int minSize = Math.min(dim[0], values.length);
						int i = 0;
						for (; i < minSize; i++)
						{
							set(var.intIAt(i + 1), values[i]);
						}
						if (initVar)
						{
							for (; i < dim[0]; i++)
							{
								set(var.intIAt(i + 1), null);
							}
						}
					}
				}
			}
			else
			{
				if (initVar)
				{
					set(var, null);
				}
			}
		}
	}

	/**
	 * accepts all Parameters from HTTP Data string
	 *
	 * @param var a variable which is capable to accept all parameters
	 */
	public void acceptAllParameters(ICobolVar var)
	{
		// One key=value line per parameter, first value only. Byte arrays are decoded with the
		// platform default charset.
		String eol = System.getProperty("line.separator", "\n");
		StringBuffer result = new StringBuffer();

		Iterator it = _inputData.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			result.append(e.getKey());
			result.append('=');
			Object v = e.getValue();
			result.append(v instanceof String[] ? ((String[]) v)[0]
					: v instanceof byte[] ? new String((byte[]) v) : v);
			result.append(eol);
		}
		var.set(result.toString());
	}

	/**
	 * Return the value of the specified header field.
	 *
	 * @param name name of a field of the header
	 * @return the value of the specified header field or "" if it does not
	 * exist.
	 */
	public String getHeader(String name)
	{
		String result;
		if (headerInData != null)
		{
			result = (String) headerInData.get(name);
			if (result == null)
			{
				result = "";
			}
		}
		else
		{
			result = "";
		}
		return result;
	}

	/**
	 * Return the value of the specified header field as an int.
	 *
	 * @param name name of a field of the header
	 * @return the value of the specified header field as an int or -1 if it does
	 * not exist.
	 */
	public int getIntHeader(String name)
	{
		// -1 also stands for a non-numeric value, so a header whose value is -1 cannot be told
		// apart from a missing one.
		String num = getHeader(name);
		if (num.length() > 0)
		{
			try
			{
				return Integer.parseInt(num);
			}
			catch (NumberFormatException ex)
			{
				return -1;
			}
		}
		else
		{
			return -1;
		}
	}

	/**
	 * it tries to detect if input is xml or json and call appropriate method
	 *
	 * @param v variable to populate
	 */
	public void acceptEx(ICobolVar v)
	{
		// contentType is null until setContentType is called, so that call must come first. A
		// default_stream of xml forces XML whatever the content type.
		if (contentType.contains("xml") ||
				Config.getProperty(".rest.default_stream", "json").equalsIgnoreCase("xml"))
		{
			acceptFromXML(v);
		}
		else
		{
			//le interpreto come json di default
			acceptFromJSON(v);
		}
	}

	/**
	 * accept xml from input.
	 *
	 * @param v variable to populate
	 */
	public void acceptFromXML(ICobolVar v)
	{
		XMLStream xmlStream = new XMLStream(v);
		if (inputStream == null)
		{
			throw new VelteraRuntimeException(4, "stream=null");
		}
		xmlStream.readFromStream(inputStream);
	}

	/**
	 * accept JSON from input.
	 *
	 * @param v variable to populate
	 */
	public void acceptFromJSON(ICobolVar v)
	{
		JSONStream jsonStream = new JSONStream(v, null, charSet);
		if (inputStream == null)
		{
			throw new VelteraRuntimeException(4, "stream=null");
		}
		jsonStream.readFromStream(inputStream);
	}

	/**
	 * Return mime type of response message.
	 *
	 * @return mime type of response message
	 */
	public String getOutputMimeType()
	{
		return outMimeType;
	}

	/**
	 * Return output message. leave output message to NULL;
	 *
	 * @return output message
	 */
	public String getOutputMessage()
	{
		String result;
		// The message is handed over once: it is cleared on return, so a second call returns null.
		// A pending text file is read into the message and closed. If reading fails, the exception
		// text is returned instead and the reader is kept.
		if (outMessage != null)
		{
			result = outMessage.toString();
		}
		else if (outTextFile != null)
		{
			outMessage = new StringBuffer();
			char[] buff = new char[512];
			try
			{
				int len;
				while ((len = outTextFile.read(buff)) > 0)
				{
					outMessage.append(buff, 0, len);
				}
				outTextFile.close();
				outTextFile = null;
			}
			catch (IOException ex)
			{
				outMessage.append(ex.toString());
			}
			result = outMessage.toString();
		}
		else
		{
			result = null;
		}
		outMessage = null;
		return result;
	}

	/**
	 * Return binary file for output.
	 *
	 * @return binary file for output
	 */
	public InputStream getOutputBinaryFile()
	{
		return outBinaryFile;
	}

	/**
	 * Return text file for output.
	 *
	 * @return text file for output
	 */
	public Reader getOutputTextFile()
	{
		return outTextFile;
	}

	public int getResponseType()
	{
		return responseType;
	}

	/**
	 * Return current error.
	 *
	 * @return current error (HTTP 404 when a file cannot be opened, or the
	 * number given to displayError) or 0 if no error.
	 */
	public int getError()
	{
		return error;
	}

	/**
	 * Adds a response header, or removes it if the value is empty.
	 *
	 * @param name name of a field of the header
	 * @param value the value for the specified header field
	 */
	public void addOutHeader(ICobolVar name, ICobolVar value)
	{
		addOutHeader(name.toString().trim(), value == null ? null : value.toString().trim());
	}

	private void addOutHeader(String k, String v)
	{
		// The map is created on first use, so getOutHeader returns null until a header has been
		// added or removed.
		if (headerOutData == null)
		{
			headerOutData = new HashMap();
		}
		if (v == null || v.length() == 0)
		{
			headerOutData.remove(k);
		}
		else
		{
			headerOutData.put(k, v);
		}
	}

	/**
	 * Map Response header out. the key and value are String.
	 *
	 * @return Map Response header out data
	 */
	public Map getOutHeader()
	{
		return headerOutData;
	}

	/**
	 * write the variable as xml or json depending on the request content type
	 *
	 * @param v variable that contains data to be written.
	 */
	public void displayEx(ICobolVar v)
	{
		if (contentType.contains("xml") ||
				Config.getProperty(".rest.default_stream", "json").equalsIgnoreCase("xml"))
		{
			displayXML(v);
		}
		else
		{
			displayJSON(v);
		}
	}

	/**
	 * write in xml format the content of variable
	 *
	 * @param var variable that contains data to be written.
	 */
	public void displayXML(ICobolVar var)
	{
		// This replaces any earlier output, unlike display, which appends.
		outMessage = new StringBuffer();
		outMimeType = "text/xml";
		responseType = RESPONSE_TYPE_NORMAL;
		error = 0;

		XMLStream xs = new XMLStream(var);
		xs.writeToStringBuffer(outMessage);
	}

	/**
	 * write in json format the content of variable
	 *
	 * @param var variable that contains data to be written.
	 */
	public void displayJSON(ICobolVar var)
	{
		outMessage = new StringBuffer();
		outMimeType = "application/json";
		responseType = RESPONSE_TYPE_NORMAL;
		error = 0;
		JSONStream js = new JSONStream(var);
		js.writeToStringBuffer(outMessage);
	}

	/**
	 * write in xml format the content of var in mimeType html
	 *
	 * @param var variable that contains data to be written.
	 * @param docType optional parameter that contains HTML DTD doctype
	 */
	public void displayHTML(ICobolVar var, ICobolVar docType)
	{
		String type = docType == null ? "" : docType.toString().trim();
		outMessage = new StringBuffer();
		outMimeType = "text/html";
		responseType = RESPONSE_TYPE_NORMAL;
		error = 0;
		XMLStream xs = new XMLStream(var);
		xs.writeToStringBuffer(outMessage);
		// The doctype text is prepended verbatim, e.g. "<!DOCTYPE html>" before the generated
		// markup.
		if (type.length() > 0)
		{
			outMessage.insert(0, type);
		}
	}

	private void display(String str)
	{
		responseType = RESPONSE_TYPE_NORMAL;
		error = 0;
		// Successive text displays concatenate into one message.
		if (outMessage == null)
		{
			outMessage = new StringBuffer(str);
		}
		else
		{
			outMessage.append(str);
		}
	}

	/**
	 * Display text. Sets mime/type to text/plain.
	 *
	 * @param var the var
	 */
	public void displayText(ICobolVar var)
	{
		outMimeType = "text/plain";
		display(var.toString().trim());
	}

	/**
	 * Display binary file. Set mime/type.
	 *
	 * @param fileName the file name
	 * @param mimeType the mime type
	 */
	public void displayBinaryFile(ICobolVar fileName, ICobolVar mimeType)
	{
		// The mime type is taken untrimmed, unlike in displayTextFile.
		outMimeType = mimeType.toString();
		outMessage = null;
		try
		{
			outBinaryFile = new FileInputStream(fileName.toString().trim());
			responseType = RESPONSE_TYPE_NORMAL;
			error = 0;
		}
		catch (IOException ex)
		{
			// A file that cannot be opened becomes a 404 error whose message is the stack trace.
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			responseType = RESPONSE_TYPE_ERROR;
			error = 404;
			outMessage = sw.getBuffer();
			outBinaryFile = null;
		}
	}

	private void _displayTextFile(String fileName, String mimeType)
	{
		outMimeType = mimeType;
		outMessage = null;
		try
		{
			outTextFile = new FileReader(fileName.trim());
			responseType = RESPONSE_TYPE_NORMAL;
			error = 0;
		}
		catch (IOException ex)
		{
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			responseType = RESPONSE_TYPE_ERROR;
			error = 404;
			outMessage = sw.getBuffer();
			outBinaryFile = null;
		}
	}

	/**
	 * Display a text file. Uses mime type ex.text/plain
	 *
	 * @param fileName the name of the file
	 * @param mimeType the mime/type for the response
	 */
	public void displayTextFile(ICobolVar fileName, ICobolVar mimeType)
	{
		_displayTextFile(fileName.toString().trim(), mimeType.toString().trim());
	}

	public void displayTextFile(ICobolVar fileName)
	{
		_displayTextFile(fileName.toString().trim(), "text/plain");
	}

	/**
	 * display error with specific code number
	 *
	 * @param errnum error number
	 * @param var error string
	 */
	public void displayError(int errnum, ICobolVar var)
	{
		displayError(errnum, var.toString().trim());
	}

	/**
	 * display error with specific code number
	 *
	 * @param errnum error number
	 * @param var error string
	 */
	public void displayError(int errnum, String var)
	{
		responseType = RESPONSE_TYPE_ERROR;
		error = errnum;
		// A null text still yields a body, "(null)".
		if (var != null)
		{
			outMessage = new StringBuffer(var);
		}
		else
		{
			outMessage = new StringBuffer("(null)");
		}
	}

	/**
	 * Redirect.
	 *
	 * @param var the redirect String
	 */
	public void redirect(ICobolVar var)
	{
		redirect(var, null);
	}

	/**
	 * Redirect with parameters.
	 *
	 * @param var the redirect String
	 * @param p the parameters
	 */
	public void redirect(ICobolVar var, HTTPData.Params p)
	{
		responseType = RESPONSE_TYPE_REDIRECT;
		error = 0;
		String strUrl = var.toString().trim();
		outMessage = new StringBuffer(strUrl);
		if (p != null)
		{
			// Parameters join an existing query with '&', or else start one. E.g. "page?a=1"
			// becomes "page?a=1&" followed by the encoded parameters.
			outMessage.append(strUrl.indexOf('?') >= 0 ? "&" : "?");
			p.getUrlencodedParameters(outMessage);
		}
	}

	public boolean isRedirect()
	{
		return responseType == RESPONSE_TYPE_REDIRECT;
	}

	/**
	 * Invalidate session.
	 */
	public void invalidateSession()
	{
		isSessionInvalid = true;
	}

	/**
	 * Checks if is session invalidated.
	 *
	 * @return true if session was invalidate else false
	 */
	public boolean isSessionInvalidated()
	{
		return isSessionInvalid;
	}

	private void getVarValue(ICobolVar var, StringBuffer sp)
	{
		StringBuffer sb = new StringBuffer();
		getVarValueRec(var, sb);
		// Leaves are concatenated first and trimmed as a whole, so padding inside the value is
		// kept and only the ends are trimmed.
		sp.append(sb.toString().trim());
	}

	private void getVarValueRec(ICobolVar var, StringBuffer sp)
	{
		Enumeration chldrn = var.getChildren();
		if (chldrn != null && chldrn.hasMoreElements())
		{
			while (chldrn.hasMoreElements())
			{
				getVarValueRec((ICobolVar) chldrn.nextElement(), sp);
			}
		}
		else
		{
			sp.append(var.toString());
		}
	}

	private void doHtmlProcess(Reader in, Map vars) throws IOException
	{
		if (Config.getProperty(".http.value_prefix_colon", false))
		{
			doHtmlProcessColon(in, vars);
		}
		else
		{
			doHtmlProcessPercent(in, vars);
		}
	}

	/**
	 * Placeholders are written %%NAME%% and looked up upper-cased, e.g. %%cust%% emits the value
	 * of CUST. An unknown name emits nothing, and an unterminated placeholder is copied as read.
	 */
	private void doHtmlProcessPercent(Reader in, Map vars) throws IOException
	{
		int c;
		while ((c = in.read()) >= 0)
		{
			if (c == '%')
			{
				if ((c = in.read()) == '%')
				{
					StringBuffer sb = new StringBuffer();
					while ((c = in.read()) >= 0 && c != '%')
					{
						sb.append((char) c);
					}
					if (c == '%')
					{
						if ((c = in.read()) == '%')
						{
							ICobolVar var = (ICobolVar) vars.get(sb.toString().toUpperCase());
							if (var != null)
							{
								getVarValue(var, outMessage);
							}
						}
						else
						{
							// The closing pair was incomplete, so the text is restored as it came,
							// including the character after the single '%'.
							outMessage.append('%');
							outMessage.append('%');
							outMessage.append(sb);
							outMessage.append('%');
							outMessage.append((char) c);
						}
					}
					else
					{
						outMessage.append('%');
						outMessage.append('%');
						outMessage.append(sb);
					}
				}
				else
				{
					outMessage.append('%');
					outMessage.append((char) c);
				}
			}
			else
			{
				outMessage.append((char) c);
			}
		}
	}

	private static boolean velteRaIdentifier(int c)
	{
		return Character.isJavaIdentifierPart((char) c) || c == '-';
	}

	/**
	 * Placeholders are a colon followed by identifier characters or '-', e.g. ":cust-id,". An
	 * unknown name is copied back unchanged, and the character that ends the name is written after
	 * it.
	 */
	private void doHtmlProcessColon(Reader in, Map vars) throws IOException
	{
		int c;
		while ((c = in.read()) >= 0)
		{
			if (c == ':')
			{
				if (velteRaIdentifier((c = in.read())))
				{
					StringBuffer sb = new StringBuffer();
					sb.append((char) c);
					while (velteRaIdentifier((c = in.read())))
					{
						sb.append((char) c);
					}
					ICobolVar var = (ICobolVar) vars.get(sb.toString().toUpperCase());
					if (var != null)
					{
						getVarValue(var, outMessage);
					}
					else
					{
						outMessage.append(':');
						outMessage.append(sb);
					}
				}
				else 
				{
					outMessage.append(':');
				}
				if (c >= 0) 
				{
					outMessage.append((char) c);
				}
			}
			else
			{
				outMessage.append((char) c);
			}
		}
	}

	private void addVar(ICobolVar var, Map vars)
	{
		// Names are stored upper-cased, and a later variable with the same name replaces an
		// earlier one. CDATA variables and ones without an identifier are not registered, but
		// their children still are.
		IXMLAttributes xml = var.getIXMLAttributes();
		String name;
		if (xml != null)
		{
			if (!xml.isCDATA() && (name = xml.getIdentifier()) != null)
			{
				vars.put(name.toUpperCase(), var);
			}
		}
		else
		{
			vars.put(var.getName().toUpperCase(), var);
		}
		Enumeration chldrn = var.getChildren();
		if (chldrn != null)
		{
			while (chldrn.hasMoreElements())
			{
				addVar((ICobolVar) chldrn.nextElement(), vars);
			}
		}
	}

	private java.io.File getTemplate(String name)
	{
		String fp = Config.getProperty(".http.html_template_prefix", "");
		if (!fp.equals(htmlPrefix))
		{
			htmlPrefix = fp;
			// An empty prefix, or one with no entries, searches a single folder from File.get("").
			if (htmlPrefix.length() > 0)
			{
				PathTokenizer st = new PathTokenizer(htmlPrefix);
				int tokenCount = st.countTokens();
				if (tokenCount > 0)
				{
					htmlPrefixArray = new java.io.File[tokenCount];
					for (int i = 0; i < tokenCount; i++)
					{
						htmlPrefixArray[i] = File.get(st.nextToken());
					}
				}
				else
				{
					htmlPrefixArray = new java.io.File[]
					{
						File.get("")
					};
				}
			}
			else
			{
				htmlPrefixArray = new java.io.File[]
				{
					File.get("")
				};
			}
		}
		// An unchanged prefix setting keeps the folders found for it before.

		for (int i = 0; i < htmlPrefixArray.length; i++)
		{
			// Folders are searched in order. In each, a name without an .htm or .html ending is
			// tried with .html, then .htm, then as given. E.g. "index" in A then B: A/index.html,
			// A/index.htm, A/index, then B/index.html.
			if (!name.endsWith(".htm") && !name.endsWith(".html"))
			{
				java.io.File f = new java.io.File(htmlPrefixArray[i], name + ".html");
				if (f.exists())
				{
					return f;
				}
				f = new java.io.File(htmlPrefixArray[i], name + ".htm");
				if (f.exists())
				{
					return f;
				}
			}
			java.io.File f = new java.io.File(htmlPrefixArray[i], name);
			if (f.exists())
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * process a template that contains place holder.
	 *
	 * @param txt the template string
	 * @param var ICobolVar that contains all the parameters for the template
	 * @return true if it can process template false;
	 */
	public boolean processHtmlString(ICobolVar txt, ICobolVar var)
	{
		Reader in = new StringReader(txt.toString());
		// Output is appended to any existing message, not replaced.
		if (Config.getProperty(".http.cgi_no_cache", true))
		{
			addOutHeader("Pragma", "no-cache");
		}
		outMimeType = Config.getProperty(".http.cgi_content_type", "text/html");
		IXMLAttributes xml;

		if (var != null)
		{
			xml = var.getIXMLAttributes();
		}
		else
		{
			xml = null;
		}

		if (outMessage == null)
		{
			outMessage = new StringBuffer();
		}

		HashMap vars = new HashMap();
		// Placeholders resolve only when var has non-CDATA XML attributes. With a null var, as
		// from cgiDisplay, no names are known.
		if (xml != null && !xml.isCDATA())
		{
			Enumeration chldrn = var.getChildren();
			if (chldrn != null && chldrn.hasMoreElements())
			{
				while (chldrn.hasMoreElements())
				{
					addVar((ICobolVar) chldrn.nextElement(), vars);
				}
			}
		}

		try
		{
			doHtmlProcess(in, vars);
			in.close();
			return true;
		}
		catch (IOException ex)
		{
			handleIOException(ex);
			return false;
		}
	}

	/**
	 * process a template that contains place holder.
	 *
	 * @param var must contain ICobolVar that contains all the parameters for the
	 * template. and xml tag must be Identifier
	 * @return true if it can process template false;
	 */
	public boolean processHtmlFile(ICobolVar var)
	{
		String fileName;
		IXMLAttributes xml = var.getIXMLAttributes();
		if (Config.getProperty(".http.cgi_no_cache", true))
		{
			addOutHeader("Pragma", "no-cache");
		}
		outMimeType = Config.getProperty(".http.cgi_content_type", "text/html");

		if (outMessage == null)
		{
			outMessage = new StringBuffer();
		}

		// With an identifier, the identifier names the template and the children fill it.
		// Otherwise the variable's own text names a file that is copied without substitution.
		if (xml != null && !xml.isCDATA() && (fileName = xml.getIdentifier()) != null)
		{
			Reader in = getPage(fileName);
			if (in != null)
			{
				HashMap vars = new HashMap();
				Enumeration chldrn = var.getChildren();
				if (chldrn != null && chldrn.hasMoreElements())
				{
					while (chldrn.hasMoreElements())
					{
						addVar((ICobolVar) chldrn.nextElement(), vars);
					}
				}
				try
				{
					doHtmlProcess(in, vars);
					in.close();
					return true;
				}
				catch (IOException ex)
				{
					handleIOException(ex);
					return false;
				}
			}
		}
		else
		{
			String name = var.toString().trim();
			Reader in = getPage(name);
			if (in != null)
			{
				char[] buff = new char[8 * 1024];
				try
				{
					int len;
					while ((len = in.read(buff)) > 0)
					{
						outMessage.append(buff, 0, len);
					}
					in.close();
					return true;
				}
				catch (IOException ex)
				{
					handleIOException(ex);
					return false;
				}
			}
		}
		// Also reached when the file is not found; the reason has already been appended to the
		// message.
		return false;
	}

	private Reader getPage(String fileName)
	{
		java.io.File inf = getTemplate(fileName);
		if (inf != null)
		{
			try
			{
				return new FileReader(inf);
			}
			catch (IOException ex)
			{
				handleIOException(ex);
			}
		}
		else
		{
			// A missing template is reported inside the response body, with the current prefix,
			// not as an error code.
			outMessage.append("File ");
			outMessage.append(fileName);
			outMessage.append(" doesn't exist.");
			outMessage.append("\nhttp.html_template_prefix=" + htmlPrefix);
			outMessage.append("\n");
		}
		return null;
	}

	private void handleIOException(IOException ex)
	{
		outMessage.append(ex.toString());
		outMessage.append("\nhttp.html_template_prefix=" + htmlPrefix);
		outMessage.append("\n");
	}

	/**
	 * Get Method of request.
	 *
	 * @return the method
	 */
	public String getMethod()
	{
		return requestMethod;
	}

	/**
	 * Sets the method.
	 *
	 * @param requestMethod the new method
	 */
	public void setMethod(String requestMethod)
	{
		this.requestMethod = requestMethod;
	}

	/**
	 * Get Content Type of request.
	 *
	 * @return the content type
	 */
	public String getContentType()
	{
		return contentType;
	}

	/**
	 * Sets the content type.
	 *
	 * @param contentType the new content type
	 */
	public void setContentType(String contentType)
	{
		// Lower-cased so the "xml" checks in acceptEx and displayEx ignore case; null becomes
		// empty.
		this.contentType = contentType != null ? contentType.toLowerCase() : "";
	}


	// =========================================================
	// Funzioni esposte a COBOL
	// =========================================================

	/**
	 * Get a single input parameter value; cobidx selects the occurrence of a
	 * repeated parameter (1-based).
	 *
	 * @return length of the value set, or -1 if the parameter does not exist
	 */
	public static int cgiGet(ICobolVar name, ICobolVar var, ICobolVar cobidx)
	{
		int result;
		HTTPHandler hndlr = get();
		Object value = hndlr.inputDataGet(name.toString().trim());
		// Occurrences 0 and 1 both select the first value, and a binary value exists only as
		// occurrence 1. An occurrence past the end sets the variable empty and returns 0. A
		// missing parameter returns -1 and leaves var untouched.
		int idx = cobidx == null ? 0 : cobidx.toint();
		if (value instanceof byte[])
		{
			if (idx <= 1)
			{
				var.set((byte[]) value);
				result = ((byte[]) value).length;
			}
			else
			{
				result = hndlr.set(var, "");
			}
		}
		else if (value instanceof String[])
		{
			String[] values = (String[]) value;
			if (idx <= 1)
			{
				result = hndlr.set(var, values[0]);
			}
			else
			{
				idx--;
				if (idx < values.length)
				{
					result = hndlr.set(var, values[idx]);
				}
				else
				{
					result = hndlr.set(var, "");
				}
			}
		}
		else if (value != null)
		{
			if (idx <= 1)
			{
				result = hndlr.set(var, value.toString());
			}
			else
			{
				result = hndlr.set(var, "");
			}
		}
		else
		{
			result = -1;
		}
		return result;
	}

	/**
	 * Accept from CurrentInput HTTP GET or POST
	 *
	 * @param var Variable da popolare
	 */
	public static void cgiAccept(ICobolVar var)
	{
		HTTPHandler hndlr = get();
		hndlr.accept(var);
	}

	/**
	 * process the variable as an html template file or as an html template string
	 *
	 * @param var variable that contains data to be written.
	 */
	public static void cgiDisplay(ICobolVar var)
	{
		HTTPHandler hndlr = get();
		IXMLAttributes xml = var.getIXMLAttributes();
		// Same test as processHtmlFile: a non-CDATA identifier selects a template file. Anything
		// else is treated as template text with no variables.
		if (xml != null && !xml.isCDATA() && xml.getIdentifier() != null)
		{
			hndlr.processHtmlFile(var);
		}
		else
		{
			hndlr.processHtmlString(var, null);
		}
	}

	/**
	 * append the text to the output using the cgi content type
	 *
	 * @param var text to be written.
	 */
	public static void cgiDisplay(String var)
	{
		HTTPHandler hndlr = get();
		if (Config.getProperty(".http.cgi_no_cache", true))
		{
			hndlr.addOutHeader("Pragma", "no-cache");
		}
		// This appends to the current message and, like the other CGI output, sets no-cache and
		// the CGI content type.
		hndlr.outMimeType = Config.getProperty(".http.cgi_content_type", "text/html");
		hndlr.display(var);
	}
}
