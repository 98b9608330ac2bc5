/*
 * Holds a debugger tree as its root TreeNode plus a flag for hexadecimal display, and its text
 * form is the root's text, so toString needs a non-null root.
 */
package com.veltera.debugger.tree;

import com.veltera.interfaces.debugger.ITree;

public class Tree implements ITree {
	
	static final String rcsid = "$Id: Tree.java 23140 2017-01-13 08:55:38Z user_one $";
	
	private static final long serialVersionUID = 12L;

	private TreeNode root;
	private boolean hex;
	
	public Tree(TreeNode root, boolean hex) {
		this.root=root;
		this.hex=hex;		
	}	
	
	/* (non-Javadoc)
	 * @see com.veltera.interfaces.debugger.ITree#getRoot()
	 */
	public TreeNode getRoot() {
		return root;
	}
	
	/* (non-Javadoc)
	 * @see com.veltera.interfaces.debugger.ITree#isHex()
	 */
	public boolean isHex() {
		return hex;
	}
	
	public String toString(){
		return root.toString();
	}
}
