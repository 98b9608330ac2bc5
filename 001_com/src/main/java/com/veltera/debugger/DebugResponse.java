package com.veltera.debugger;

import com.veltera.debugger.tree.Tree;
import com.veltera.interfaces.debugger.IDebugInfo;
import com.veltera.interfaces.debugger.IDebugResponseExtension;

/**
 * This class holds the response from the remote debugger. Various fields in this
 * class may only be present if a certain command was sent to the remote
 * debugger. The lastCmd field is provided so that the consumer of this class
 * can determine which fields are valid.
 */
public class DebugResponse implements IDebugResponseExtension {
    static final String rcsid = "$Id: DebugResponse.java 23199 2017-01-20 16:23:52Z dev_user $";
    private final static long serialVersionUID = 12;

    public static  class DebugInfo implements IDebugInfo {
        private final static long serialVersionUID = 12;
        private String[] filenames;
        private DebugLine[] lines;
        private DebugParagraph[] paragraphs;
        private DebugCopyFile[] copyfiles;
        private String sourcefile;
        private String copypath;
        private String className;
        private String errorString;
        private long timestamp;
        private boolean jumpCommandSupported;
        private String[] compilerOptions;


        public DebugInfo(String cln, String[] fnames, DebugLine[] lns, DebugParagraph[] pars, 
                DebugCopyFile[] cfiles, String srcfile, String copyPath, 
                long timestamp, boolean jumpCommandSupported, String[] compilerOptions) {
            className = cln;
            filenames = fnames;
            lines = lns;
            paragraphs = pars;
            copyfiles = cfiles;
            sourcefile = srcfile;
            copypath = copyPath;
            this.timestamp = timestamp; 
            this.jumpCommandSupported = jumpCommandSupported;
            this.compilerOptions = compilerOptions;
        }


        /**
         * Error-only info: every array is empty rather than null, so callers can iterate without
         * null checks, but compilerOptions stays null. The class name is the marker "$Dummy$".
         */
        public DebugInfo(String errorString) {
            this("$Dummy$", new String[0], new DebugLine[0], new DebugParagraph[0], 
                 new DebugCopyFile[0], "", "", 0, false, null);
            this.errorString = errorString;
        }

        @Override
        public boolean isJumpCommandSupported() {
			return jumpCommandSupported;
		}


		@Override
		public void setJumpCommandSupported(boolean jumpCommandSupported) {
			this.jumpCommandSupported = jumpCommandSupported;
		}


		@Override
		public String getErrorString() {
            return errorString;
        }

        @Override
        public String[] getFilenames() {
            return filenames;
        }
        @Override
        public DebugLine[] getLines() {
            return lines;
        }
        @Override
        public String[] getCompilerOptions() {
            return compilerOptions;
        }
        @Override
        public DebugParagraph[] getParagraphs() {
            return paragraphs;
        }
        @Override
        public DebugCopyFile[] getCopyfiles() {
            return copyfiles;
        }
        @Override
        public String getSourcefile() {
            return sourcefile;
        }
        @Override
        public String getCopyPath() {
            return copypath;
        }
        @Override
        public String getClassName() {
            return className;
        }

		/**
		 * @return Returns the timestamp.
		 */
		@Override
		public long getTimestamp() {
			return timestamp;
		}


    }
    
	
    /**
     * Constant for no info in {@link #getInfo()}.
     */
    public static final int NO_INFO = 0;

    /**
     * Constant for filenames in {@link #getInfo()}.
     */
    public static final int FILENAMES_INFO = 1;

    /**
     * Constant for lines in {@link #getInfo()}.
     */
    public static final int LINES_INFO = 2;

    /**
     * Constant for paragraphs in {@link #getInfo()}.
     */
    public static final int PARAGRAPH_INFO = 4;

    /**
     * Constant for copyfiles in {@link #getInfo()}.
     */
    public static final int COPYFILES_INFO = 8;
    
    /**
     * Constant for sourcefile in {@link #getInfo()}.
     */
    public static final int SOURCEFILE_INFO = 16;

