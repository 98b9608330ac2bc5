/*
 * Maps XML to and from a tree of COBOL items whose XML attributes (IXMLAttributes) give element
 * names, namespaces and roles. Reading parses with SAX into this handler: readFromStream pushes a
 * frame for the root, and startElement, characters and endElement match each tag against child
 * items, filling attribute values and text at the current subscripts. Writing walks the tree
 * through scanElement and writeElement0, which expand OCCURS tables and send SAX events to a
 * TransformerHandler serializing to the current writer. With SOAP reference resolution on, reads
 * first inline href-linked elements through a DOM pass, and writes move nested SOAP arrays out as
 * id-linked elements. In file mode the input is also kept so that readKey, startKey and
 * getSchemaLocation can work on a DOM of it.
 */
package com.veltera.rts;

import com.veltera.types.CobolVar;
import com.veltera.types.PicX;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to import/export XML to/from a CobolVar.
 * The CobolVar structure is directed by a XML paragraph.
 */
public class XMLStream extends DefaultHandler {
	static final String rcsid = "$Id: XMLStream.java 24947 2017-12-18 15:06:10Z devuser $";
	/**
	 * Returned by the read and write methods that complete; failures surface as
	 * VelteraRuntimeException instead of a code.
	 */
	static final int XML_SUCCESS = 1;
	static final int XML_BAD_ARGUMENT = -1;

