/*
 * Gathers the constants the debugger shares: global and stepping status values, command codes,
 * result and error codes, event and loading codes, message codes, protocol markers and placeholder
 * strings. Every member is a static final field, so code can use it through the interface name or
 * by implementing the interface. The numeric groups overlap: SUCCESS, SET_BREAKPOINT_COMMAND and
 * both status NOT_DEBUG values are all 0. A number's meaning therefore depends on which group the
 * reading code expects.
 */
package com.veltera.debugger;

import com.veltera.rts.VelteraCall;

/**
 * Holds only fields, so a class that implements it gains these names unqualified and no methods to
 * implement.
 */
public interface DebuggerConstants {

	/**
	 * Version-control keyword string with no part in debugger logic.
	 */
	public static final String rcsid = "$Id: DebuggerConstants.java 23622 2017-04-04 15:46:21Z dev_user $";

	/**
	 * Global status runs 0 to 5 and shares 0 for NOT_DEBUG with the stepping status below, so the
	 * two families must not be compared with each other.
	 */
	public static final int GLOBAL_STATUS_NOT_DEBUG			= 0;
	public static final int GLOBAL_STATUS_SUSPENDED			= 1;
	public static final int GLOBAL_STATUS_RUNNING			= 2;
	public static final int GLOBAL_STATUS_DISCONNECTED		= 3;
	public static final int GLOBAL_STATUS_CONNECTED			= 4;
	public static final int GLOBAL_STATUS_SUSPENDING		= 5;

	/**
	 * Stepping status runs 0 to 10. Step modes (1, 2, 5 to 7) and jump modes (8 to 10) are
	 * separate values, so a check for one never matches the other.
	 */
	public static final int STATUS_NOT_DEBUG				= 0;
	public static final int STATUS_STEP_INTO				= 1;
	public static final int STATUS_STEP_OVER				= 2;
	public static final int STATUS_NOT_RUNNING				= 3;
	public static final int STATUS_GO						= 4;
	public static final int STATUS_STEP_OUT_PAR				= 5;
	public static final int STATUS_STEP_OUT_PROG			= 6;
	public static final int STATUS_STEP_TO					= 7;
	public static final int STATUS_JUMP_TO					= 8;
	public static final int STATUS_JUMP_OUT_PAR				= 9;
	public static final int STATUS_JUMP_OUT_PROG			= 10;

	/**
	 * Two one-character strings that differ in their only character, so one character is enough to
	 * tell them apart.
	 */
	public static final String OK  							= "+";
	public static final String KO  							= "-";


	/**
	 * Both are negative, so neither can equal a real command code, since those start at 0.
	 */
	public static final int CMD_ERROR						= -2;
	public static final int CMD_NULL						= -1;