    /**
     * Constant for copyPath in {@link #getInfo()}.
     */
    public static final int COPYPATH_INFO = 32;

    /**
     * Constant for program timestamp in {@link #getInfo()}.
     */
    public static final int TIMESTAMP_INFO = 64;
    
    /**
     * Constant for compiler options in {@link #getInfo()}.
     */
    public static final int COMPILER_OPTIONS_INFO = 128;
     
    /**
     * Default set of infos in {@link #getInfo()} (all but copyPath)
     */
    public static final int DEFAULT_INFO = 
        FILENAMES_INFO | LINES_INFO | PARAGRAPH_INFO | COPYFILES_INFO | SOURCEFILE_INFO |
        TIMESTAMP_INFO | COMPILER_OPTIONS_INFO;
    

	private DebugInfo dInfo;

    private int returnCode;

    private int lineNo;

    // default is not in copy file but in main file
    private String file = "";

    private int fileIndex;

    private String progFile = "";

    private int lastCmd = -1;

    private String varFullname;

    private String varValue;

    private int varType;
    
    private int varLength;
    
    private int varOffset;

    private Breakpoint[] breakpoints;

    private Watch[] watches;

    private ThreadObject[] threads;
    
    private boolean jumpCommandAllowed;

    private int curThreadIdx;
    
    private long totalMemory;

    private long freeMemory;
    
    private long timestamp;

    private Tree[] trees;

    private String message;

    private int oldLineNo;

    private String oldFile;

    private int oldFileIndex;

    private String oldProgram;
    
    public DebugResponse(DebugInfo dInfo) {
		this.dInfo = dInfo;
	}

	public DebugResponse(int returnCode, String message) {
        // Message-only response: no file, line 0, no program, curThreadIdx -1 (so
        // getCurrentThread() and getParStack() return null) and lastCmd -1, meaning no command is
        // recorded.
        this(returnCode, 0, null, null, null, -1, 0, 0, "", -1, "", 0, -1,  
        		null, (Tree[]) null, message);
    }

	public DebugResponse(int returnCode, String message, int last_cmd) {
        // Sets lastCmd after chaining, because the chained constructor always stores -1.
        this(returnCode, message);
        this.lastCmd = last_cmd;
    }

    public DebugResponse(int return_code, int line_no, String file,
    		int fileIndex, VarName Vname, String message) {
        // Passes "" as progFile, which is non-null, so progFile becomes "" and the program
        // timestamp is reset to 0.
        this(return_code, line_no, null, null, null, -1, 0, 0, file, fileIndex, "",  0, 
        		-1,  Vname, (Tree[]) null, message);
    }

    public DebugResponse(int return_code, int line_no, Breakpoint[] breakpoints,
                    Watch[] monitors, ThreadObject[] threads, int curThreadIdx,
                    long totalMem, long freeMem, String file,
                    int fileIndex, String progFile, 
    				int last_cmd, VarName Vname, Tree tree, String message) {
        this(return_code, line_no, breakpoints, monitors, threads, curThreadIdx,totalMem, freeMem, file, fileIndex,
                        progFile, 0, last_cmd, Vname, new Tree[]{tree}, message);
    }
    public DebugResponse(int return_code, int line_no, Breakpoint[] breakpoints,
            Watch[] monitors, ThreadObject[] threads, int curThreadIdx,
            long totalMem, long freeMem, String file,
            int fileIndex, String progFile, 
    		long progTimestamp, int last_cmd, VarName Vname, Tree tree, String message) {
    	this(return_code, line_no, breakpoints, monitors, threads, curThreadIdx,
    			totalMem, freeMem, file, fileIndex,
    			progFile, progTimestamp, last_cmd, Vname, new Tree[]{tree}, message);
    }
	
	
    /**
     * Full constructor that every other field-setting constructor chains to. Only returnCode,
     * lineNo and the fields named in the parameters are set here; jumpCommandAllowed, the old*
     * fields and dInfo keep their defaults until their setters are called.
     */
    public DebugResponse(int return_code, int line_no, Breakpoint[] breakpoints,
            Watch[] monitors, ThreadObject[] threads, int curThreadIdx,
            long totalMem, long freeMem, String file,
            int fileIndex, String progFile, 
    		long progTimestamp, int last_cmd, VarName Vname, Tree[] tree, String message) {
    	this.returnCode = return_code;
    	this.lineNo = line_no;
    	this.breakpoints = breakpoints;
    	this.watches = monitors;
    	this.threads = threads;
    	this.curThreadIdx = curThreadIdx;
    	this.totalMemory = totalMem;
    	this.freeMemory = freeMem;
    	this.file = file;
    	this.fileIndex = fileIndex;
    	// A null progFile leaves progFile at "" and timestamp at 0, so the timestamp is only taken
    	// together with a program name.
    	if (progFile != null) {
    		this.progFile = progFile;
    		this.timestamp = progTimestamp;
    	}
    	// A null VarName leaves the var* fields untouched, so getVarName() and getVarValue() then
    	// return null and the int fields stay 0.
    	setVarName(Vname);
    	this.trees = tree;
    	this.lastCmd = last_cmd;
    	this.message = message;
    }

