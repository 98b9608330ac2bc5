package com.veltera.interfaces.debugger;

/**
 *	Resolves the absolute path of files.
 */

public interface IFileLoader {

	/**
	 * Holds source-control identification text only; the resolving contract is getAbsolutePath.
	 */
	static final String rcsid = "$Id: IFileLoader.java 23140 2017-01-13 08:55:38Z user_one $";

	/**
	 *@param  filename  Filename passed in
	 *@return           An absolute filename
	 */

	public String getAbsolutePath(String filename);
}
