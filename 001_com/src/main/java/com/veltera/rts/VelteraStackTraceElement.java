package com.veltera.rts;

/**
 * Class representing a runtime (non-Java) stack element.
 */
public class VelteraStackTraceElement {
	
	/**
	 * Class name.
	 */
	public final String declaringClass;
	
	/**
	 * Method (or program label/entry) name.
	 */
	public final String methodName;
	
	/**
	 * Source file.
	 */
	public final String fileName;
	
	/**
	 * Line number (if > 0).
	 */
	public final int lineNumber;

	/**
	 * Class of this element.
	 */
	public final Class clazz;

	/**
	 * Name of the class.
	 */	
	public final String name;
	
	/**
	 * Builds a new object.
	 * 
	 * @param declaringClass Class name.
	 * @param methodName Method (or program label/entry) name.
	 * @param fileName Source file.
	 * @param lineNumber Line number (if > 0).
	 * @param clazz Class of this element.
	 */
	public VelteraStackTraceElement(String declaringClass, String methodName, String fileName, int lineNumber, Class clazz) {
		// clazz must not be null here, since its name becomes the element name.
		this(declaringClass, methodName, fileName, lineNumber, clazz, clazz.getName());
	}
	
	/**
	 * Builds a new object.
	 * 
	 * @param declaringClass Class name.
	 * @param methodName Method (or program label/entry) name.
	 * @param fileName Source file.
	 * @param lineNumber Line number (if > 0).
	 * @param clazz Class of this element.
	 * @param name Name of the class.
	 */	
	public VelteraStackTraceElement(String declaringClass, String methodName, String fileName, int lineNumber, Class clazz, String name) {
		this.declaringClass = declaringClass;
		this.methodName = methodName;
		this.fileName = fileName;
		this.lineNumber = lineNumber;
		this.clazz = clazz;		
		this.name = name;
	}
	
	/*
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		// Program classes print their name as given; other classes are taken as
		// "Class$x$method$..." and split on the first three '$'.
		if (VelteraCall.class.isAssignableFrom(clazz)) {
			result.append("program ");
			result.append(declaringClass);
		} else {			
			result.append("class ");
			int endClass = declaringClass.indexOf('$');
			int startMth = declaringClass.indexOf('$',endClass + 1);
			int endMth = declaringClass.indexOf('$',startMth + 1);
			// Requires '$' after the first character and a second '$'; e.g. "Cls$inner$run$1"
			// prints "class Cls, method run".
			if (endClass > 0 && startMth > endClass) {
				result.append(declaringClass.substring(0, endClass));
				result.append(", method ");
				if (endMth > startMth) {
					result.append(declaringClass.substring(startMth + 1, endMth));
				} else {				
					result.append(declaringClass.substring(startMth + 1));
				}
			} else {
				result.append(declaringClass);
			}
		}
		if (methodName.startsWith("_entry_Point$")) {
			result.append(", entry ");
			// Skips the 13 characters of "_entry_Point$", leaving only the entry name.
			result.append(methodName.substring(13));			
		} else {
			result.append(", paragraph ");
			result.append(methodName);
		}
		// Zero or negative line numbers omit the file and line suffix.
		if (lineNumber > 0) {
			result.append(" (");
			result.append(fileName);
			result.append(":");
			result.append(lineNumber);
			result.append(")");
		}
		return result.toString();
	}
}
