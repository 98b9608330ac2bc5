package com.veltera.debugger;

import java.io.Serializable;

public class EnvVarName implements Serializable, Cloneable {


	private static final long serialVersionUID = DebuggerConstants.DEBUGGER_SERIAL_VERSION_UID;


    private String name;
    private String value;


    EnvVarName() {
    }

    public EnvVarName(String name) {
  	    this.name = name;
    }

  	public EnvVarName(DebugTM tm) throws DebuggerException {
   		analyze(tm);
    }

	public String getName() {
		return name;
	}

	public String getValue() {
	    return value;
	}

    public void setValue(String v) {
	   value = v;
	}

	/**
	 * Only the name decides equality; the value is ignored. A null name throws
	 * NullPointerException.
	 */
	public boolean equals(Object o) {

	    if (o instanceof EnvVarName) {

	        EnvVarName vn = (EnvVarName) o;

		    if (getName().equals(vn.getName())) {
		        return true;
	        } else {
		        return false;
            }

	    } else {
		    return false;
        }

	}

    // Reads the name, joining the tokens around each '*'
    private void analyze(DebugTM tm) throws DebuggerException {

		String tk = tm.getToken();

    	if (tk == null) {
      		throw new DebuggerException(DebuggerConstants.SYNTAX_ERROR);
      	}

    	name = tk;

     	// For example, the tokens A, *, B give the name A*B. The first token after the name that
     	// is not '*' is read here and given back below, so the caller reads it (e.g. the '=').
     	tk = tm.getAllToken();

     	while (tk != null && tk.equals("*")) {

     		name += tk;

     		tk = tm.getAllToken();

     		if (tk != null) {
     		    name += tk;
     		}

     	    tk = tm.getAllToken();
     	}

     	if (tk != null) {
     		tm.ungetAllToken();
     	}

	}

	public String toString() {
	    return name;
	}

	/**
	 * This is a shallow copy. The catch never runs, because the class implements Cloneable.
	 */
	public EnvVarName Clone() {
	    try {
	        return (EnvVarName) super.clone();
	    } catch (CloneNotSupportedException e) {
	        return null;
        }
	}


}
