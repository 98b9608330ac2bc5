/*
 * Tests DebugTM, which splits a debugger command line into tokens and resolves its first word
 * against the words of a DebugCommand array, and EnvVarName, which reads an environment name from
 * a DebugTM. Errors in resolving a command come back as DebuggerException, carrying an error code
 * and a message. The command classes are also checked for distinct ids, their usage text and help
 * pages, and for keeping their fields across Java serialization.
 */
package com.veltera.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.debugger.commands.*;
import com.veltera.interfaces.debugger.IDebugTMMarker;
import com.veltera.interfaces.debugger.IVariableCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The debugger's command line (DebugTM, EnvVarName) over one instance of each command class, and
 * the command classes themselves.
 */
class DebugCommandLineTest {

	/** One instance of each command class, in id order. */
	static DebugCommand[] commands() {
		// Each call builds fresh instances; the ids asserted below, such as 0 for BREAK, 3 for s,
		// 20 for ?, 37 for W@ and 40 for stoff, match positions in this list.
		return new DebugCommand[] {
			new SetBreakpointCommand(), new ContinueCommand(), new RunCommand(), new StepIntoCommand(),
			new StepOverCommand(), new DisplayCommand(), new LetCommand(), new ShowLineCommand(),
			new ListCommand(), new ClearBreakpointCommand(), new StepOutParagraphCommand(),
			new StepOutProgramCommand(), new StepToCommand(), new SetMonitorCommand(),
			new ClearMonitorCommand(), new StackInfoCommand(), new ThreadCommand(), new TraceOnCommand(),
			new TraceOffCommand(), new ProgramBreakpointCommand(), new HelpCommand(), new QuitCommand(),
			new LoadCommand(), new SaveCommand(), new GCCommand(), new MemoryCommand(), new EnvCommand(),
			new ExitCommand(), new SuspendCommand(), new JumpCommand(), new GetInfoCommand(),
			new FindForwardsCommand(), new FindBackwardsCommand(), new FindFromTopCommand(),
			new RepeatFindCommand(), new FirstLineCommand(), new LastLineCommand(), new CurrentLineCommand(),
			new FirstExLineCommand(), new AutoOnCommand(), new AutoOffCommand(),
			new GetVariablesCommand(new VarName[] {new VarName("WS-A")}), new UpCommand(), new DownCommand(),
			new DirectoryCommand(), new MethodBreakpointCommand(), new GetFileCommand(), new LengthCommand(),
			new OffsetCommand(), new StepToNextProgramCommand(), new SetRedirectStreamsCommand(),
			new CompositeCommand(new Vector()), new StringCommand("raw", 99)
		};
	}

	static DebugTM tm(String line) {
		// Every line is tokenized with the debugger's own delimiters against the full command
		// list.
		return new DebugTM(line, DebuggerConstants.COMMAND_DELIMITERS, commands());
	}

	static int code(String line) {
		// Returns the error code of the DebuggerException that getCommand must throw for this
		// line.
		return assertThrows(DebuggerException.class, () -> tm(line).getCommand()).getErrorCode();
	}

