package com.veltera.rts;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Stack;

import org.xml.sax.SAXException;

/**
 * <B>JSONStream</B><BR>
 * provides write/read capability for JSON in a V3 style.
 */
public class JSONStream
	extends XMLStream
{
	private final          String  rootName;
	/**
	 * Negative means compact output with no newlines; zero gives newlines but no spaces; positive
	 * is the number of spaces added per nesting level. Replaced from configuration on each write.
	 */
	private int			   indentNumber = -1;	
	private final Charset charSet;
	private boolean toStdout;

	/**
	 * When hasDummyRoot is true, the identifier of the variable is used
	 * as the name of the dummy root.
	 */
	public JSONStream(ICobolVar var,ICobolVar hasDummyRoot,Charset cs) {
		super(var);
		final String s = (hasDummyRoot != null)?hasDummyRoot.toString():"";
		charSet = cs;
		// Any value Config.isTrue accepts turns on the dummy root; a null flag variable becomes an
		// empty string and leaves it off.
		if (Config.isTrue(s)) {
			IXMLAttributes attrs = var.getIXMLAttributes();
			rootName =  attrs.getIdentifier();
		} else {
			rootName = null;
		}
	}

	public JSONStream(ICobolVar var,ICobolVar hasDummyRoot,ICobolVar charsetName) {
		// The charset name is trimmed because COBOL fields are space padded; an unknown name makes
		// Charset.forName throw before any output is opened.
		this(var,hasDummyRoot, charsetName != null?Charset.forName(charsetName.toString().trim()):null);
	}
	
	public JSONStream(ICobolVar var,ICobolVar hasDummyRoot) {
		this(var,hasDummyRoot,(Charset)null);
	}

	/**
	 * Constructor that uses just a variable
	*/
	public JSONStream(ICobolVar var) {
		this(var, null);
	}
	private void eol(PrintWriter out) {
		if (indentNumber >= 0) {
			out.println("");
		}
	}
	private void spaces(PrintWriter out,int indnt) {
		if (indentNumber > 0) {
			for (int i=0;i<indnt;i++) {
				out.print(' ');
			}
		}
	}
	
	private boolean dummyRoot() {
		return rootName != null;
	}
	
	public int readFromStream(InputStream in) {
		// The node stack is rebuilt on every read. For an array-only record the parent is pushed
		// first, so the parser's elements land inside the array item.
		varStack = new Stack();

		ICobolVar var = arrayOnly();
        if (var != null) {
        	pushNode(var.getIParent(),null);
    		pushNode(var, null);
        } else {
    		pushNode(xmlVar,null);
        }
		try {
			SAJParser sajParser = new SAJParser();
			sajParser.parse(in,this,rootName,charSet);
			return XML_SUCCESS;
		} catch (IOException ex) {
			throw new VelteraRuntimeException(ex);
		} catch (SAXException ex) {
			// A SAX error wrapping another exception is unwrapped so the inner cause becomes the
			// internal-error message.
			if (ex.getException() != null) {
				throw new VelteraRuntimeException(ex.getException());
			} else {
				throw new VelteraRuntimeException(ex);				
			}
		}
	}

	// no transformer is used for JSON output
	protected void createTransformerHandler() {
	}
	
	public void setPrintWriter(PrintWriter pw) {
		out = pw;
		toStdout = false;
	}
	/**
	 * Opens the output on the given file, or on standard output
	 * when the file name is null.
	 */
	public void setFileName(String fn) {
		// Names are trimmed first. A missing or unopenable file maps to error 130, other IO
		// failures to 133.
		toStdout = fn == null;
		if (fn != null) {
			try {
				if (charSet != null) {
					out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fn.trim()),charSet));
				} else {
					out = new PrintWriter(new FileWriter(fn.trim()));
				}
			} catch (FileNotFoundException ex) {
				throw new VelteraRuntimeException(130,ex.getMessage());
			} catch (IOException ex) {
				throw new VelteraRuntimeException(133,ex.getMessage());
			}
		} else {
			// stdout
			out = new PrintWriter(System.out);
		}

		createTransformerHandler();
	}

	// our own simplistic json string escape
	private String JSEscape(String s) {
		StringBuffer Return = new StringBuffer();
		int len = s.length();
		for (int i=0;i<len;i++) {
			char c;
			switch (c=s.charAt(i)) {
				case '\0' : 
					// NUL and other control characters below 0x20 without a short escape are
					// written as unicode escapes.
					Return.append("\\u0000"); 
					break;
				case '\b' : 
					Return.append("\\b"); 
					break;
				case '\t' : 
					Return.append("\\t"); 
					break;
				case '\n' : 
					Return.append("\\n"); 
					break;
				case '\f' : 
					Return.append("\\f"); 
					break;
				case '\r' : 
					Return.append("\\r"); 
					break;
				case '"' : 
					Return.append("\\\""); 
					break;
				case '\\' : 
					Return.append("\\\\"); 
					break;
				default: 
					if (c < 0x20) {
						Return.append(String.format("\\u%04x", (int) c));
						break;
					}
					Return.append(c);
					break;
			}
		}
		return Return.toString();
	}

	/**
	 * A JSON of only an array has no attributes, no children apart from possible
	 * array elements and only one element at top
	 * @return the array element, or null if the structure is not array-only
	 */
	private ICobolVar arrayOnly() {
		ICobolVar var = null;
		final IXMLAttributes attrs = xmlVar.getIXMLAttributes();
		// Qualifies only when the root has no identifier and exactly one child, which has no
		// identifier and has dimensions.
		if (attrs == null || attrs.getIdentifier().length() == 0) {
			int cnt = 0;
			final Enumeration chldrn = xmlVar.getChildren();
		    while (chldrn.hasMoreElements()) {
		    	var = (ICobolVar)chldrn.nextElement();
		    	cnt++;
		    }
		    if (cnt == 1) {
		    	final IXMLAttributes attrs2 = var.getIXMLAttributes();
		    	if ((attrs2 == null || attrs2.getIdentifier().length() == 0)
		    		&& var.getDimensions() != null) {
		    		return var;
		    	}
		    }
		}
        return null;
	}

	public int write() {
		// Configuration is reread so indentation, trimming and empty-element settings apply to
		// this write only.
		this.readConfiguration();
		if (out == null) {
			setOutputStream(System.out);
			toStdout = true;
		}
		ICobolVar var = arrayOnly();
        if (var != null) {
			possibleArray(var,null,indentNumber);
        } else if (dummyRoot()) {
			writeObject(xmlVar,null,indentNumber);
        } else {
        	out.print('{');
            eol(out);
            writeObject(xmlVar,null,indentNumber);
            eol(out);
            out.print('}');
        }
		// Output is closed (only flushed when it is standard output for want of a file name or
		// writer) and dropped after writing, so each write needs a new file name or writer; this
		// also closes a writer set on System.out.
		if (out != null) {
			if (toStdout) {
				out.flush();
			} else {
				out.close();
			}
		}
		out = null;
		return XML_SUCCESS;
	}
	/**
	 * Writes the variable as a named member, or only its content
	 * when it is the dummy root.
	 * The variable must have xml attributes.
	 */
	private void writeObject(ICobolVar var,int dim[],int indent) {
		final IXMLAttributes attrs = var.getIXMLAttributes();
		if (attrs == null) {
			throw new IllegalArgumentException(var.getName());
		}
		// With a dummy root the root's own name is not printed, and its content becomes the whole
		// document without extra braces.
		if (dummyRoot() && var == xmlVar){
			possibleArray(var,dim,indent + indentNumber);
		} else {
			String id = attrs.getIdentifier();
			spaces(out,indent);
			out.print('"');
			out.print(id);
			out.print('"');
			out.print(':');
			// this now generates the object / array or value
			possibleArray(var,dim,indent + indentNumber);
		}

	}

	/**
	 *  If we're writing a array[1]  [2] is tricky. Looping
	 * needs access to next dimension and when its finished
	 * loops have to be closed
	 * @param var
	 * @param dimIdx is the dimension to loop over
	 * @param dim the current subscripts
	 * @param indent
	 */
	private void writeArray(ICobolVar var,int dimIdx,int dim[],int indent) {
		// dim has the original field dimensions
		int myDim[] = var.getDimensions();
		out.print('[');
		// need to walk the tree down this dimension
		if (myDim[dimIdx] > 0) {
			boolean isObject = isObject(var);
			// Subscripts are 1-based. With a size of 3, items 1, 2 and 3 are written, separated by
			// commas, with no trailing comma.
			for (int i=1;;i++) {
				if (isObject) {
					eol(out);
					spaces(out,indent);
					out.print('{');
					eol(out);				
				}
				dim[dimIdx] = i;
				writeChildren(var,dim,indent + indentNumber);
				if (isObject) {
					eol(out);
					spaces(out,indent);
					out.print('}');
				}
				if (i == myDim[dimIdx]) {
					break;
				}
				out.print(',');
			}
			// Leaves the subscript at the last index after the loop.
			dim[dimIdx] = myDim[dimIdx];
			if (isObject) {
				eol(out);
				spaces(out,indent - indentNumber);
			}
		}
		out.print(']');
	}
	
	private void possibleArray(ICobolVar var,int dim[],int indent) {
		int myDim[] =  var.getDimensions();
		if (dim == null) {
			if (myDim == null) {
				if (isObject(var)) {
					out.print('{');
					eol(out);
					writeChildren(var,dim,indent);
					eol(out);
					spaces(out,indent - indentNumber);
					out.print('}');	
				} else {
					writeChildren(var,dim,indent);							
				}
			} else {
				// A top-level array starts with a one-element subscript array, looping over
				// dimension 0.
				dim = new int[1];
				writeArray(var,0,dim,indent);
			}
		} else if (dim.length == myDim.length) {
			// done
			if (isObject(var)) {
				out.print('{');
				eol(out);
				writeChildren(var,dim,indent);
				eol(out);
				spaces(out,indent);
				out.print('}');	
			} else {
				writeChildren(var,dim,indent);							
			}
		} else {
			// need to loop thru
			int newDim[] = new int[myDim.length];
			for (int i=0;i< dim.length;i++) {
				newDim[i] = dim[i];
			}
			dim = newDim;
			writeArray(var,myDim.length - 1,dim,indent);
		}
	}

	private void writeValue(ICobolVar var) {
		if (var instanceof INumericVar) {
			// numerics are never actually trimmed
			out.print(var.toString());
		} else {
			out.print('"');
			String s = var.toString();
			if (rtrim) {
				s = Factory.rightTrim(s);
			}
			out.print(JSEscape(s));
			out.print('"');
		}
	}

	private ICobolVar getNextElement(Enumeration e,int dim[]) {
		while (e.hasMoreElements()) {
			ICobolVar cv = (ICobolVar)e.nextElement();
			// Skipped elements are judged at the current subscripts, so the same child may be
			// omitted in one occurrence and written in another.
			if (omitEmptyElements && isEmpty(cv,dim)) continue;
			// Attributes are not written, so they are skipped here and get no comma.
			IXMLAttributes attrs = cv.getIXMLAttributes();
			if (attrs != null && attrs.isAttribute()) continue;
			return cv;
		}
		return null;		
	}
	/**
	 * 
	 * @param var the caller view of the variable, i.e. the ICobolVar in
	 * the record that is at current level, but not yet subscripted
	 * @param dim the passed-in dimensions so far.
	 * @param indent
	 */
	private void writeChildren(ICobolVar var,int dim[],int indent) {
		final Enumeration chldrn = var.getChildren();
		if (chldrn == null) return;
		// Leading commas are avoided by fetching the first kept child before the loop and printing
		// the separator only when another child follows.
		ICobolVar child = getNextElement(chldrn,dim);
		if (child == null) return;
		String id;
		for (;;) {
			final IXMLAttributes attrs = child.getIXMLAttributes();
			if (attrs != null) {
				if (attrs.isAttribute()) {
					// ignore attributes
				} else if ((id = attrs.getIdentifier()) == null) {
					// this should be signalled as an error, since opening tag has no name
					throw new VelteraRuntimeException(3,"Invalid json struct:" + child.getName());
				} else {
					writeIdentified(id,child,dim,indent);
				}
			} else {
				final Enumeration myChldrn = child.getChildren();
				if (myChldrn != null && myChldrn.hasMoreElements()) {
					// recurse into same
					possibleArray(child,dim,indent);
				} else {
					if (dim != null) {
						// A leaf without attributes inside an array is read at the current
						// subscripts.
						child = child.intIAt(dim);
					}
					writeValue(child);
				}
			}
			// move to next
			child = getNextElement(chldrn,dim);
			if (child == null) return;
			out.print(',');
			eol(out);
		}
	}

	/**
	 * An item counts as an object when any direct child has xml attributes; attribute-less
	 * children alone mean a value or array.
	 */
	private static boolean isObject(ICobolVar var) {
		final Enumeration chldrn = var.getChildren();
		ICobolVar child;
		while (chldrn.hasMoreElements()) {
			child = (ICobolVar)chldrn.nextElement();
			IXMLAttributes attrs = child.getIXMLAttributes();
			if (attrs == null) continue;
			return true;
		}
		return false;
	}
	
	private void writeIdentified(String id,ICobolVar var,int dim[],int indent) {
		if (isObject(var)) {
			writeObject(var,dim,indent);
		} else {
			spaces(out,indent);
			out.print('"');
			out.print(id);
			out.print('"');
			out.print(':');
			possibleArray(var,dim,indent);
		}
	}
	
	/**
	 * This applies to OUTPUT only. No formatting to input file
	 */
	protected void readConfiguration() {
		indentNumber = Config.getProperty(".jsonstream.indent_number",-1);
		omitEmptyElements = Config.getProperty(".jsonstream.omit_empty_elements",false);
		rtrim = Config.getProperty(".jsonstream.rtrim",false);		
	}
}
