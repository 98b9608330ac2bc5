package com.veltera.interfaces.debugger;

import com.veltera.debugger.tree.TreeNode;

public interface ITreeNodeExtension {
    int getChildCount();

    TreeNode[] getChildren();

    int getVarLength();

    String getVarName();

    int getVarOffset();

    String getVarValue();
}