	public static final int SET_BREAKPOINT_COMMAND			= 0;
	public static final int CONTINUE_COMMAND 				= 1;
	public static final int RUN_COMMAND		 				= 2;
	public static final int STEP_INTO_COMMAND 				= 3;
	public static final int STEP_OVER_COMMAND 				= 4;
	public static final int DISPLAY_COMMAND 				= 5;
	public static final int LET_COMMAND 					= 6;
	public static final int SHOW_LINE_COMMAND	 			= 7;
	public static final int LIST_COMMAND 					= 8;
	public static final int CLEAR_BRAKPOINT_COMMAND 		= 9;
	/**
	 * Both this name and the one above it are 9, so a test against either spelling matches the
	 * same command.
	 */
	public static final int CLEAR_BREAKPOINT_COMMAND 		= 9;
	/**
	 * Command codes run from 0 to 55 with 9 used twice. A new single command should take 56 to
	 * stay distinct.
	 */
	public static final int STEP_OUT_PARAGRAPH_COMMAND 		= 10;
	public static final int STEP_OUT_PROGRAM_COMMAND		= 11;
	public static final int STEP_TO_COMMAND		 			= 12;
	public static final int SET_MONITOR_COMMAND		 		= 13;
	public static final int CLEAR_MONITOR_COMMAND		 	= 14;
	public static final int STACK_INFO_COMMAND		 		= 15;
	public static final int THREAD_COMMAND			 		= 16;
	public static final int TRACE_ON_COMMAND			 	= 17;
	public static final int TRACE_OFF_COMMAND			 	= 18;
	public static final int SET_PROGRAM_BREAKPOINT_COMMAND	= 19;
	public static final int HELP_COMMAND					= 20;
	public static final int QUIT_COMMAND					= 21;
	public static final int LOAD_COMMAND					= 22;
	public static final int SAVE_COMMAND					= 23;
	public static final int GC_COMMAND						= 24;
	public static final int MEMORY_COMMAND					= 25;
	public static final int ENV_COMMAND						= 26;
	public static final int EXIT_COMMAND					= 27;
	public static final int SUSPEND_COMMAND					= 28;
	public static final int JUMP_COMMAND					= 29;
	public static final int GET_INFO_COMMAND				= 30;
	public static final int FIND_FORWARDS_COMMAND			= 31;
	public static final int FIND_BACKWARDS_COMMAND			= 32;
	public static final int FIND_FROM_TOP_COMMAND			= 33;
	public static final int REPEAT_FIND_COMMAND				= 34;
	public static final int FIRST_LINE_COMMAND				= 35;
	public static final int LAST_LINE_COMMAND				= 36;
	public static final int CURRENT_LINE_COMMAND			= 37;
	public static final int FIRST_EXECUTABLE_LINE_COMMAND	= 38;
	public static final int START_AUTOSTEP_COMMAND			= 39;
	public static final int STOP_AUTOSTEP_COMMAND			= 40;
	public static final int CONNECT_COMMAND					= 41;
	public static final int GET_THREADS_COMMAND				= 42;
	public static final int GET_VARIABLES_COMMAND			= 43;
	public static final int UP_COMMAND						= 44;
	public static final int DOWN_COMMAND					= 45;
	public static final int DIRECTORY_COMMAND				= 46;
	public static final int PUSH_COMMAND					= 47;
	public static final int ENABLE_ALL_BREAKPOINTS_COMMAND	= 48;
	public static final int DISABLE_ALL_BREAKPOINTS_COMMAND	= 49;
	public static final int ENABLE_ALL_MONITORS_COMMAND		= 50;
	public static final int DISABLE_ALL_MONITORS_COMMAND	= 51;
	public static final int SET_METHOD_BREAKPOINT_COMMAND	= 52;
	public static final int GET_FILE_COMMAND				= 53;
	public static final int LENGTH_COMMAND					= 54;
	public static final int OFFSET_COMMAND					= 55;


	/**
	 * At 1000, well above the single-command range 0 to 55, so it can never collide with one of
	 * them.
	 */
	public static final int COMPOSITE_COMMAND	 			= 1000;
	/**
	 * The debugger and runtime call classes are held as Class constants, so code can reach them
	 * through this interface. This interface cannot compile without both classes present.
	 */
	public static final Class DEBUGGER_CLASS				= VelteraDebugger.class;

	public static final Class CALL_CLASS					= VelteraCall.class;

	public static final int MAXLENGTH						= 1024;
	/**
	 * One begin/end pair frames responses and one frames commands. All four strings differ, so a
	 * reader can tell which frame a marker opens or closes.
	 */
	public static final String BEGIN_RESP					= "$$BEGIN_RESP$$";
	public static final String END_RESP						= "$$END_RESP$$";
	public static final String BEGIN_COMMAND				= "$$BEGIN_COMMAND$$";
	public static final String END_COMMAND					= "$$END_COMMAND$$";

	// Characters that delimit the tokens of a command
	public static final String COMMAND_DELIMITERS			= " ,;(:=)+*\"<>";

