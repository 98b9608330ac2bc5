package com.veltera.rts;

/**
 * HTTPHandler reads only getIdentifier and isCDATA. A non-CDATA variable with an identifier takes
 * from it its request parameter name, its template placeholder name or, at the top level, a
 * template file name.
 */
public interface IXMLAttributes 
{
	/**
	 * Gets the identifier in XML attribute/element.
	 *
	 * @return identifier of ICobolVar
	 */
	public String getIdentifier();

	/**
	 * Gets the namespace prefix in XML attribute/element.
	 *
	 * @return namespace prefix of ICobolVar
	 */
	public String getNamespace();

	/**
	 * Checks if XML parameter is an Attribute.
	 *
	 * @return TRUE if the XML parameter is XML attribute else it is an element
	 */
	public boolean isAttribute();

	/**
	 * Checks if XML Parameter can accept other child.
	 *
	 * @return TRUE if the XML parameter cannot searche in variable childs
	 */
	public boolean isFinal();

	/**
	 * Checks if XML Parameter must be handled as raw string.
	 *
	 * @return TRUE if the XML parameter must be handled as raw string
	 */
	public boolean isRaw();

	/**
	 * Checks if XML Parameter must be handled as base 64 goup.
	 *
	 * @return TRUE if the XML parameter must be handled as base 64 goup
	 */
	public boolean isBase64Binary();

	/**
	 * Checks if XML Parameter must be handled as hex XML element.
	 *
	 * @return TRUE if the XML parameter must be handled as hex group
	 */
	public boolean isHexBinary();

	/**
	 * Checks if XML Parameter must be handled as CDATA XML element.
	 *
	 * @return TRUE if the XML parameter must be handled as CDATA element
	 */
	public boolean isCDATA();

	/**
	 * Sets the identifier in XML attribute/element.
	 *
	 * @param identifier identifier of ICobolVar
	 */
	public void setIdentifier(String identifier);

	/**
	 * Sets the namespace prefix in XML attribute/element.
	 *
	 * @param namespace namespace prefix of ICobolVar
	 */
	public void setNamespace(String namespace);
	
	/**
	 * clear attributes
	 */
	public void clear();

	public boolean hasExplicitNs();
}
