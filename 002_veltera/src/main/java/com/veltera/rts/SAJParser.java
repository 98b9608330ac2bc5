package com.veltera.rts;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/*
 * JSON parser firing SAX events.
 * Allows light weight, memory efficient parsing of big JSON files
 */
public class SAJParser {

	/** 
	 * Specification of parser enriched with data types
	 * @see DefaultHandler
	 */
	public abstract static class Handler extends DefaultHandler
	{
		/**
		 * SAX characters events
		 * @param ch The characters.
		 * @param start The start position in the character array.
		 * @param length The number of characters to use from the character array.
		 * @param type The characters JSON type
		 * @see ElementType
		 * @see DefaultHandler#characters(char[], int, int)
		 */
		public abstract void characters (char[] ch, int start, int length, ElementType type)
		throws SAXException;
	}
	static class EndOfFileException extends IOException
	{
		
	}
	public enum ElementType { STRING, NUMERIC, BOOLEAN };
	// char protected container
	static class MyCharBuffer
	{
		private char buffer[] = new char[8];
		private int len;
		public void append(char c)
		{
			if (len == buffer.length) {
				char nbuff[] = new char[len <<1];
				System.arraycopy(buffer, 0, nbuff, 0, len);
				buffer = nbuff;
			}
			buffer[len ++] = c;
		}
		public int length()
		{
			return len;
		}
		public char[] array()
		{
			return buffer;
		}
		public String toString()
		{
			return new String(buffer,0,len);
		}
	}
	
	// empty attributes passed to the SAX handler
	private Attributes dummyAttr = new AttributesImpl();
	private String rootName;
	
	// line and column position in the JSON input
	private int line = 1, col = 0;
	
	// character lookup using for unget
	private int _lookup = -1;
	
	// the JSON input stream data
	private Reader input;
	
	// the event handler
	private DefaultHandler handler;
	
	// fire invalid char error
	private void exceptionChar (int c) throws SAXException
	{
		throw new SAXException ("Unxpected character '" + (char)c + "' line=" + line + ", col=" + col);
	}
	
	// mono level only
	private void ungetChar (char c)
	{
		// Only one character of look-ahead is kept; a second unget before a read is an internal
		// error.
		if (_lookup < 0) {
			_lookup = c;
		} else throw new RuntimeException ("Internal error: lookup > 1!");
	}
	
	private char getChar () throws IOException
	{
		return getChar (false);
	}
	
	// read a char from the input, throw EOF exception
	private char getChar (boolean keepSpaces) throws IOException
	{
		// A pending unget character is returned as is, even when it is whitespace and keepSpaces
		// is false.
		if (_lookup >= 0) {
			int c = _lookup;
			_lookup = -1;
			return (char)c;
		} else 	{
			int c;
			// Any character at or below ' ' (space, tab, CR, '\n' and control codes) is skipped
			// unless keepSpaces is set, as inside strings; '\n' also moves the line counter.
			while ((c = input.read()) >= 0)
			{
				if (c == '\n') {
					line ++;
					col = 1;
					if (keepSpaces) return (char)c;
				} else {
					col ++;
					if (c > ' ' || keepSpaces) return (char)c;
				}
			}
			// The reader is closed here, so after end of input the parser cannot be reused on the
			// same stream.
			input.close();
			throw new EndOfFileException();
		}
	}
	
	// loosed conformance to JSON numerical format!!!
	// we need not to buid double or long language types that are uselss for this runtime
	// we need only to check the characters to accept (loose conformance)
	private MyCharBuffer getNumber(char c) throws IOException, SAXException {
		MyCharBuffer Return = new MyCharBuffer();
		if (c == '-' || (c >= '0' && c <= '9'))
		{
		  Return.append(c);
		  // Integer part
		  while ((c=getChar()) >= '0' && c <= '9') Return.append(c);
		  // Float part
		  if (c == '.')
		  {
			Return.append( c );
			while ((c=getChar()) >= '0' && c <= '9') Return.append (c);
		  }
		  // Exponent
		  if (c == 'e' || c == 'E') {
			Return.append(c);
			if ((c=getChar()) == '+' || c == '-')
			{
			  Return.append(c);
			  c=getChar();
			}
			// The exponent may have no digits, so "1e" or "2E+" is accepted; the format check is
			// loose by design.
			while (c >= '0' && c <= '9') {
			  Return.append(c);
			  c=getChar();
			}
		  }
		  // The number ends at the first character that does not fit, and that character is pushed
		  // back so the caller sees it as the next token. An input ending right after a number
		  // raises EndOfFileException instead.
		  ungetChar(c);
		} else exceptionChar (c);
		return Return;
	}

