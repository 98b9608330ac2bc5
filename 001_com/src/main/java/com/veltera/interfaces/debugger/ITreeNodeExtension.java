package com.veltera.interfaces.debugger;

import com.veltera.debugger.tree.TreeNode;

import java.io.Serializable;

/**
 * One node of a variable tree: a variable with its value, offset and length, and its children.
 */
public interface ITreeNodeExtension extends Serializable {

	/**
	 * The number of entries in getChildren.
	 */
	int getChildCount();

	TreeNode[] getChildren();

	int getVarLength();

	String getVarName();

	int getVarOffset();

	String getVarValue();
}
