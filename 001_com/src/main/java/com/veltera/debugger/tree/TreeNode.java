/*
 * Holds a tree of named debugger values with offsets and lengths and prints it as indented text,
 * one line per node that has a parent, with children following their parent depth-first.
 */
package com.veltera.debugger.tree;

import com.veltera.interfaces.debugger.ITreeNodeExtension;

import java.util.ArrayList;

public class TreeNode implements ITreeNodeExtension
{
	private static final long serialVersionUID = 21L;

	private static final String eol = System.getProperty ("line.separator", "\n");

	private String varName;
	private String varValue;
	private int varOffset;
	private int varLength;
	private ArrayList children;
	/**
	 * Serialized with the node, so a tree that reached the debugger client keeps its depths and
	 * prints the same lines.
	 */
	private TreeNode parent;

	public TreeNode (String name,String value)
	{
		this (name, value, 0, 0);
	}

	public TreeNode (String name,String value,int offset,int length)
	{
		varName = name;
		varValue = value;
		varOffset = offset;
		varLength = length;
		children = new ArrayList();
	}

	@Override
	public int getChildCount()
	{
		return children.size();
	}

	@Override
	public String getVarName() {
		return varName;
	}

	@Override
	public String getVarValue() {
		return varValue;
	}

	@Override
	public int getVarLength() {
		return varLength;
	}

	@Override
	public int getVarOffset() {
		return varOffset;
	}

	@Override
	public TreeNode[] getChildren()
	{
		TreeNode[] result = new TreeNode[children.size()];
		children.toArray (result);
		return result;
	}

	public void addNode (TreeNode n)
	{
		children.add (n);
		// Sets the back-link that getDepth follows to count this child's ancestors.
		n.parent = this;
	}

	/**
	 * Counts ancestors by following parent links until a node has none, so a direct child of the
	 * root has depth 1.
	 */
	private int getDepth()
	{
		if (parent == null) {
			return 0;
		} else {
			int depth = 0;
			TreeNode par = parent;
			while (par != null) {
				par = par.parent;
				depth++;
			}
			return depth;
		}
	}

	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer ();

		int depth = getDepth();
		if (depth > 0)
		{
			// Starts at 1 so depth-1 nodes get no indent, while a depth-3 node gets two pairs of
			// spaces.
			for (int i = 1; i < depth; i++)
				result.append("  ");

			result.append("- " + varName);

			if (varValue != null)
			{
				result.append(" = " + varValue);
			}

			result.append(eol);
		}
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			// Appending a child calls its toString, so the whole subtree prints below this node's
			// line.
			result.append(children.get (i));
		}
		return result.toString();
	}
}
