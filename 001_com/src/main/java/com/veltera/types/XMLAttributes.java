/*
 * Holds the XML settings for one COBOL item: the variable that holds its name, an optional
 * namespace variable, and flags that the interface getters read. The setters and clear write back
 * into those variables. A shared CDATA instance differs only in that isCDATA returns true.
 */
package com.veltera.types;

import com.veltera.rts.IXMLAttributes;

import java.io.Serializable;

public class XMLAttributes implements Serializable, IXMLAttributes {

	/**
	 * Built with a null identifier, so only its flag getters are meant to be called.
	 */
	static final XMLAttributes CDATA = new XMLAttributes(null, false) {
		public boolean isCDATA() {
			return true;
		}
	};
	
	private final CobolVar identifier;
	CobolVar namespace;
	CobolVar count;
	boolean attribute;
	boolean raw;
	boolean base64Binary;
	boolean hexBinary;
	private final boolean idUsing;
	boolean nsUsing;
	boolean explicitNs;
	
	XMLAttributes(CobolVar identifier, boolean idUsing) {
		this.identifier = identifier;
		this.idUsing = idUsing;
	}
	
	public String getIdentifier() {
		return identifier.toString().trim();
	}

	public String getNamespace() {
		// With no namespace variable this yields an empty string rather than null, and
		// setNamespace then does nothing.
		return namespace != null? namespace.toString().trim() : "";
	}
	
	public boolean isAttribute() {
		return attribute;
	}

	public boolean isFinal() {
		return identifier.isFinal();
	}
	
	public boolean isRaw() {
		return raw;
	}
	public boolean isCDATA() {
		return false;
	}
	public void setIdentifier(String identifier) {
		this.identifier.set(identifier);
	}

	public void setNamespace(String namespace) {
		if (this.namespace != null)
			this.namespace.set(namespace);
	}
	
	public void clear() {
		// Blanks the identifier and, when present, the namespace. The flags keep their values.
		identifier.setSpace();
		if (namespace != null)
			namespace.setSpace();
	}

	public boolean hasExplicitNs() {
		return this.explicitNs;
	}

	public boolean isBase64Binary() {
		return base64Binary;
	}

	public boolean isHexBinary() {
		return hexBinary;
	}
}
