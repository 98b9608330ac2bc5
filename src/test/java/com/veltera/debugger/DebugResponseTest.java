/*
 * Builds DebugResponse objects with their nested info, thread, variable and tree data, passes them
 * through Java serialization with DebugCommandLineTest.roundTrip, and reads them back through the
 * getters a client uses. One test fills every part of a breakpoint-hit response. The other covers
 * the short constructor for message-only responses, whose thread, tree and variable getters return
 * null.
 */
package com.veltera.debugger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.debugger.tree.Tree;
import com.veltera.debugger.tree.TreeNode;
import com.veltera.interfaces.debugger.IDebugResponseExtension;

import org.junit.jupiter.api.Test;

/**
 * A DebugResponse as the debugger fills it and its client reads it, after Java serialization.
 */
class DebugResponseTest {

	/**
	 * Root WS-REC holds WS-A with the value "12" and the group WS-B, whose only child is WS-C; a
	 * null value marks a group.
	 */
	static Tree variableTree() {
		TreeNode root = new TreeNode("WS-REC", null);
		TreeNode a = new TreeNode("WS-A", "12", 0, 2);
		TreeNode b = new TreeNode("WS-B", null, 2, 3);
		b.addNode(new TreeNode("WS-C", "XYZ", 2, 3));
		root.addNode(a);
		root.addNode(b);
		return new Tree(root, false);
	}

	@Test
	void filledResponseComesBackTheSameAfterSerialization() throws Exception {
		String eol = System.lineSeparator();
		Tree tree = variableTree();
		// The root's own name is not printed; each level indents two more spaces, and " = value"
		// appears only for non-null values.
		assertEquals("- WS-A = 12" + eol + "- WS-B" + eol + "  - WS-C = XYZ" + eol, tree.toString());
		ThreadObject main = new ThreadObject(new ParagraphObject[] {
				new ParagraphObject("HELLO"), new ParagraphObject("SUB") });
		DebugResponse sent = new DebugResponse(DebuggerConstants.BREAKPOINT_HIT, 12,
				new Breakpoint[] {new Breakpoint()}, new Watch[] {new Watch(), new Watch()},
				new ThreadObject[] {main}, 0, 4096L, 1024L, "HELLO.cbl", 0, "HELLO", 1234L,
				DebuggerConstants.RUN_COMMAND, new VarName("WS-A", "12", 3, 0, 2), tree, "hit");
		sent.setInfo(new DebugResponse.DebugInfo("HELLO", new String[] {"HELLO.cbl", "COPY1.cpy"},
				new DebugLine[] {new DebugLine()}, new DebugParagraph[] {new DebugParagraph()},
				new DebugCopyFile[] {new DebugCopyFile()}, "HELLO.cbl", "/copy", 1234L, true,
				new String[] {"-d"}));
		sent.setOldLine(10);

		// The response is read back through the interface a client sees rather than the concrete
		// class.
		IDebugResponseExtension got = DebugCommandLineTest.roundTrip(sent);
		// 101 is the BREAKPOINT_HIT code passed in, and it is not treated as an error code.
		assertEquals(101, got.getReturnCode());
		assertFalse(got.isErrorCode());
		assertEquals(DebuggerConstants.RUN_COMMAND, got.getLastCmd());
		assertEquals(12, got.getLine());
		assertEquals(10, got.getOldLine());
		assertEquals("HELLO.cbl", got.getLastFile());
		assertEquals("HELLO", got.getLastProgram());
		assertEquals(1234L, got.getLastProgramTimestamp());
		assertEquals(4096L, got.getTotalMemory());
		assertEquals(1024L, got.getFreeMemory());
		assertEquals(1, got.getBreakpoints().length);
		assertEquals(2, got.getMonitors().length);
		// The last class comes from the current thread's paragraph stack, whose last entry is SUB.
		assertEquals("SUB", got.getLastClass());
		assertEquals(2, got.getCurrentThread().getParStack().length);
		assertEquals("WS-A", got.getVarName());
		assertEquals("12", got.getVarValue());
		// Type 3 and length 2 are the third and fifth arguments of the VarName built above.
		assertEquals(3, got.getVarType());
		assertEquals(2, got.getVarLength());
		assertEquals("hit", got.getMessage());
		assertArrayEquals(new String[] {"HELLO.cbl", "COPY1.cpy"}, got.getInfo().getFilenames());
		assertEquals(1, got.getInfo().getLines().length);
		assertTrue(got.getInfo().isJumpCommandSupported());
		assertArrayEquals(new String[] {"-d"}, got.getInfo().getCompilerOptions());
		// the client prints the variable tree it received
		assertEquals(tree.toString(), got.getTree().toString());
		// Children come back in the order they were added: WS-B is at index 1, and WS-C is its
		// first child.
		assertEquals("WS-C", got.getTree().getRoot().getChildren()[1].getChildren()[0].getVarName());
	}

	@Test
	void messageOnlyResponseHasNoThreadTreeOrVariable() throws Exception {
		DebugResponse r = DebugCommandLineTest.roundTrip(
				new DebugResponse(DebuggerConstants.CONNECTION_REFUSED, "refused", DebuggerConstants.CONNECT_COMMAND));
		assertTrue(r.isErrorCode());
		// 41 is the CONNECT_COMMAND passed in.
		assertEquals(41, r.getLastCmd());
		assertNull(r.getCurrentThread());
		assertNull(r.getParStack());
		assertNull(r.getLastClass());
		assertNull(r.getTree());
		assertNull(r.getVarName());
		// The short constructor leaves the last program as an empty string, not null.
		assertEquals("", new DebugResponse(1, "x").getLastProgram());

		DebugResponse.DebugInfo error = new DebugResponse.DebugInfo("no debug info");
		// A DebugInfo built from an error string alone gets the class name $Dummy$ and an empty
		// line array.
		assertEquals("$Dummy$", error.getClassName());
		assertEquals(0, error.getLines().length);
		assertEquals("no debug info", error.getErrorString());
	}
}