	/**
	 * Records a deferred group that was reference in SOAP with RPC encoding.
	 */
	private class DeferredElement {
		ICobolVar var;
		/**
		 * Copied because scanElement reuses and changes one subscript array while it loops, and
		 * this element is written only later.
		 */
		int[] dim;
		boolean[] flags;
		String href;
		DeferredElement(ICobolVar var, int[] dim, boolean flags[], String href) {
			this.var = var;
			if (dim != null) {
				this.dim = new int[dim.length];
				System.arraycopy(dim, 0, this.dim, 0, dim.length);
			}
			this.flags = flags;
			this.href = href;
		}
		/**
		 * Writes the queued item with an id attribute equal to the href set on its parent element;
		 * level 5 keeps writeElement from flushing the queue again, since only level 3 does that.
		 */
		void write() throws SAXException {
			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute("", "", "id", "CDATA", href);
			writeElement(var, dim, flags, 5, 0, atts);
		}
	}
	/**
	 * Helps resolving SOAP references with RPC encoding.
	 */
	private static class XMLReferenceResolver {
		private Document document;
		/**
		 * Parses the whole input into a DOM up front; any parse or configuration error is rethrown
		 * as VelteraRuntimeException.
		 */
		XMLReferenceResolver(InputStream in) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// external entities are not resolved
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource is = new InputSource(in);
				this.document = builder.parse(is);
			} catch (ParserConfigurationException e) {
				throw new VelteraRuntimeException(e);
			} catch (SAXException e) {
				throw new VelteraRuntimeException(e);
			} catch (IOException e) {
				throw new VelteraRuntimeException(e);
			}
		
		}
		
		/**
		 * Inlines every href-linked element, then serializes the DOM back to bytes so that the SAX
		 * pass reads the resolved document.
		 */
		InputStream resolveReferences() {
			Element rootElement = document.getDocumentElement();
			// The index path starts as {0} for the root; each level down appends the child's
			// position in its parent's childNodes.
			resolveReferences(rootElement, new int[] {0});
			TransformerFactory transformerFactory = SAXTransformerFactory.newInstance();
			try {
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource( document );
			    ByteArrayOutputStream out = new ByteArrayOutputStream();
			    StreamResult result = new StreamResult( out );
			    transformer.transform( source, result );
			    out.close();
			    return new ByteArrayInputStream(out.toByteArray());
			} catch (IOException e) {
				throw new VelteraRuntimeException(e);
			} catch (TransformerException e) {
				throw new VelteraRuntimeException(e);
			}
		}
		
		/**
		 * An element with href="#x" is replaced by the element carrying id="x", found by searching
		 * forward from this element's position; then the element's children are walked with the
		 * index path extended by one.
		 */
		void resolveReferences(Element element, int[] idxs) {
			String href = element.getAttribute("href");
			if (href != null && href.startsWith("#")) {
				href = href.substring(1);
				int[] newIdxs = new int[idxs.length];
				System.arraycopy(idxs, 0, newIdxs, 0, idxs.length);
				// The search starts in the parent just after this element's position, so only
				// later siblings, and then later siblings of each ancestor, are searched.
				Element elemById = getElementById((Element)element.getParentNode(), href, newIdxs);
				if (elemById != null) {
					elemById.removeAttribute("id");
					String tagName = elemById.getTagName();
					int idx = tagName.indexOf(':');
					// A prefixed tag such as p:item is renamed to plain item with no namespace, so
					// the SAX pass matches it by local name.
					if (idx >= 0) {
						tagName = tagName.substring(idx+1);
						document.renameNode(elemById, null, tagName);
					}
					
					// The referenced element takes the place of the href element; DOM replaceChild
					// first detaches it from its old position, since a node has one parent.
					element.getParentNode().replaceChild(elemById, element);
					// Resolved again at the same index path because it now sits where the href
					// element was, and its own hrefs still need resolving.
					resolveReferences(elemById, idxs);
				}
			} 
				
			NodeList childNodes = element.getChildNodes();
			// One array is reused for every child, its last slot set to the child's position; text
			// nodes take positions too, matching getElementById's loop over childNodes.
			int[] newIdxs = new int[idxs.length + 1];
			System.arraycopy(idxs, 0, newIdxs, 0, idxs.length);
			for (int i = 0; i < childNodes.getLength(); i++) {
				newIdxs[idxs.length] = i;
				org.w3c.dom.Node node = childNodes.item(i);
				if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
					resolveReferences((Element)node, newIdxs);
			}
		}
		
		/**
		 * Searches the subtrees of element's children after position idxs[last], then climbs one
		 * level and repeats. For idxs {0,3,5} it checks children 6 onward, then the grandparent's
		 * children 4 onward with {0,3}.
		 */
		Element getElementById(Element element, String id, int[] idxs) {
			NodeList nodes = element.getChildNodes();
			int len = nodes.getLength();
			for (int i = idxs[idxs.length-1] + 1; i < len; i++) {
				org.w3c.dom.Node node = nodes.item(i);
				if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
					Element found = getElementById((Element)node, id);
					if (found != null)
						return found;
				}
			}
			// The caller passes one index per ancestor level, so this array shrinks by one each
			// time the search climbs. If the id is never found, the search stops at the root.
			if (idxs.length < 2 || !(element.getParentNode() instanceof Element))
				return null;
			int[] newIdxs = new int[idxs.length - 1];
			System.arraycopy(idxs, 0, newIdxs, 0, newIdxs.length);
			return getElementById((Element) element.getParentNode(), id, newIdxs);
		}
		
		/**
		 * Depth-first preorder search: the element itself is tested before its children, and the
		 * first match in document order wins.
		 */
		Element getElementById(Element element, String id) {
			if (id.equals(element.getAttribute("id")))
				return element;
			NodeList nodes = element.getChildNodes();
			int len = nodes.getLength();
			for (int i = 0; i < len; i++) {
				org.w3c.dom.Node node = nodes.item(i);
				if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
					Element found = getElementById((Element)node, id);
					if (found != null)
						return found;
				}
			}
			return null;
		}
	}
	/**
	 * Root of the item tree; the constructor guarantees it has XML attributes.
	 */
	protected ICobolVar xmlVar;
	/**
	 * Writer used by write; set to null after each write, so each write needs a new output unless
	 * it defaults to System.out.
	 */
	protected PrintWriter out;
    /**
     * When true, items whose text is empty are not written; reread from configuration on each
     * write.
     */
    protected boolean omitEmptyElements = true;
    /**
     * When true, written text loses trailing spaces, and binary values lose trailing space bytes
     * before encoding.
     */
    protected boolean rtrim;
	/**
	 * Read from configuration by each read and each write; a write turns it off when the root is
	 * not a SOAP envelope.
	 */
	protected boolean resolveRefs;
	/**
	 * Counter shared by the generated namespace prefixes (ns1, ns2, …) and href ids (itemId1, …);
	 * it only grows, so numbers keep rising across writes on one stream.
	 */
	private int prog;
	/**
	 * Prefix-to-URI map used by tagcmp and the SOAP checks; reads add fixed xmlns: attribute items
	 * in pushNode and drop them when their element ends, and writes add the root's xmlns:
	 * attributes.
	 */
	private Map globalNamespaces = new HashMap();
	/**
	 * Nested SOAP arrays queued by writeElement0, written after the enclosing level-3 element
	 * ends.
	 */
	private List<DeferredElement> deferredElements = new ArrayList<DeferredElement>();
    /**
	 * This is a Stack of Node instances
	 */
	protected Stack varStack;
	/**
	 * Frame of the element that closed last; if the very next start tag has the same name,
	 * startElement reopens it for the next occurrence.
	 */
	private Node last;
	/**
	 * SAX serializer, rebuilt each time an output target is set.
	 */
	private TransformerHandler hd;
    /**
     * Copied into the serializer only when the handler is created, so properties must be set
     * before the output is chosen.
     */
    private Properties outputProperties;
    /**
     * When true, base64 or hex items are written as xop Include references instead of text.
     */
    private boolean mtomEnabled;
    /**
     * Items written as MTOM attachments, keyed attachment-1, attachment-2, … in the order they
     * were written.
     */
    private Map<String, ICobolVar> mtomItems = new HashMap<String,ICobolVar>();
	private boolean fileMode;
	/**
	 * When true, write flushes the writer instead of closing it.
	 */
	private boolean outIsStdout;
	private byte[] keptInput;
	/**
	 * Built lazily from keptInput by keptDocument(); reset whenever new input is kept.
	 */
	private Document keptDocument;
	/**
	 * Next 0-based element index per lower-cased key name, used by readKey and set by startKey.
	 */
	private Map<String, Integer> keyPositions = new HashMap<String, Integer>();
	private String schemaLocation;
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * Creates a new XMLStream object for an XML file.
	 *
	 * @param v root of the COBOL aggregate that will contain XML tags.
	 * @param fileMode the stream serves an XML file: each record is written without an XML
	 * declaration, and the document read last is kept for reads by key and its schema location
	 * @param lineAdv the output is indented: each element on its own line and a line separator
	 * after the record, so records written one after another can be read back one at a time
	 */
	public XMLStream(ICobolVar v, boolean fileMode, boolean lineAdv) {
		this(v);
		this.fileMode = fileMode;
		// Set before any output exists, since output properties reach the serializer only when
		// createTransformerHandler runs.
		if (fileMode)
			setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		if (lineAdv)
			setOutputProperty(OutputKeys.INDENT, "yes");
	}

	/**
	 * Tells whether the last read got to the end of its document element. A read that fails
	 * after that point, on input that follows the first document, has still filled the record.
	 */
	public boolean isOk() {
		// Before any read varStack is null, so this returns false; the root frame is popped only
		// at the end tag of the document element.
		return varStack != null && varStack.isEmpty();
	}

	/**
	 * Reads the input into memory, keeps it for the key reads and returns it as a new stream.
	 */
	private InputStream keepInput(InputStream in) {
		try {
			// The whole input is loaded into memory; the earlier DOM and key positions are dropped
			// so that key reads restart on the new input.
			keptInput = in.readAllBytes();
		} catch (IOException e) {
			throw new VelteraRuntimeException(e);
		}
		keptDocument = null;
		keyPositions.clear();
		return new ByteArrayInputStream(keptInput);
	}

	/**
	 * The first document of the kept input as a DOM, or null. Input after the document element,
	 * such as the next record of a file, is ignored.
	 */
	private Document keptDocument() {
		// Built once per kept input by a SAX-to-DOM transform; namespace awareness gives the local
		// names that collect and getSchemaLocation rely on.
		if (keptDocument == null && keptInput != null) {
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				javax.xml.transform.sax.SAXSource src = new javax.xml.transform.sax.SAXSource(
						factory.newSAXParser().getXMLReader(),
						new InputSource(new ByteArrayInputStream(keptInput)));
				try {
					TransformerFactory.newInstance().newTransformer().transform(src, new javax.xml.transform.dom.DOMResult(doc));
				} catch (TransformerException e) {
					// what was built before the error is kept
				}
				// A failure before the document element leaves the DOM empty; null is returned and
				// the build is tried again on the next call.
				if (doc.getDocumentElement() != null)
					keptDocument = doc;
			} catch (ParserConfigurationException e) {
				throw new VelteraRuntimeException(e);
			} catch (SAXException e) {
				throw new VelteraRuntimeException(e);
			}
		}
		return keptDocument;
	}

	/**
	 * The element name a key stands for: the key's XML identifier, or else its trimmed value.
	 */
	private static String keyName(ICobolVar key) {
		IXMLAttributes xml = key.getIXMLAttributes();
		// An item without element attributes, or a CDATA item, names its element through its own
		// trimmed text.
		if (xml != null && !xml.isCDATA())
			return xml.getIdentifier();
		return key.toString().trim();
	}

	/**
	 * The item of this stream's structure whose XML identifier is name, searched depth first.
	 */
	private static ICobolVar findItem(ICobolVar var, String name) {
		IXMLAttributes xml = var.getIXMLAttributes();
		// Attribute and CDATA items are skipped because only element items can take an element;
		// the name compares without case.
		if (xml != null && !xml.isCDATA() && !xml.isAttribute() && xml.getIdentifier().equalsIgnoreCase(name))
			return var;
		Enumeration children = var.getChildren();
		while (children != null && children.hasMoreElements()) {
			ICobolVar found = findItem((ICobolVar) children.nextElement(), name);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The elements of the kept document whose local name is name (case ignored), in document
	 * order.
	 */
	private List<Element> keyElements(String name) {
		List<Element> result = new ArrayList<Element>();
		Document doc = keptDocument();
		if (doc != null)
			collect(doc.getDocumentElement(), name, result);
		return result;
	}

	private static void collect(Element e, String name, List<Element> result) {
		// getLocalName is null for nodes built without namespaces, so the tag name serves instead;
		// parents are added before their children.
		String local = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
		if (local.equalsIgnoreCase(name))
			result.add(e);
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
				collect((Element) nodes.item(i), name, result);
		}
	}

	/**
	 * Reads the next element named by key from the document read last into its item: the key
	 * itself when it carries XML attributes, else the item of this structure with that
	 * identifier. startKey chooses where the reading starts.
	 *
	 * @return 1 when an element was read, 0 when there is none left or no item takes it
	 */
	public int readKey(ICobolVar key) {
		String name = keyName(key);
		IXMLAttributes xml = key.getIXMLAttributes();
		// A key with its own element attributes takes the element itself; otherwise the first item
		// of the root's tree with that identifier does.
		ICobolVar target = (xml != null && !xml.isCDATA()) ? key : findItem(xmlVar, name);
		if (target == null || name.length() == 0)
			return 0;
		List<Element> elements = keyElements(name);
		// Positions are keyed in lower case so that keys differing only in case share one
		// position, matching the case-insensitive collection.
		String pos = name.toLowerCase();
		int idx = keyPositions.containsKey(pos) ? keyPositions.get(pos) : 0;
		if (idx >= elements.size())
			return 0;
		// The element is serialized alone, without a declaration, and parsed by a new XMLStream on
		// the target; that stream is not in file mode, so this stream's kept input and read state
		// stay as they are.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(elements.get(idx)), new StreamResult(bos));
		} catch (TransformerException e) {
			throw new VelteraRuntimeException(e);
		}
		new XMLStream(target).readFromStream(new ByteArrayInputStream(bos.toByteArray()));
		// Moves on only after a successful read. With three item elements, startKey(item, 2) then
		// readKey reads the second, next the third, then returns 0.
		keyPositions.put(pos, idx + 1);
		return 1;
	}

	/**
	 * Positions the reads by key so that the next readKey of this key reads its idx-th element
	 * (1-based) of the document read last.
	 *
	 * @return false when the document has no such element
	 */
	public boolean startKey(ICobolVar key, int idx) {
		String name = keyName(key);
		// Example: with 3 elements, idx 2 stores position 1, idx 0 or 1 stores 0, and idx 4
		// returns false.
		int count = keyElements(name).size();
		if (name.length() == 0 || idx > count || count == 0)
			return false;
		keyPositions.put(name.toLowerCase(), idx > 1 ? idx - 1 : 0);
		return true;
	}

	/**
	 * The xsi:schemaLocation, or else the xsi:noNamespaceSchemaLocation, of the document element
	 * read last; null when it has neither.
	 */
	public String getSchemaLocation() {
		Document doc = keptDocument();
		if (doc == null)
			return null;
		Element root = doc.getDocumentElement();
		// Looked up by the XML Schema instance namespace, so any prefix bound to it in the
		// document is found.
		if (root.hasAttributeNS(XSI_NS, "schemaLocation"))
			return root.getAttributeNS(XSI_NS, "schemaLocation");
		if (root.hasAttributeNS(XSI_NS, "noNamespaceSchemaLocation"))
			return root.getAttributeNS(XSI_NS, "noNamespaceSchemaLocation");
		return null;
	}

	/**
	 * Sets the schema location written on the document element: "namespace location" pairs go
	 * to xsi:schemaLocation, a single location to xsi:noNamespaceSchemaLocation; blank writes
	 * none.
	 */
	public void setSchemaLocation(String s) {
		// Trimmed; hd_startElement chooses the attribute by whether the value contains a space.
		schemaLocation = (s == null || s.trim().length() == 0) ? null : s.trim();
	}

	public XMLStream(ICobolVar v) {
		// The root must carry XML attributes; otherwise IllegalArgumentException with the item's
		// name as message, or a null message when v is null.
		if (v == null || v.getIXMLAttributes() == null) {
		    throw new IllegalArgumentException(v == null ? null : v.getName());
		}
		xmlVar = v;
	}
                                                                                                                                                        
	public XMLStream(CobolVar v) {
		this((ICobolVar)v);
	}

	/**
	 * Use this method to read data into the structure from a XML file.
	 *
	 * @param fn the path of the xml file
	 *
	 * @return returns 1 if success
	 *
	 * @see #XML_SUCCESS
	 */
	public int readFromFile(String fn) {
		return read(fn);
	}

	/**
	 * Use this method to read data into the structure from a XML file.
	 *
	 * @param fn the path of the xml file
	 *
	 * @return returns 1 if success
	 *
	 * @see #XML_SUCCESS
	 */
	public int read(String fn) {
		// A null name reads standard input; a name is trimmed, and a missing file is reported as
		// error 130.
		InputStream in;

		if (fn != null) {
			try {
				in = new FileInputStream(fn.trim());
			}
			catch(FileNotFoundException e) {
				throw new VelteraRuntimeException(130, e.getMessage());
			}
		}
		else {
			in = System.in;
		}
		return readFromStream(in);
    }

    /**
     * Sets a xml-formatted string to be used as input.
     * @param s xml-formatted string
     * @return returns 1 if success
     */
    public int readFromString(String s) {
		// The string is encoded with the platform default charset before parsing.
		return readFromStream(new ByteArrayInputStream(s.getBytes()));
    }

    /**
     * Sets a xml-formatted string to be used as input.
     * @param s xml-formatted string
     * @param encoding encoding of the string
     * @return returns 1 if success
     */
    public int readFromString(String s, String encoding) {
		// An unknown encoding name makes Charset.forName throw before parsing starts.
		return readFromStream(new ByteArrayInputStream(s.getBytes(Charset.forName(encoding))));
    }

    /**
     * Reads from an input stream.
     * @param in input stream 
     * @return returns 1 if success
     */
	public int readFromStream(InputStream in) {
		// Input is kept before references are resolved, so key reads see the original text; then a
		// new frame stack starts with the root, and this object handles the SAX events.
		if (fileMode)
			in = keepInput(in);
		resolveRefs = 
			Config.getProperty(".xmlstream.resolve_references", false);
		InputStream resolvedIn = null;
		if (resolveRefs) {
			XMLReferenceResolver resolver = new XMLReferenceResolver(in);
			resolvedIn = resolver.resolveReferences();
			in = resolvedIn;
		}
		
		// A new stack discards frames left by an earlier read that failed midway; if the root is
		// CDATA or an attribute, pushNode pushes nothing and the first start tag fails with an
		// empty-stack error.
		varStack = new Stack();
		pushNode(xmlVar, null);
		SAXParserFactory factory = SAXParserFactory.newInstance();

		factory.setNamespaceAware(true);
		try {
		    // external entities are not resolved
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    SAXParser saxParser = factory.newSAXParser();
		    InputSource is = new InputSource(in);
		    saxParser.parse(is, this);
		    if (resolvedIn != null)
		    	resolvedIn.close();
		} catch (java.io.IOException e) {
		    throw new VelteraRuntimeException(e);
		} catch (ParserConfigurationException x) {
			throw new VelteraRuntimeException(x);
		} catch (SAXException e) {
			// When the SAXException carries an inner exception, that cause is wrapped instead of
			// the SAXException itself.
			if (e.getException() != null)
				throw new VelteraRuntimeException(e.getException());
			else 
				throw new VelteraRuntimeException(e);
		} 
		return XML_SUCCESS;
    }

    /**
     * A prefix in the item's identifier that is mapped in globalNamespaces is swapped for its URI;
     * e.g. identifier s:Body with s mapped to U matches local name body in U. Names compare
     * without case, URIs exactly, and an unmapped prefix stays in the name.
     */
    private boolean tagcmp(IXMLAttributes c1, Attributes c2, int idx) {
    	String uri1 = c1.getNamespace();
    	String name1 = c1.getIdentifier();
    	String uri2 = c2.getURI(idx);
    	String name2 = c2.getLocalName(idx);
    	int i = name1.indexOf(':');
    	if (i >= 0) {
    		String mapped = (String)globalNamespaces.get(name1.substring(0, i));
    		if (mapped != null) {
    			uri1 = mapped;
    			name1 = name1.substring(i+1);
    		}
    	}
    	return (name1.equalsIgnoreCase(name2) && uri1.equals(uri2));
    }
    /**
     * Same rule as above, applied to a frame's name.
     */
    private boolean tagcmp(String uri, String localName, Node n) {
    	String name1 = n.name;
    	String uri1 = n.uri;
    	int idx = name1.indexOf(':');
    	if (idx >= 0) {
    		String mapped = (String)globalNamespaces.get(name1.substring(0, idx));
    		if (mapped != null) {
    			uri1 = mapped;
    			name1 = name1.substring(idx+1);
    		}
    	}
    	return (localName.equalsIgnoreCase(name1) && uri.equals(uri1));
    }
    /**
     * Same rule, applied to an item's identifier.
     */
    private boolean tagcmp(String uri, String localName, IXMLAttributes c) {
    	String name1 = c.getIdentifier();
    	String uri1 = c.getNamespace();
    	int idx = name1.indexOf(':');
    	if (idx >= 0) {
    		String mapped = (String)globalNamespaces.get(name1.substring(0, idx));
    		if (mapped != null) {
    			uri1 = mapped;
    			name1 = name1.substring(idx+1);
    		}
    	}
    	return localName.equalsIgnoreCase(name1) && uri.equals(uri1);
    }
	/**
	 * Makes known this XML node structure to engine.
	 */
	protected void pushNode(ICobolVar var, int[] dim) {
		// Subscripts: an occurring item without subscripts starts at {1}, and one with one
		// dimension more than given gets a trailing 1, e.g. {2} becomes {2,1}; otherwise the
		// parent's array is used as it is.
		IXMLAttributes varXml = var.getIXMLAttributes();
		Enumeration children = var.getChildren();
		int[] varDims;
		if ((varDims = var.getDimensions()) != null) {
			if (dim == null) {
				dim = new int[] {1};
			} else if (dim.length != varDims.length) {
				// The subscripts go into a new array: varDims is the variable's own dimension
				// array, which holds the table sizes.
				int[] newDim = new int[varDims.length];
				for (int i = 0; i < dim.length; i++) {
					newDim[i] = dim[i];
				}
				newDim[dim.length] = 1;
				dim = newDim;
			}
		}
		// Only element items get a frame; the subscripts worked out above are dropped for the
		// others.
		if (varXml == null || varXml.isCDATA() || varXml.isAttribute())
			return;
		Node node = new Node(var, dim, varXml.getNamespace(), varXml.getIdentifier());
		
		children = var.getChildren();
		while (children.hasMoreElements()) {
			ICobolVar child = (ICobolVar)children.nextElement();
			IXMLAttributes childXml = child.getIXMLAttributes();
			if (childXml == null || childXml.isCDATA()) {
				// The first text or CDATA child becomes the item that receives the element's text;
				// any further ones are ignored.
				if (node.data == null)
					node.data = child;
				continue;
			}
			if (childXml.isAttribute()) {
				if (childXml.isFinal()) {
					if (childXml.getIdentifier().startsWith("xmlns:")) {
						String pfx = childXml.getIdentifier().substring(6);
						// The namespace URI is the attribute item's current value when the frame
						// is pushed, so it must be filled before reading.
						String uri = child.toString();
						globalNamespaces.put(pfx, uri);
						node.namespaces.put(pfx, uri);
					}
					node.finalAttr.addElement(child);
				}
				else {
					// Cleared here; startElement later names only a variable attribute whose
					// identifier is empty.
					childXml.clear();
					node.varAttr.addElement(child);
				}
				continue;
			}
			// Element children become candidates that startElement matches against incoming tags.
			node.next.addElement(child);
		}
		varStack.push(node);
	}

	private void set(ICobolVar var, int[] dim, String val) {
		set(var, dim, val, null);
	}

	/**
	 * Without subscripts the item itself is set; otherwise the element at dim. An error numbered 1
	 * from intIAt is printed with the subscripts and the value dropped; any other error
	 * propagates. Flag 1 decodes base64, flag 2 hex; otherwise text is set as is.
	 */
	private void set(ICobolVar var, int[] dim, String val, boolean[] flags) {
		ICobolVar cv = null;
		if (dim == null)
			cv = var;
		else {
			try {
				cv = var.intIAt(dim);
			} catch(VelteraRuntimeException e) {
				if (e.getErrNum() != 1) 
					throw e;
				System.out.print("XMLOutOfBound " + var.getName() + "[");
				for (int i = 0; i < dim.length; i++)
					System.out.print("" + dim[i] + " ");
				System.out.println("]");
				return;
			}
		}
		if (flags != null && flags[1])
			cv.set(Base64.decode(val.getBytes())); 
		else if (flags != null && flags[2])
			cv.set(hex2byte(val));
		else
			cv.set(val);
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void endDocument() throws SAXException {
		super.endDocument();
	}

	/**
	 * Three cases: the tag repeats the element that just closed, so its frame is reopened; the top
	 * frame is already open or differently named, so a child item is chosen; or the top frame
	 * itself takes this tag.
	 */
	public void startElement(String uri,
							 String localName,
							 String qName,
							 Attributes attributes) throws SAXException {
		
		if (varStack.isEmpty())
			throw new SAXException("Empty stack on start element " + qName);
		Node node = (Node)varStack.peek();
		// Example: for an OCCURS item, <item>a</item><item>b</item> closes the frame at {1}; the
		// second tag matches last, the subscript becomes {2}, and "b" goes into the second
		// occurrence.
		if (last != null && tagcmp(uri, localName, last)) {
			varStack.push(last); 
			ICobolVar parentVar = last.var.getIParent();
			if (parentVar != null) {
				// Only an item whose dimension array is not its parent's own array advances; the
				// recursive call then finds the reopened frame unstarted and fills its attributes.
				if (last.var.getDimensions() != parentVar.getDimensions()) {
					last.clearData();
					last.dim[last.dim.length -1]++;
					last.started = false;
					last = null;
					startElement(uri, localName, qName, attributes);
				}
			}
		}
		else if ((node.started || !tagcmp(uri, localName, node)) && node.xml.isFinal()) {
			// In reference mode endElement keeps last only for occurring items, so repeated
			// non-occurring tags are spread over same-named children by counting instead.
			if (resolveRefs) {
				Map<String,int[]> counters = new HashMap<String,int[]>();
				String dimStr = "";
				if (node.dim != null) {
					for (int j = 0; j < node.dim.length; j++)
						dimStr += node.dim[j] + " ";
				}
				int i;
				
				for (i = 0; i < node.next.size(); i++) {
					ICobolVar child = (ICobolVar)node.next.elementAt(i);
					IXMLAttributes childXml = child.getIXMLAttributes();
					if (tagcmp(uri, localName, childXml) || !childXml.isFinal()) {
						if (isOccurs(child)) {
							pushChildNode(localName, qName, node,
									      uri, attributes, childXml, child);
							break;
						} else {
							// Per-frame counters restart whenever the frame's subscripts change,
							// so each occurrence of the parent counts from zero.
							if (!dimStr.equals(node.dimStr)) {
								node.counters.clear();
								node.dimStr = dimStr;
							}
							int[] seenCounter = counters.get(localName);
							if (seenCounter == null)
								counters.put(localName, seenCounter = new int[1]);
							int[] nodeCounter = node.counters.get(localName);
							if (nodeCounter == null)
								node.counters.put(localName, nodeCounter = new int[1]);
							// seenCounter counts matching children passed in this scan,
							// nodeCounter the elements of this name already taken. Children a1 and
							// a2 named a: the first <a> takes a1 (0 = 0), the second skips a1 and
							// takes a2 (1 = 1).
							if (seenCounter[0] == nodeCounter[0]) {
								pushChildNode(localName, qName, node,
									      uri, attributes, childXml, child);
								nodeCounter[0]++;
								break;
							} else {
								seenCounter[0]++;
							}
						}
					}							
				}
				// No child took the tag: a throwaway item named after it is pushed and started, so
				// the element and its text are consumed without touching the record.
				if (i >= node.next.size()) {
					PicX x = new PicX("");
					x.setIdentifier(new PicX(localName), false);
					x.setNamespace(new PicX(uri), false);
					pushNode(x, null);
					startElement(uri, localName, qName, attributes);
				}
			} else {
				int i;
				// Scanned from the end, so the last child that matches by name or has a variable
				// name takes the tag.
				for (i = node.next.size() - 1; i >= 0; i--) {
					ICobolVar child = (ICobolVar)node.next.elementAt(i);
					IXMLAttributes childXml = child.getIXMLAttributes();
					if (tagcmp(uri, localName, childXml) || !childXml.isFinal()) {
						pushChildNode(localName, qName, node,
								      uri, attributes, childXml, child);
						break;
					}							
				}
				if (i < 0) {
					PicX x = new PicX("");
					x.setIdentifier(new PicX(localName), false);
					x.setNamespace(new PicX(uri), false);
					pushNode(x, null);
					startElement(uri, localName, qName, attributes);
				}
			}
		}
		else {
			// A frame with a variable name takes the name and namespace of the tag it receives.
			if (!node.xml.isFinal()) {
				node.xml.setIdentifier(localName);
				node.xml.setNamespace(uri);
			}
			// Each incoming attribute is matched by namespace and local name against the fixed
			// attribute items, and its value is set at the frame's subscripts.
			for (int i = 0; i < attributes.getLength(); i++) {
				int j;
				for (j = 0; j < node.finalAttr.size(); j++) {
					ICobolVar child = (ICobolVar)node.finalAttr.elementAt(j);
					IXMLAttributes childXml = child.getIXMLAttributes();
					if (tagcmp(childXml, attributes, i)) {
						set(child, node.dim, attributes.getValue(i));
						break;
					}
				}
				// When no fixed-name attribute matched, the first variable-name attribute still
				// without a name takes this one.
				if (j >= node.finalAttr.size()) {
					for (j = 0; j < node.varAttr.size(); j++) {
						ICobolVar child = (ICobolVar)node.varAttr.elementAt(j);
						IXMLAttributes childXml = child.getIXMLAttributes();
						if (childXml.getIdentifier().length() == 0) {
							childXml.setIdentifier(attributes.getLocalName(i));
							set(child, node.dim, attributes.getValue(i));
							break;
						}
					}
				}										
			}
			// Once started, further start tags look for child items instead of reopening this
			// frame.
			node.started = true;
		}
		// Only the start tag right after a close can reopen that frame; any other start forgets
		// it.
		last = null;
	}

	private void pushChildNode(String localName, String qName, Node n,
							   String uri, Attributes attributes, IXMLAttributes xmlA, ICobolVar child) throws SAXException {
		// A variable-name child takes the tag's name before its frame is built, so the recursive
		// startElement matches it.
		if (!xmlA.isFinal()) {
			xmlA.setIdentifier(localName);
			xmlA.setNamespace(uri);
		}									
		// The child's frame gets the parent's subscripts, extended by pushNode when the child
		// occurs, and the re-dispatched tag then opens it.
		pushNode(child, n.dim);
		startElement(uri, localName, qName, attributes);
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (varStack.isEmpty())
			throw new SAXException("Empty stack on characters, last=" + last);
		Node node = (Node)varStack.peek();
		// SAX may split text over several calls, so chunks are appended; whitespace between child
		// tags also lands in the parent's buffer.
		node.cdata.append(ch, start, length);
	}
	
	/**
	 * True when the item has an OCCURS of its own: dimensions and no parent dimensions, or more
	 * than the parent has. Parent with one dimension, child with two: true; child with one: false.
	 */
	private boolean isOccurs(ICobolVar var) {
		int[] dim;
		if ((dim = var.getDimensions()) != null) {
			ICobolVar par = var.getIParent();
			int pdim[];
			if (par != null) 
				pdim = par.getDimensions();
			else
				pdim = null;
			if (pdim != null) {
				return pdim.length < dim.length;
			} else {
				return true;
			}				
		}
		return false;
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (varStack.isEmpty())
			throw new SAXException("Empty stack on end element " + qName);
		// The frame on top is popped without comparing names; startElement is what leaves an
		// element's frame on top.
		Node node = (Node)varStack.pop();
		Iterator it = node.namespaces.keySet().iterator();
		// Prefixes declared on this element stop applying once it ends.
		while (it.hasNext())
			globalNamespaces.remove(it.next());
		if (!resolveRefs || isOccurs(node.var)) {
			last = node;
		} 
		// Frames without a text item, such as those for unknown tags, drop their buffered text.
		if (node.data != null) { 
			boolean [] flags = null;
            if (node.xml != null) {
		        flags = new boolean [] { node.xml.isRaw(), node.xml.isBase64Binary(), node.xml.isHexBinary() };
            }    			            	
            set(node.data, node.dim, node.cdata.toString(), flags);
		} 	       
	}

    /**
     * Sets an output property for this stream.
     * See <code>javax.xml.transform.OutputKeys</code> 
     * for specific properties.
     * @param key property key
     * @param value property value
     */
    public void setOutputProperty(String key, String value) {
        if (outputProperties == null)
            outputProperties = new Properties();
        // Keys and values are trimmed; they take effect when the handler is next created.
        outputProperties.setProperty(key.trim(), value.trim());
    }

    public void setPrintWriter(PrintWriter pw) {
		out = pw;
		outIsStdout = false;
		// Clears outIsStdout; setOutputStream sets it afterwards, so that order matters.
		createTransformerHandler();
    }
	
	public void setOutputStream(OutputStream os) {
		setPrintWriter(new PrintWriter(os));
		outIsStdout = os == System.out;
	}

	public void setFileName(String fn) {
		// A null name writes to System.out; file errors are reported as 130 when not found, 133
		// for other I/O failures.
		outIsStdout = fn == null;
		if (fn != null) {
			try {
				out = new PrintWriter(new FileWriter(fn.trim()));
			}
			catch(FileNotFoundException e) {
				throw new VelteraRuntimeException(130, e.getMessage());
			}
			catch(IOException ioe) {
				throw new VelteraRuntimeException(133, ioe.getMessage());
			}
		}
		else {
			out = new PrintWriter(System.out);
		}
		createTransformerHandler();
	}
	
    private void createTransformerHandler() {
        SAXTransformerFactory tf =
            (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        try {            
            // The default -1 leaves indentation alone; a value of 0 or more sets the factory's
            // indent amount and turns INDENT on.
            int indentNumber = Config.getProperty(".xmlstream.indent_number", -1);
            if (indentNumber >= 0) {
                try {
                    tf.setAttribute("indent-number",  String.valueOf(indentNumber));
                } catch (IllegalArgumentException ex) {
                    // A factory without the indent-number attribute only reports it on standard
                    // error, and the handler is still built.
                    System.err.println(ex);
                }
            }
            hd = tf.newTransformerHandler();
            Transformer serializer = hd.getTransformer();
            if (indentNumber >= 0)
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Applied after the indent setting, so an explicit INDENT property overrides it.
            if (outputProperties != null)
                serializer.setOutputProperties(outputProperties);
                
            StreamResult streamResult = new StreamResult(out);
            hd.setResult(streamResult);
        } catch (TransformerConfigurationException e) {
            throw new VelteraRuntimeException(e);
        }        
    }
    
    /**
     * Null until an output has been set.
     */
    public TransformerHandler getTransformerHandler() {
        return hd;
    }
	/**
	 * Falls back to System.out, which also creates the handler.
	 */
	public PrintWriter getPrintWriter() {
		if (out == null) {
			setOutputStream(System.out);
		}
		return out;
	}
	
	public int write(String fn) {
		setFileName(fn);
		return write();
	}

	public int writeToFile(String fn) {
		return write(fn);
	}

	public int writeToStream(OutputStream os) {
		setOutputStream(os);
		return write();
	}
	
	public int writeToPrintWriter(PrintWriter pw) {
		setPrintWriter(pw);
		return write();
	}

	public int writeToStringBuffer(StringBuffer s) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		int rc = writeToStream(os);
		s.append(os.toString());
		return rc;
	}

	/**
	 * Reread on each write, so configuration changes take effect on the next write.
	 */
	protected void readConfiguration() {
		omitEmptyElements = 
			Config.getProperty(".xmlstream.omit_empty_elements",true);
		rtrim = Config.getProperty(".xmlstream.rtrim",false);
		resolveRefs = 
			Config.getProperty(".xmlstream.resolve_references", false);
	    mtomEnabled = Config.getProperty("veltera.http.mtom_enabled", false);
	}

	/**
	 * Configuration is reread on every write. The writer is closed, or only flushed when it writes
	 * to System.out, and cleared at the end, so each write needs a new output unless it defaults
	 * to System.out.
	 */
	public int write() {
		readConfiguration();
		if (out == null) {
			setOutputStream(System.out);
		}
		try {
			hd.startDocument();
			// The root starts at level 1 with no subscripts and no inherited flags.
			scanElement(xmlVar, null, null, 1, 0);
			hd.endDocument();		
		} catch (SAXException ex) {
			throw new VelteraRuntimeException(ex);
		}
		if (out != null && outIsStdout)
			out.flush();
		else if (out != null)
			out.close();
		out=null;
		return XML_SUCCESS;
    }
	/**
	 * Scans the copybook structure.
	 */
	private void scanElement(ICobolVar var, int []dim, boolean[] flags, int level, int nestedOccurs) throws SAXException {
		int [] myDim = var.getDimensions();
		if (dim == null) {
			if (myDim == null) {
				writeElement(var, dim, flags, level, nestedOccurs);
			}
			else {
				// One array is reused for every occurrence, which is why DeferredElement copies
				// it.
				dim = new int[1];
				int lastDim = var.getLastDimension();
				for (int i = 1; i <= lastDim; i++) {
					dim[0] = i;
					scanElement(var, dim, flags, level, nestedOccurs+1);
				}
			}
		}
		else {
			if (dim.length == myDim.length)
				writeElement(var, dim, flags, level, nestedOccurs);
			else {
				int [] newDim = new int[myDim.length];
				for (int i = 0; i < dim.length; i++) {
					newDim[i] = dim[i];
				}
				dim = newDim;
				for (int i = 1; i <= myDim[myDim.length-1]; i++) {
					dim [myDim.length-1] = i;
					scanElement(var, dim, flags, level, nestedOccurs+1);
				}
			}
		}
	}
	
	/**
	 * The element is considered empty if it doesn't have neither children nor data.
	 */
	protected boolean isEmpty(ICobolVar var, int[] dim) {
		Enumeration children = var.getChildren();		
		if (!children.hasMoreElements()) {
			// No children
			int[] varDim;
			if ((varDim = var.getDimensions()) == null)
				// No dimensions
				return var.toString().length() == 0;
			else {
				// It has dimensions
				if (dim == null) {
					// empty only if the first dimension is zero
					return varDim[0] == 0;
				}
				if (dim.length == varDim.length) {
					// Fully subscripted dim
					// check the item itself
					return var.intIAt(dim).toString().length() == 0;
				} else {
					// Only partial subscripts one short of two or three dimensions are checked,
					// e.g. {2} against dimensions {3,4} tests (2,1) to (2,4); any other partial
					// case counts as not empty.
					if (dim.length == 1 && varDim.length == 2) {
						// Check that all the items of the last dimension are empty
						int[] testdim = new int[2];
						testdim[0] = dim[0];
						for (int j = 1; j <= varDim[1]; j++) {
							testdim[1] = j;
							if (var.intIAt(testdim).toString().length() != 0)
								return false;
						}
						return true;
					} else if (dim.length == 2 && varDim.length == 3) {
						// Check that all the items of the last dimension are empty
						int[] testdim = new int[3];
						testdim[0] = dim[0];
						testdim[1] = dim[1];
						for (int k = 1; k <= varDim[2]; k++) {
							testdim[2] = k;
							if (var.intIAt(testdim).toString().length() != 0)
								return false;
						}
						return true;
					} else {
						return false;
					}
				}
			}
		}
		else {
			// It has children. Check if they all are empty
			while (children.hasMoreElements()) {
				ICobolVar rel = (ICobolVar)children.nextElement();
				// Attribute and CDATA children count too; any one with content makes the group
				// non-empty.
				if (!isEmpty(rel, dim))
					return false;
			}
			return true;
		}
	}
	
	private void writeElement(ICobolVar var, int []dim, boolean[] flags, int level, int nestedOccurs) throws SAXException
	{
		writeElement(var, dim, flags, level, nestedOccurs, new AttributesImpl());
	}	

	private void writeElement(ICobolVar var, int []dim, boolean[] flags, int level, int nestedOccurs, AttributesImpl atts) throws SAXException
	{
		writeElement0(var, dim, flags, level, nestedOccurs, atts);
		// Queued nested SOAP arrays come out after the level-3 element closes, as its following
		// siblings.
		if (resolveRefs && level == 3) {
			while (!deferredElements.isEmpty()) {
				deferredElements.remove(0).write();
			}
		}
	}	
	
	private void writeElement0(ICobolVar var, int []dim, boolean[] flags, int level, int nestedOccurs, AttributesImpl atts) throws SAXException
	{
		Enumeration children1 = var.getChildren();
		IXMLAttributes varXml = var.getIXMLAttributes();
		boolean started;
		
        if (varXml == null || varXml.isCDATA())
            return;
        if (varXml.isAttribute())
        	return; // It will be handled by the parent

        String namespace = varXml.getNamespace();
        // Raw, base64 and hex flags set on a group apply to all its descendants, combined with
        // each item's own flags.
        if (flags == null)
        	flags = new boolean[] {varXml.isRaw(), varXml.isBase64Binary(), varXml.isHexBinary()};
        else
        	flags = new boolean[] {flags[0] || varXml.isRaw(), flags[1] || varXml.isBase64Binary(), flags[2] || varXml.isHexBinary()};

		// 1: Attributes handling
		started = false;
		children1 = var.getChildren();
		while (children1.hasMoreElements()) {
			ICobolVar rel = (ICobolVar)children1.nextElement();
			IXMLAttributes relXml = rel.getIXMLAttributes();
			String attr = "";

			if (relXml != null && relXml.isAttribute()) {
				// A subscripted attribute item is read at the element's subscripts; if it has
				// children, the value comes from its last direct child.
				if (dim != null && dim.length == rel.getDimensions().length)
					rel = rel.intIAt(dim);
				for (Enumeration nephews = rel.getChildren(); nephews.hasMoreElements();) {
					rel = (ICobolVar)nephews.nextElement();
				}
				attr = rel.toString();

				// An attribute with an empty value is not written.
				if (attr.length() > 0) {
					String id = relXml.getIdentifier();
					String ns = relXml.getNamespace();
					// The root's xmlns: attributes are recorded so that the SOAP prefix checks
					// below can resolve them.
					if (resolveRefs && level == 1 && id.startsWith("xmlns:")) {
						globalNamespaces.put(id.substring(6), attr);
					}
					// An attribute in another namespace than its element gets a prefix: xml and
					// xmlns use their fixed ones, any other a new declaration, e.g. xmlns:ns1 and
					// ns1:id when prog was 0.
					if (ns.length() > 0 && !ns.equals(namespace)) {
						if (XMLConstants.XML_NS_URI.equals(ns))
							atts.addAttribute(ns, id, "xml:"+id, "CDATA", attr);
						else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(ns))
							atts.addAttribute(ns, id, "xmlns:"+id, "CDATA", attr);
						else {
							String prfx = "ns" + (++prog); 
							atts.addAttribute("", "","xmlns:"+prfx,"CDATA", ns);
							atts.addAttribute(ns, id, prfx + ":" + id, "CDATA", attr);
						}
					} else				
						atts.addAttribute(ns, id, id, "CDATA", attr);
				}
			}
		}
		if (resolveRefs && level == 1) {
			String envelopeId = varXml.getIdentifier();
			int idx;
			// SOAP handling stays on only when the root identifier ends with Envelope and its
			// prefix is bound, by a root xmlns: attribute, to the SOAP 1.1 envelope namespace;
			// otherwise it is off for the rest of this write.
			if (!envelopeId.endsWith("Envelope") || 
				(idx = envelopeId.indexOf(':')) < 0 || 
				!"http://schemas.xmlsoap.org/soap/envelope/".equals(globalNamespaces.get(envelopeId.substring(0, idx)))) {
				resolveRefs = false;
			} 
		}
		
		// An element with attributes is opened at once, so it is written even when it has no text
		// or children.
		if (atts.getLength() > 0) {
		    hd_startElement(varXml, namespace, atts, level);
		    started = true;
		}

		// 2: Children handling
		children1 = var.getChildren();
		if (!children1.hasMoreElements()) {
            IXMLAttributes xmlA = var.getIXMLAttributes();
			// No children here: I am final.
            if (dim == null || var.getDimensions() != null) {
                ICobolVar cv;
                if (dim == null) 
                	cv = var;
                else
                    cv = var.intIAt(dim);
                String attr = cv.toString();
                if (!omitEmptyElements || attr.length() > 0) {
    			    if (!started) {
            	        hd_startElement(varXml, namespace, atts, level);
        			    started = true;
    			    }
            	    characters(cv, varXml, namespace, attr, xmlA, flags);
			    }
            }
		} else {
			while (children1.hasMoreElements()) {
				ICobolVar rel = (ICobolVar)children1.nextElement();
				IXMLAttributes xmlA = rel.getIXMLAttributes();
                if (xmlA == null || xmlA.isCDATA()) {
                	// Under subscripts, a text child that does not occur has no value per
                	// occurrence and is skipped.
                	if (dim != null && rel.getDimensions() == null)
                		continue;
                    ICobolVar cv;
                    if (dim == null) 
                    	cv = rel;
                    else 
                        cv = rel.intIAt(dim);
                    String attr = cv.toString();
                    if (omitEmptyElements && attr.length() <= 0) 
                        continue;
        			if (!started) {
                	    hd_startElement(varXml, namespace, atts, level);
            			started = true;
        			}
                   	characters(cv, varXml, namespace, attr, xmlA, flags);					                   	
                } else if (!xmlA.isAttribute()) {
                	String childId = xmlA.getIdentifier();
                	int idx;
                	// A nested SOAP array is a child inside an occurrence whose identifier ends
                	// with Array and whose prefix maps to the SOAP encoding namespace.
                	boolean nestedSoapArray = 
                		resolveRefs && nestedOccurs > 0 && childId.endsWith("Array") && 
                		(idx = childId.indexOf(':')) >= 0  && 
                		"http://schemas.xmlsoap.org/soap/encoding/".equals(globalNamespaces.get(childId.substring(0, idx)));
                	String href = null;
                	boolean [] localFlags;
                	if (flags == null)
                    	localFlags = new boolean[] {xmlA.isRaw(), xmlA.isBase64Binary(), xmlA.isHexBinary()};
	                else
	                	localFlags = new boolean[] {flags[0] || xmlA.isRaw(), flags[1] || xmlA.isBase64Binary(), flags[2] || xmlA.isHexBinary()};
	                	
                	if (!started) {                	
                		// Checked before the first child element opens the group; a group already
                		// opened by attributes or text is written even when empty.
                		if (omitEmptyElements && isEmpty(var, dim))
							return;
						// The group gets href="#itemIdN" and the child is queued with id itemIdN,
						// linking the two in the output.
						if  (nestedSoapArray) {
                			href = "itemId" + (++prog);
    						atts.addAttribute("", "", "href", "CDATA", "#" + href);
                		}
                		hd_startElement(varXml, namespace, atts, level);
            			started = true;
                	}
                	if  (nestedSoapArray) {
                		deferredElements.add(new DeferredElement(rel, dim, localFlags, href));
                	} else {
                		scanElement(rel, dim, localFlags, level + 1, nestedOccurs);
                	}
                }
				
			}			
		}


		if (started) {
			String id = varXml.getIdentifier();
			hd.endElement(namespace, id, id);
		}
	}

	private void characters(ICobolVar cv, IXMLAttributes xml0, String namespace, String attr, IXMLAttributes xmlA, boolean[] flags) throws SAXException {
		// Under MTOM a base64 or hex item is written as an xop Include element pointing at
		// cid:attachment-N, and the item is kept in mtomItems under that key.
		if (mtomEnabled && flags != null && (flags[1] || flags[2])) {
			AttributesImpl includeAttrs = new AttributesImpl();
   			String key = "attachment-" + (mtomItems.size() + 1);
   			mtomItems.put(key, cv);
   			includeAttrs.addAttribute("", "", "href", "CDATA", "cid:"+key);
			hd.startElement("http://www.w3.org/2004/08/xop/include", "Include", "Include", includeAttrs);
			hd.endElement(namespace, xml0.getIdentifier(), xml0.getIdentifier());
		} else
			characters(attr, cv.getBytes(), xmlA, flags);
	}

	/**
	 * Reads two characters per byte, high nibble first, so input needs an even length; a character
	 * that is not a hex digit gives a 0 nibble. Example: "4F" gives 4, then (4 << 4) | 15 = 0x4F.
	 */
	private static byte [] hex2byte(String s) {
		byte[] bytes = new byte[s.length()/2];
		char[] chars = s.toCharArray();
		byte b;
		for (int i = 0, j = 0; i < chars.length;) {
			b = 0;
			switch(chars[i]) {
			case '0': case '1': case '2': case '3': case '4':
			case '5': case '6': case '7': case '8': case '9':
				b = (byte)(chars[i] - '0');
				break;
			case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
				b = (byte)(chars[i] - 'A' + 10);
				break;
			case 'a': case 'b': case 'c': case 'd': case 'e': case 'f':
				b = (byte)(chars[i] - 'a' + 10);
				break;
			}
			switch(chars[i+1]) {
			case '0': case '1': case '2': case '3': case '4':
			case '5': case '6': case '7': case '8': case '9':
				b = (byte)((b << 4) | (chars[i+1] - '0'));
				break;
			case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
				b = (byte)((b << 4) | (chars[i+1] - 'A' + 10));
				break;
			case 'a': case 'b': case 'c': case 'd': case 'e': case 'f':
				b = (byte)((b << 4) | (chars[i+1] - 'a' + 10));
				break;
			}
			bytes[j] =b;
			i += 2;
			j++;
		}
		return bytes;
	}

	/**
	 * Uppercase, two digits per byte. Masking before the shift avoids sign extension: byte -1
	 * gives (0xFF & 0xF0) >>> 4 = 15, so F.
	 */
	private static String byte2hex(byte[] b, int offs, int len) {
		StringBuffer result = new StringBuffer();
		int c;
		for (int i = offs; i < len; i++) {
			c = (b[i]&0xF0)>>>4;
			switch(c) {
			case 0: case 1: case 2: case 3: case 4: case 5: 
			case 6: case 7: case 8: case 9:
				result.append(c); break;
			case 10: case 11: case 12: case 13: case 14: case 15:
				result.append((char)(c+'A'-10)); break;
			}
			c = b[i]&0xF;
			switch(c) {
			case 0: case 1: case 2: case 3: case 4: case 5: 
			case 6: case 7: case 8: case 9:
				result.append(c); break;
			case 10: case 11: case 12: case 13: case 14: case 15:
				result.append((char)(c+'A'-10)); break;
			}
		}
		return result.toString();
	}

	private void hd_startElement(IXMLAttributes xml0, String namespace,
			AttributesImpl atts, int level) throws SAXException {
		String id = xml0.getIdentifier();
	    // An item with an explicit empty namespace gets xmlns="" so it leaves any inherited
	    // default namespace.
	    if (xml0.hasExplicitNs() && "".equals(namespace)) {
	    	atts.addAttribute(namespace, id, XMLConstants.XMLNS_ATTRIBUTE, "CDATA", "");
	    }
	    // Only the document element carries the schema location; a space in the value means
	    // namespace-location pairs.
	    if (level == 1 && schemaLocation != null) {
	    	atts.addAttribute("", "", "xmlns:xsi", "CDATA", XSI_NS);
	    	String attr = schemaLocation.indexOf(' ') > 0 ? "schemaLocation" : "noNamespaceSchemaLocation";
	    	atts.addAttribute(XSI_NS, attr, "xsi:" + attr, "CDATA", schemaLocation);
	    }
		hd.startElement(namespace, id, id, atts);
	}
	
	private void characters(String attr, byte b[], IXMLAttributes xmlA, boolean[] flags) throws SAXException {
		int len = 0;
        boolean raw = flags != null && flags[0];
        boolean base64Binary = flags != null && flags[1];
        boolean hexBinary = flags != null && flags[2];
        // len matters only for binary output; rtrim may shorten it by dropping trailing space
        // bytes.
        if ((base64Binary || hexBinary) && b != null)
        	len = b.length;
		if (rtrim) {
			if (!base64Binary && !hexBinary)
				attr = Factory.rtrim(attr);
			else {
				len = b.length;
				for (int i = b.length-1; i >= 0 && b[i] == ' '; i--) 
					len--;
			}
		}
	    								
    	// Raw text is wrapped in disable-output-escaping instructions so its markup passes through
    	// unescaped; raw, then base64, hex and CDATA take precedence in that order.
    	if (raw) {
        	hd.processingInstruction(Result.PI_DISABLE_OUTPUT_ESCAPING, null) ;
        	hd.characters(attr.toCharArray(), 0, attr.length());
        	hd.processingInstruction(Result.PI_ENABLE_OUTPUT_ESCAPING, null);	                						
    	} else if (base64Binary) {
        	attr = new String(Base64.encode(b, 0, len));
    	    hd.characters(attr.toCharArray(), 0, attr.length());	                						
    	} else if (hexBinary) {
        	attr = byte2hex(b, 0, len);
    	    hd.characters(attr.toCharArray(), 0, attr.length());	                						
		} else if (xmlA != null && xmlA.isCDATA()) {
			hd.startCDATA();
		   	hd.characters(attr.toCharArray(), 0, attr.length());	                						
			hd.endCDATA();
    	} else {
	    	hd.characters(attr.toCharArray(), 0, attr.length());
    	}
	}
	
	/**
	 * The map itself is returned, not a copy.
	 */
	public Map<String, ICobolVar> getMtomItems() {
        return mtomItems;
    }
	
	/**
	 * Read frame for one open element: the item, its subscripts, its attribute and child
	 * candidates, its text item and the text buffered so far.
	 */
	private static class Node {
		final String uri;
		final String name;
		final ICobolVar var;
		/**
		 * May be the parent frame's own array when the item adds no dimension; startElement
		 * increments the last slot when reopening an occurring item.
		 */
		final int [] dim;
		final Vector finalAttr = new Vector();
		final Vector varAttr = new Vector();
		final Vector next = new Vector();
		ICobolVar data;
		final IXMLAttributes xml;
		StringBuffer cdata = new StringBuffer();
		/**
		 * Set once the frame has taken its start tag; later tags then go to child items.
		 */
		boolean started;
		Map namespaces = new HashMap();
		/**
		 * Per-name counts of elements taken in reference mode, valid for the subscripts recorded
		 * in dimStr.
		 */
		private Map<String, int[]> counters = new HashMap<String, int[]>();
		private String dimStr = "";
		
		Node(ICobolVar cvar, int [] dimension, String namespace, String localName) {
			var = cvar;
			dim = dimension;
			uri = namespace;
			name = localName;
			xml = cvar.getIXMLAttributes();
		}

		/**
		 * A new buffer keeps the previous occurrence's text out of the next one.
		 */
		void clearData() {
			cdata = new StringBuffer();
		}
	}
}