	@SuppressWarnings("unchecked")
	static <T> T roundTrip(T o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) in.readObject();
		}
	}

	@Test
	void commandLineResolvesCommandAndReadsTokensMarkersAndRewind() throws Exception {
		DebugTM tm = tm("display -x WS-REC OF MAIN(2, 3)");
		assertEquals(DebuggerConstants.DISPLAY_COMMAND, tm.getCommand());
		assertEquals("-x", tm.getToken());
		// The marker records the position after "-x", at the first argument token.
		IDebugTMMarker begin = tm.setMarker();
		// Seven tokens remain: WS-REC, OF, MAIN, (, 2, 3 and ); the comma is not counted.
		assertEquals(7, tm.countTokens());
		assertEquals("WS-REC", tm.getToken());
		assertEquals("OF", tm.getToken());
		assertEquals("MAIN", tm.getToken());
		assertEquals("(", tm.getAllToken());
		assertEquals("2", tm.getTokenAndComma());
		// getTokenAndComma returns the comma as a token of its own.
		assertEquals(",", tm.getTokenAndComma());
		assertEquals("3", tm.getToken());
		// ungetToken steps back one token, so the next getToken returns 3 again.
		tm.ungetToken();
		assertEquals("3", tm.getToken());
		// The text between two markers joins the tokens with single spaces and leaves out the
		// comma.
		assertEquals("WS-REC OF MAIN ( 2 3 )", tm.toString((DebugTM.Marker) begin, tm.setMarker()));
		assertEquals(")", tm.getToken());
		// At the end of the line getToken returns null instead of throwing.
		assertNull(tm.getToken());
		tm.rewindToMarker(begin);
		assertEquals("WS-REC", tm.getToken());
		// Without markers, toString rebuilds the whole line in the same spaced form.
		assertEquals("display -x WS-REC OF MAIN ( 2 3 )", tm.toString());
		// Only markers made by DebugTM.setMarker can be rewound to.
		assertThrows(IllegalArgumentException.class, () -> tm.rewindToMarker(new IDebugTMMarker() { }));
	}

	@Test
	void wordsAndPrefixesResolveWholeWordsOnlyWhole() throws Exception {
		// The single letter s resolves to id 3, and its argument is left for getToken.
		DebugTM step = tm("s 3");
		assertEquals(3, step.getCommand());
		assertEquals("3", step.getToken());
		assertEquals(0, tm("BREAK").getCommand());
		assertEquals(20, tm("?").getCommand());
		assertEquals(37, tm("W@").getCommand());
		// stoff resolves, but its prefix sto does not; an empty line gives -1 rather than an
		// error.
		assertEquals(40, tm("stoff").getCommand());
		assertEquals(DebuggerConstants.UNKNOWN_COMMAND, code("sto"));
		assertEquals(-1, tm("").getCommand());
		// every command with a word of its own is reached by that word
		for (DebugCommand c : commands()) {
			String word = c.getStringId();
			// Commands whose word is empty or "???" have no word of their own to test.
			if (!word.isEmpty() && !word.equals("???")) {
				assertEquals(c.getId(), tm(word + " x").getCommand(), word);
			}
		}
	}

	@Test
	void unknownAndAmbiguousWordsRaiseTheirErrors() {
		DebuggerException unknown = assertThrows(DebuggerException.class, () -> tm("xyz").getCommand());
		assertEquals(DebuggerConstants.UNKNOWN_COMMAND, unknown.getErrorCode());
		assertEquals("'xyz'", unknown.getMessage());
		// A prefix that matches several words fails with AMBIGUOUS_COMMAND, and the message lists
		// the candidates after the word typed.
		DebuggerException ambiguous = assertThrows(DebuggerException.class, () -> tm("b 10").getCommand());
		assertEquals(DebuggerConstants.AMBIGUOUS_COMMAND, ambiguous.getErrorCode());
		assertEquals("b: break, b0", ambiguous.getMessage());
		assertEquals(DebuggerConstants.AMBIGUOUS_COMMAND, code("li"));
	}

	@Test
	void envVarNameReadsNameAndLeavesTheEqualsSign() throws Exception {
		DebugTM tm = tm("let -env FOO*BAR=1");
		assertEquals(DebuggerConstants.LET_COMMAND, tm.getCommand());
		assertEquals("-env", tm.getToken());
		// EnvVarName takes FOO*BAR as one name and stops before the equals sign, which stays in
		// the tokenizer.
		EnvVarName env = new EnvVarName(tm);
		assertEquals("FOO*BAR", env.getName());
		assertEquals("=", tm.getToken());
		env.setValue(tm.getToken());
		assertEquals("1", env.getValue());
		assertNull(tm.getToken());

		DebugTM plain = tm("display -env FOO");
		plain.getCommand();
		plain.getToken();
		assertEquals("FOO", new EnvVarName(plain).getName());
		// With no token left, a second EnvVarName on the same line fails with SYNTAX_ERROR.
		assertEquals(DebuggerConstants.SYNTAX_ERROR,
				assertThrows(DebuggerException.class, () -> new EnvVarName(plain)).getErrorCode());
	}

	@Test
	void commandsCarryTheirArgumentsAcrossSerialization() throws Exception {
		Expression when = new Expression();
		SetBreakpointCommand bp = roundTrip(
				new SetBreakpointCommand(12, "HELLO.cbl", 1, "HELLO", true, "/src/HELLO.cbl", when));
		assertEquals(12, bp.getLineNumber());
		assertEquals("HELLO.cbl", bp.getFilename());
		assertEquals(1, bp.getFileIndex());
		assertEquals("HELLO", bp.getProgName());
		assertTrue(bp.isEnabled());
		assertFalse(bp.isListing());
		assertTrue(bp.getCondition() instanceof Expression);
		assertEquals("break.html", bp.getHelpPage());

		DisplayCommand display = roundTrip(new DisplayCommand(new VarName("WS-A OF WS-REC"), true, true));
		assertTrue(display instanceof IVariableCommand);
		assertEquals("WS-A OF WS-REC", display.getVarName().getFullName());
		assertTrue(display.displayAsHex());
		assertTrue(display.displayAsTree());

		SetMonitorCommand monitor = roundTrip(new SetMonitorCommand("PATH", new Condition(), false));
		assertEquals("PATH", monitor.getEnvName());
		assertTrue(monitor.getCondition() instanceof Condition);

		ListCommand list = roundTrip(new ListCommand(10, 20));
		assertEquals(10, list.getFromLine());
		assertEquals(20, list.getToLine());
		// ListCommand.Set is static and returns a command whose list size is the value given.
		assertEquals(30, ListCommand.Set(30).getListSize());
	}

	@Test
	void idsAreDistinctAndUsagesEndLinesWithTheLineSeparator() {
		String eol = System.lineSeparator();
		// Usage text ends its lines with DebugCommand.eol, which must be the platform separator
		// for the exact strings below to match.
		assertEquals(eol, DebugCommand.eol);
		Set<Integer> ids = new HashSet<>();
		for (DebugCommand c : commands()) {
			assertTrue(ids.add(c.getId()), c.getStringId());
			// A usage built from an unset field would show the text "null".
			assertFalse(c.getUsage().contains("null"), c.getStringId());
		}
		assertEquals("usage:" + eol + "   clear line-number|paragraph [cobol-file]" + eol
				+ "or clear -a (to clear all breakpoints)" + eol, new ClearBreakpointCommand().getUsage());
		// Unlike the clear usage, the break usage begins with a space before "usage:".
		assertTrue(new SetBreakpointCommand().getUsage().startsWith(" usage:" + eol + "   break [-d] line-number"));
		assertEquals("help.html", new HelpCommand().getHelpPage());
	}
}