    public void setInfo(DebugInfo info) {
    	dInfo = info;
	}
    
    @Override
    public DebugInfo getInfo()  {
        return dInfo;
    }
    
    /**
     * Returns whether the jump command is allowed.
     */
	@Override
	public boolean isJumpCommandAllowed() {
		return jumpCommandAllowed;
	}

	public void setJumpCommandAllowed(boolean jumpCommandAllowed) {
		this.jumpCommandAllowed = jumpCommandAllowed;
	}

	/**
     * Returns the monitors field of this object. This field may only be present
     * if a command was sent to the remote debugger that was valid for this
     * field. See class description.
     */
    @Override
    public Watch[] getMonitors() {
        return watches;
    }

    public void setMonitors(Watch[] ws) {
        watches = ws;
    }

    /**
     * Getter for property returnCode.
     *
     * @return Value of property returnCode.
     */
    @Override
    public int getReturnCode() {
        return returnCode;
    }

    /**
     * Setter for property returnCode.
     */
    public void setReturnCode(int rc) {
        this.returnCode = rc;
    }

    /**
     * Getter for property lastCmd.
     *
     * @return Value of property lastCmd.
     */
    @Override
    public int getLastCmd() {
        return lastCmd;
    }

    /**
     * Setter for property lastCmd.
     */
    public void setLastCmd(int lcmd) {
        lastCmd = lcmd;
    }

    /**
     * Returns the breakpoints field of this object. This field may only be
     * present if a command was sent to the remote debugger that was valid for
     * this field. See class description.
     */
    @Override
    public Breakpoint[] getBreakpoints() {
        return breakpoints;
    }

    public void setBreakpoints(Breakpoint[] bps) {
        breakpoints = bps;
    }

    /**
     * Returns the threads field of this object. This field may only be present
     * if a command was sent to the remote debugger that was valid for this
     * field. See class description.
     */
    @Override
    public ThreadObject[] getThreads() {
        return threads;
    }

    public void setThreads(ThreadObject[] tobs) {
        threads = tobs;
    }
    
    /**
     * Returns the current thread, or null if the index is out of range.
     */
    @Override
    public ThreadObject getCurrentThread() {
    	// Range check needed because the message-only constructors store curThreadIdx -1 and
    	// threads null.
    	if (threads == null || curThreadIdx < 0 || curThreadIdx >= threads.length) {
    		return null;
    	}
    	return threads[curThreadIdx];
    }
    
    public void setCurThreadIdx(int curThreadIdx) {
		this.curThreadIdx = curThreadIdx;
	}
    
    @Override
    public int getCurThreadIdx() {
    	return curThreadIdx;
    }
    
	/**
	 * Returns the total memory field of this object. This field may only be
	 * present if a command was sent to the remote debugger that was valid for
	 * this field. See class description. 
	 */
    @Override
    public long getTotalMemory() {
		return totalMemory;
	}