	// Result and error codes
	public static final int SUCCESS							= 0;
	/**
	 * Codes run with no gaps from 0 to 40, so a new result code should take 41 to stay unique.
	 */
	public static final int FAIL							= 1;
	public static final int NO_VERB_ON_LINE					= 2;
	public static final int NO_SUCH_PARAGRAPH				= 3;
	public static final int NO_SUCH_FILE					= 4;
	public static final int SYNTAX_ERROR					= 5;
	public static final int SUBSCRIPT_EXPECTED				= 6;
	public static final int UNKNOWN_VARIABLE				= 7;
	public static final int AMBIGUOUS_IDENTIFIER			= 8;
	public static final int NOT_STARTED						= 9;
	public static final int ALREADY_STARTED					= 10;
	public static final int MONITOR_NOT_FOUND				= 11;
	public static final int BREAKPOINT_NOT_FOUND			= 12;
	public static final int VARIABLE_IS_LEVEL78				= 13;
	public static final int INVALID_HANDLE					= 14;
	public static final int NOT_COBOL_VAR					= 15;
	public static final int TRACING_ALREADY_STARTED			= 16;
	public static final int TRACING_NOT_STARTED				= 17;
	public static final int FILE_NOT_FOUND					= 18;
	public static final int THREAD_NOT_FOUND				= 19;
	public static final int COBOL_VAR_REQUIRED				= 20;
	public static final int NUMERIC_VAR_REQUIRED			= 21;
	public static final int PROPERTY_REQUIRED				= 22;
	public static final int NO_SUCH_PROGRAM					= 23;
	public static final int BOOLEAN_VALUE_REQUIRED			= 24;
	public static final int INDEX_OUT_OF_BOUNDS				= 25;
	public static final int INTERNAL_ERROR					= 26;
	public static final int UNKNOWN_ENV_VARIABLE			= 27;
	public static final int PARAGRAPH_BREAKPOINT_NOT_FOUND	= 28;
	public static final int LINE_BREAKPOINT_NOT_FOUND		= 29;
	public static final int ENV_MONITOR_NOT_FOUND			= 30;
	public static final int VARIABLE_NOT_LINKED				= 31;
	public static final int HEX_VALUE_REQUIRED				= 32;
	public static final int UNKNOWN_COMMAND					= 33;
	public static final int AMBIGUOUS_COMMAND				= 34;
	public static final int EVALUATION_ERROR				= 35;
	public static final int JUMP_UNSUPPORTED				= 36;
	public static final int JUMP_TO_DECL					= 37;
	public static final int JUMP_TO_NOT_DECL				= 38;
	public static final int UNSUPPORTED_FEATURE				= 39;
	public static final int NO_SUCH_METHOD					= 40;

	// Event codes
	public static final int BREAKPOINT_HIT					= 101;
	/**
	 * Event codes use the 101 to 106 range, kept apart from the 0 to 40 result codes so the two
	 * cannot be confused.
	 */
	public static final int MONITOR_CHANGE					= 102;
	public static final int PROGRAM_FINISHED				= 103;
	public static final int JAVA_EXCEPTION_CAUGHT			= 104;
	public static final int CONNECTION_CLOSED				= 105;
	public static final int CONNECTION_REFUSED				= 106;


	// Program loading error codes
	public static final int CANNOT_LOAD_PROGRAM				= 201;
	/**
	 * Loading failures use 201 to 203, a range separate from both result codes and event codes.
	 */
	public static final int NOT_VELTERA_PROGRAM				= 202;
	public static final int DEBUGGING_INFORMATION_NOT_FOUND	= 203;

	// Message codes
	public static final int I_MON_CHANGE					= 1;
	/**
	 * Message codes run with no gaps from 1 to 21. They reuse numbers from the result codes, so
	 * they are only meaningful where a message code is expected.
	 */
	public static final int I_HIT_PAR_BP					= 2;
	public static final int I_HIT_LINE_BP					= 3;
	public static final int I_GC_DONE						= 4;
	public static final int W_DBG_INFO_NOT_FOUND			= 5;
	public static final int I_B0_SET						= 6;
	public static final int I_LINE_BP_SET					= 7;
	public static final int I_PAR_BP_SET					= 8;
	public static final int I_PAR_BP_CLEAR					= 9;
	public static final int I_ALL_BP_CLEAR					= 10;
	public static final int I_ENV_MON_CLEAR					= 11;
	public static final int I_MON_ADD						= 12;
	public static final int I_MON_CLEAR						= 13;
	public static final int I_ALL_MON_CLEAR					= 14;
	public static final int I_TREE_BUILT					= 15;
	public static final int I_START_TRACING					= 16;
	public static final int I_STOP_TRACING					= 17;
	public static final int I_LINE_BP_CLEAR					= 18;
	public static final int I_ENV_MON_ADD					= 19;
	public static final int I_JUMP_INSIDE_BLOCK				= 20;
	public static final int I_M0_SET						= 21;

	/**
	 * EnvVarName takes its serialVersionUID from this value. Changing it makes objects serialized
	 * before the change fail to deserialize in classes that use it.
	 */
	public static final long DEBUGGER_SERIAL_VERSION_UID			= 12L;

	// Placeholder values for variable values that cannot be represented
	public final static String NULL_VALUE = new String("<null>");
	/**
	 * Because each of these is built with new String, it is a distinct object and not a
	 * compile-time constant. Other classes read the field at run time instead of inlining it, and
	 * a == test tells it apart from an equal literal.
	 */
	public final static String NON_NUMERIC_VALUE = new String("<non-numeric>");
	public final static String ERROR_VALUE = new String("<error>");

}
