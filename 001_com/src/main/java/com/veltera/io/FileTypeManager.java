package com.veltera.io;

import com.veltera.rts.VelteraRuntimeException;

/**
 * The handler classes of the file kinds: the defaults, and the classes named by a per-file
 * setting (.file.index.NAME, .file.relative.NAME, ...). A name without a package is looked for in
 * com.veltera.io.
 */
public class FileTypeManager {
	/**
	 * The default handler of indexed files.
	 */
	public static Class getIndexIn() {
		return DynamicJIsam.class;
	}

	/**
	 * The default handler of relative files.
	 */
	public static Class getRelative() {
		return DynamicRelative.class;
	}

	/**
	 * A handler class named by a per-file setting, resolved by forName; error 5 when no class is
	 * found.
	 */
	public static Class getRelative(String name) {
		return forName(name);
	}

	/**
	 * The default handler of record sequential files, fixed or variable.
	 */
	public static Class getSequential(boolean varLen) {
		return varLen ? DynamicVarSeq.class : DynamicSequential.class;
	}

	public static Class getSequential(String name) {
		return forName(name);
	}

	/**
	 * The default handler of line sequential files.
	 */
	public static Class getLineSequential() {
		return DynamicLSeq8bit.class;
	}

	public static Class getLineSequential(String name) {
		return forName(name);
	}

	/**
	 * The default input side of device files.
	 */
	public static Class getInput() {
		return DeviceFile.Input.class;
	}

	/**
	 * The default output side of device files.
	 */
	public static Class getOutput() {
		return DeviceFile.Output.class;
	}

	/**
	 * The class of a handler name; VelteraRuntimeException(5) when there is none.
	 */
	static Class forName(String name) {
		// Blanks around a setting value would otherwise make Class.forName fail.
		name = name.trim();
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			// Only a bare name is tried again in com.veltera.io; a qualified name that is not
			// found fails at once.
			if (name.indexOf('.') < 0) {
				try {
					return Class.forName("com.veltera.io." + name);
				} catch (ClassNotFoundException ex2) {
				}
			}
			// Both lookups failed: error 5 with the trimmed name.
			throw new VelteraRuntimeException(5, name);
		}
	}
}
