package com.veltera.interfaces.debugger;

import com.veltera.debugger.DebugCopyFile;
import com.veltera.debugger.DebugLine;
import com.veltera.debugger.DebugParagraph;

public interface IDebugInfo {
    String getClassName();

    String[] getCompilerOptions();

    String getCopyPath();

    DebugCopyFile[] getCopyfiles();

    String getErrorString();

    String[] getFilenames();

    DebugLine[] getLines();

    DebugParagraph[] getParagraphs();

    String getSourcefile();

    long getTimestamp();

    boolean isJumpCommandSupported();

    void setJumpCommandSupported(boolean a0);
}
