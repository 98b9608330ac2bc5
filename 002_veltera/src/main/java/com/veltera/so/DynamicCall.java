package com.veltera.so;

import com.veltera.rts.Config;
import com.veltera.rts.VelteraCall;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.RuntimeErrorsNumbers;
import com.veltera.types.Pic9Comp_5;

import java.io.File;
import java.util.StringTokenizer;

/**
 * The resource class for representing the result of the call the a C/Pascal 
 * DLL, as a JVM native call.
 */
public class DynamicCall implements RuntimeErrorsNumbers, VelteraCall
{
/**
 * Standard C call conversion value
 */
	public static final int STDC_CALL_CONV		=	0;
	
/**
 * Pascal call conversion value
 */
	public static final int PASCAL_CALL_CONV	=	1;
	
/**
 * Maximum number of arguments passed to the native call
 */
	public static final int MAX_ARGS = 256;
	
/**
 * Supports operation only if native library can be loaded
 */
	private static boolean loaded = false;
	
	static 
	{
		try
		{
			System.loadLibrary ( "dyncall" );
			loaded = true;
			
			// init runs only after the library loaded; if loading fails, loaded stays false and
			// the open calls below do nothing.
			init();		// initialize native resources
		}
		catch (UnsatisfiedLinkError ule)
		{
			// By default a missing library is tolerated; the error is raised only if the
			// ignore_errors property is set to false.
			if (! Config.getProperty("veltera.runtime.native.ignore_errors", "veltera.runtime.native.dynamic.ignore_errors", true)) {
				throw new VelteraRuntimeException(32, ule);
			}
		}
		// built-in dlopen(NULL) support
		open(null);
		// load each library listed in veltera.shared_library_list
		String sll;
		if ((sll = Config.getProperty("veltera.shared_library_list", null)) != null) {
			// Entries in the list are split on newline or the platform path separator (';' on
			// Windows, ':' elsewhere).
			StringTokenizer st = new StringTokenizer(sll, "\n" + File.pathSeparatorChar);
			while (st.hasMoreTokens()) {
				open (st.nextToken());
			}
		}
	}
	
/**
 * Resource initialize routine
 */
	private static native void init ();

/**
 * Resource open routine
 */
	private static native boolean peerOpen (String alibName);

/**
 * Call routine: JVM<br>
 * <b>callConv</b> is used to specify call conversion:<br>
 * <ul>
 * <li>{@linkplain #STDC_CALL_CONV}
 * <li>{@linkplain #PASCAL_CALL_CONV}
 * </ul>
 * @param aRoutineName function's name to be called
 * @param callConv function's call conversion
 * @param argv array of parameters
 * @return the result of the call reinterpreted as long value
 */
	private static native long peerCall (String aRoutineName, int callConv, Object[] argv);

/**
 * Resource close routine
 */
	private static native String peerClose (String alibName);
	
/**
 * Name of the routine to be called by native routines
 */
	private final String name;

/**
 * Call conversion
 */
	private final int callConv;

/**
 * Unique data to be returned
 */
	private Pic9Comp_5 ret = new Pic9Comp_5(new byte[8], 0, 8, true, 0, 0, null, null, null, false, true);

/**
 * Construct a {@linkplain DynamicCall} method name specifying the C/Pascal 
 * function, and the call conversion to be used for a dynamic call to a C/Pascal DLL.
 */
	public DynamicCall (String aRoutineName, int aCallConv)
	{		
		name = aRoutineName;
		callConv = aCallConv;
	}
	
/**
 * Dynamically load the native routine and perform its execution.<br>
 * @see #call
 */
	public Object call (Object[] argv) 
	{
		long retObj;
		
		if (! loaded)
		{
			throw new VelteraRuntimeException (2, name);
		}
		
		try
		{
			retObj = call (name, callConv, argv);
		}
		catch (java.lang.IllegalArgumentException ile)
		{
			throw ile;
		}
		catch (java.lang.ArrayIndexOutOfBoundsException aioobe)
		{
			throw aioobe;
		}
		catch (RuntimeException e)
		{
			// If the call fails with no arguments, the routine name is tried as a library to open,
			// and the call counts as success with result 0.
			if (argv == null || argv.length == 0)
			{
				if (! open (name))
				{
					throw new VelteraRuntimeException (2, name);
				}
				retObj = 0;
			}
			else
			{
				throw new VelteraRuntimeException (2, name);
			}
		}
		// The same 8-byte result object is reused by every call, so a caller holding a result sees
		// it change on the next call.
		ret.set (retObj);
		return ret;
	}
	
	public void perform(int begin, int end){}
	
/**
 * Used to release resources of {@linkplain DynamicCall}
 */
	public void finalize ()
	{
	}
	
/**
 * Used to explicitly load a (C only) DLL library by name
 */
	public final static boolean open (String libName)
	{
		// Returns false with no native call when the library failed to load.
		return loaded && peerOpen (libName);
	}
	
/**
 * Opens the library whose name is mapped from the routine name, then
 * calls the routine.
 */
	public final Object openAndLoad (Object[] argv) 
	{
		String lib = System.mapLibraryName (name);
		if (open (lib))
		{
			ret.set (call (name, callConv, argv));
			return ret;
		}
		throw new VelteraRuntimeException (2, name);
	}
	
/**
 * Control program executed for the resolution of a C call.
 */
	public final static long call (String aRoutineName, int callConv, Object[] argv)
	{
		Object[] argvMax = null;

		if (loaded)
		{
			long Return;
			if (argv != null && argv.length > MAX_ARGS)
			{
				// Only the first 256 arguments are passed, yet the native call still runs before
				// the error is thrown. Its side effects happen and its result is lost.
				argvMax = new Object [MAX_ARGS];
				System.arraycopy (argv, 0, argvMax, 0, MAX_ARGS);
				Return = peerCall (aRoutineName, callConv, argvMax);
			}
			else
			{
				Return = peerCall (aRoutineName, callConv, argv);
			}
			if (argvMax != null)
			{
				throw new IllegalArgumentException ("Too many arguments:" + argv.length + " (max allowed: "+MAX_ARGS+")");
			}

			return Return;
		}

		throw new RuntimeException ("Native call not found");
	}
	
/**
 * Used to explicitly unload a (C only) DLL library by name
 */
	public final static String unload (String name)
	{
		// Without the native library, unload returns an empty string and does nothing.
		return loaded ? peerClose (name) : "";
	}
	
	
}
