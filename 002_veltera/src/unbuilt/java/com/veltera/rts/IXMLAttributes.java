/*
 * Declares XML mapping data for a variable: a readable and settable identifier and namespace, plus
 * boolean queries on its form; HTTPClient posts a variable without these as plain text.
 */
package com.veltera.rts;

public interface IXMLAttributes {
	
	public String getIdentifier();

	public String getNamespace();
	
	public boolean isAttribute();
	
	public boolean isFinal();
	
	public boolean isRaw();

	public boolean isBase64Binary();
		
	public boolean isHexBinary();

	public boolean isBoolean();
	
	public boolean isCDATA();

	public void setIdentifier(String strvalue);
	
	public void setNamespace(String strvalue);

	public void clear();
	
	public boolean hasExplicitNs() ;

}