	public void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}

	
	/**
	 * Returns the free memory field of this object. This field may only be
	 * present if a command was sent to the remote debugger that was valid for
	 * this field. See class description. 
	 */
    @Override
    public long getFreeMemory() {
		return freeMemory;
	}

	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	
    /**
     * Returns the trees field of this object. This field may only be present
     * if a command was sent to the remote debugger that was valid for this
     * field. See class description.
     */
    @Override
    public Tree[] getTrees() {
        return trees;
    }

    @Override
    public Tree getTree() {
        // First tree only; null when there are no trees or the array is empty.
        return (trees != null && trees.length > 0) ? trees[0] : null;
    }

    /**
     * Returns a message back from the debugger. This field may only be present
     * if a command was sent to the remote debugger that was valid for this
     * field. See class description.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String s) {
        message = s;
    }

    /**
     * Returns the line number field of this object. This field may only be present
     * if a command was sent to the remote debugger that was valid for this
     * field. See class description.
     */
    @Override
    public int getLine() {
        return lineNo;
    }

    public void setLine(int ln) {
        lineNo = ln;
    }

    @Override
    public String getLastFile() {
        return file;
    }

    @Override
    public int getLastFileIndex() {
        return fileIndex;
    }
    
    public void setLastFileIndex(int f) {
        fileIndex = f;
    }

    public void setLastFile(String s) {
        file = s;
    }

    @Override
    public String getLastProgram() {
        return progFile;
    }

    @Override
    public long getLastProgramTimestamp() {
        return timestamp;
    }
    
    public void setLastProgram(String s) {
        progFile = s;
    }
    
    @Override
    public ParagraphObject[] getParStack() {
    	if (threads == null || curThreadIdx < 0 || curThreadIdx >= threads.length) {
    		return null;	
    	}
        // Paragraph stack of the current thread only; null when there is no valid current thread.
        return threads[curThreadIdx].getParStack();
    }
    
    @Override
    public String getLastClass() {
    	ParagraphObject[] parStack;
    	// Takes the program name from the last element of the paragraph stack; returns null when
    	// the stack is null or empty.
    	if ((parStack = getParStack()) != null && parStack.length > 0) {
    		return parStack[parStack.length - 1].getProgName();
    	}
    	return null;
    }

	public void setVarName(VarName v) {
		if (v != null) {
			this.varFullname = v.getFullName();
			this.varValue = v.getValue();
			varType = v.getType();
			varLength = v.getLength();
			varOffset = v.getOffset();
		}
	}

	@Override
	public int getVarType() {
		return varType;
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
	public String getVarName() {
		return varFullname;
	}

	@Override
	public String getVarValue() {
		return varValue;
	}

	public void setOldLine(int l) {
		oldLineNo = l;
	}

	public void setOldFile(String f) {
		oldFile = f;
	}

	@Override
	public int getOldLine() {
		return oldLineNo;
	}

	@Override
	public String getOldFile() {
		return oldFile;
	}

	@Override
	public int getOldFileIndex() {
		return oldFileIndex;
	}

	public void setOldFileIndex(int oldFileIndex) {
		this.oldFileIndex = oldFileIndex;
	}

	@Override
	public String getOldProgram() {
		return oldProgram;
	}

	public void setOldProgram(String oldProgram) {
		this.oldProgram = oldProgram;
	}

	public void setTrees(Tree[] trees) {
		this.trees = trees;
	}

	/**
	 * Delegates to the static table, so the result depends only on the current returnCode.
	 */
	@Override
	public boolean isErrorCode() {
    	return isErrorCode(returnCode);
	}
  
    // return codes that denote an error
    public static boolean isErrorCode(int returnCode) {
       	switch (returnCode) {
       	case DebuggerConstants.PROGRAM_FINISHED:
       	case DebuggerConstants.CONNECTION_REFUSED:
       	case DebuggerConstants.CANNOT_LOAD_PROGRAM: 
       	case DebuggerConstants.NOT_VELTERA_PROGRAM: 
       		return true;
       	}
       	return false;
    }
}