	// strings can have invalid UTF 8 characters, we check here only escaped sequences
	private MyCharBuffer getString(char c) throws IOException, SAXException 
	{
		MyCharBuffer Return = new MyCharBuffer();
		if (c == '\"')
		{
		  try {
			// keepSpaces is true so blanks and newlines inside the string are kept.
			while((c=getChar(true)) != '\"') {
			  if (c == '\\')
			  {
				// The escape letter is read without keepSpaces, so "\ n" skips the blank and is
				// taken as "\n".
				switch(c=getChar())
				{
				  case '\"' :
				  case '\\' :
				  case '/' :
					Return.append(c); break;
				  case 'b' :
					Return.append('\b'); break;
				  case 'f' :
					Return.append('\f'); break;
				  case 'n' :
					Return.append('\n'); break;
				  case 'r' :
					Return.append('\r'); break;
				  case 't' :
					Return.append('\t'); break;
				  case 'u' :
					// Unicode 
					char chr = 0;
					for (int i=0; i<4; i++)
					{
					  // Four hex digits build one UTF-16 unit, e.g. "00e9" gives 0*4096 + 0*256 +
					  // 14*16 + 9 = 233. Surrogate pairs come through as two separate units.
					  chr*=16;
					  switch(c=getChar())
					  {
						case '0' :
						case '1' :
						case '2' :
						case '3' :
						case '4' :
						case '5' :
						case '6' :
						case '7' :
						case '8' :
						case '9' :
						  // Which also means that c=>'0' && c<='9'
						  chr += (c - '0');
						  break;
						case 'A' :
						case 'B' :
						case 'C' :
						case 'D' :
						case 'E' :
						case 'F' :
						  // Which also means that c=>'A' && c<='F'
						  chr += (c - 'A' + 10);
						  break;
						case 'a' :
						case 'b' :
						case 'c' :
						case 'd' :
						case 'e' :
						case 'f' :
						  // Which also means that c=>'a' && c<='f'
						  chr += (c - 'a' + 10);
						  break;
						default  :
						  exceptionChar (c);
					  }
					}
					Return.append(chr); 
					break;
				  default:
					exceptionChar (c);
				}
			  } else Return.append (c);
			}
		  } catch (EndOfFileException e) {
			throw new SAXException("Unclosed string");
		  }
		}
		else exceptionChar (c);
		return Return;
	}
	
	// Hook for Handler 
	private void characters (char[] ch, int start, int length, ElementType type) 
	throws SAXException 
	{
		// A plain DefaultHandler gets the text without its JSON type, so handlers that need the
		// type must extend Handler.
		if (handler instanceof Handler) {
			((Handler)handler).characters (ch, start, length, type);
		} else {
			handler.characters (ch, start, length);
		}
	}
	private void getValue(char c) throws IOException, SAXException
	{
		MyCharBuffer buff;
		switch (c)
		{
			case '{' : getObject(c);
			break;
			case '\"' : buff = getString(c);
			// The array may be longer than the data, so handlers must honour the length argument.
			characters (buff.array(),0, buff.length(), ElementType.STRING);
			break;
			case 't' : if ((c=getChar()) == 'r' && (c=getChar()) == 'u' && (c=getChar()) == 'e')
			characters (new char[] {'t','r','u','e'},0, 4, ElementType.BOOLEAN);
			else exceptionChar (c);
			break;
			case 'f' : if ((c=getChar()) == 'a' && (c=getChar()) == 'l' && (c=getChar()) == 's' && (c=getChar()) == 'e')
			characters (new char[] {'f','a','l','s','e'},0, 5, ElementType.BOOLEAN);
			else exceptionChar(c);
			break;
			case 'n' : if ((c=getChar()) == 'u' && (c=getChar()) == 'l' && (c=getChar()) == 'l')
			characters (new char[] {'n','u','l','l'},0, 4, ElementType.STRING);
			else exceptionChar(c);
			break;
			case '-' :
			case '0' :
			case '1' :
			case '2' :
			case '3' :
			case '4' :
			case '5' :
			case '6' :
			case '7' :
			case '8' :
			case '9' :
			buff = getNumber(c);
			characters (buff.array(),0, buff.length(), ElementType.NUMERIC);
			break;
			default :
			exceptionChar(c);
			break;
		}
	}
	private void getArray(String name) throws IOException, SAXException
	{
		char c;
		// Each array item becomes its own element named after the enclosing key, e.g. "a":[1,2]
		// gives <a>1</a><a>2</a>. A nested array reuses the same name and wraps no extra element.
		while ((c = getChar()) != ']')
		{
			handler.startElement("", name, name, dummyAttr);
			if (c == '[') getArray(name); 
			else getValue(c);
			handler.endElement("", name, name);
			// Anything but ',' ends the loop, and the check below then requires ']'.
			if ((c = getChar()) != ',') break; 
		}
		if (c != ']') exceptionChar (c);
	}
	private void getObject(char c) throws IOException, SAXException
	{
		for (;;)
		{
			c = getChar();
			if (c != '}')
			{
				String name = getString(c).toString();
				if ((c = getChar()) == ':')
				{
					// An array value fires no element of its own, only one element per item.
					if ((c=getChar()) == '[') getArray(name);
					else {
						handler.startElement("", name, name, dummyAttr);
						getValue(c);
						handler.endElement("", name, name);
					}
				} else exceptionChar (c);
			} else {
				// An empty object, or a '}' right after a comma, is pushed back so the check below
				// closes the object; so {"a":1,} is accepted.
				ungetChar(c);
			}
			if ((c = getChar()) == ',') continue;
			else if (c == '}') break;
			else exceptionChar (c);
		}
	}

	/** 
	 *  Starts the parser analyzing input and firing SAX events. 
	 *  SAX events have no namespace, root element is fired only if name != null 
	 *  @param in the input stream
	 *  @param dh a {@link DefaultHandler}
	 *  @param rName the document root name or null
	 *  @param cs the input stream character set or null
	 *  @see DefaultHandler
	 *  @see Charset
	 */
	public void parse (InputStream in, DefaultHandler dh, String rName, Charset cs) 
			throws IOException, SAXException 
	{
		if (cs == null) parse (new InputStreamReader(in), dh, rName);
		else parse (new InputStreamReader(in, cs), dh, rName);
	}
	
	/** 
	 *  Starts the parser analyzing input and firing SAX events. 
	 *  SAX events have no namespace, root element is fired only if name != null
	 *  @param in the reader
	 *  @param dh a {@link DefaultHandler}
	 *  @param rName the document root name or null
	 *  @see DefaultHandler
	 */
	public void parse(Reader in, DefaultHandler dh, String rName) 
			throws IOException, SAXException {
		
		char c;
		input = in;
		rootName = rName;
		handler = dh;
		try {
			// The first character is read before startDocument, so an empty or all-blank input
			// fires no events and only "Void JSON file!".
			c = getChar();
			handler.startDocument();
			if (rootName != null) handler.startElement("", rootName, rootName, dummyAttr);
			try {
				switch (c) {
					// A top-level array uses "" as the element name for each item.
					case '[' : getArray("");
					break;
					case '{' : getObject(c);
					break;
					default : 
						exceptionChar (c);
				}
			} catch (EndOfFileException e) {
				throw new SAXException ("Unexpected end of JSON input line=" + line + ", col=" + col);
			}
			if (rootName != null) handler.endElement("", rootName, rootName);
			handler.endDocument();
		} catch (EndOfFileException eof) {
			throw new SAXException ("Void JSON file!");
		}
	}
}
