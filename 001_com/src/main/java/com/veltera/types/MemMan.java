/*
 * Owns one shared byte buffer plus optional numbered dynamic areas. Items write through lazily:
 * setUnsync records which CobolVar holds changes not yet in memory. The next getMemory call, or a
 * switch to another item, first calls that item's updateMemory to flush those changes.
 * allocMemory, copyFrom and the copy constructors reset or rebuild these areas.
 */
package com.veltera.types;

import com.veltera.rts.VelteraRuntimeException;

import java.io.Serializable;
import java.util.Vector;

class MemMan implements Serializable {
	private static final long serialVersionUID = 1L;
	byte[] memory;

	private CobolVar lastUsed;

	/**
	 * When true, lastUsed still has data that must be written into memory before anyone reads it.
	 */
	private boolean isUnsync;

	private Vector dynAreas;

	MemMan() {
	}

	MemMan(byte[] mem) {
		this.memory = mem;
	}

	/**
	 * Copies are made only through the copy constructors or copyFrom, never by Object.clone.
	 */
	protected final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Before a different item takes over, the previous one is flushed. A failure other than an
	 * index error is reported as error 3, naming the top parent of cv (the new item) and marked
	 * group-item when cv had a parent.
	 */
	void setUnsync(CobolVar cv) {
		if (lastUsed != cv) {
			if (isUnsync) {
				try {
					lastUsed.updateMemory(memory);
				} catch (ArrayIndexOutOfBoundsException e) {
					throw e;
				} catch (Exception e) {
					CobolVar cv0 = cv;
					while (cv.getParent() != null) {
						cv = cv.getParent();
					}
					String msg = "Concurrent access to '" + cv.getName() + "'";
					if (cv != cv0)
						msg += " group-item";
					else
						msg += " data-item";
					throw new VelteraRuntimeException(3,msg);
				}
			}
			lastUsed = cv;
		}
		isUnsync = true;
	}
	
	boolean isLastUsed(CobolVar cv) {
		return cv == lastUsed;
	}

	/**
	 * Flushes pending data, then records cv as the last user without setting isUnsync.
	 */
	public byte[] getMemory(CobolVar cv) {
		byte[] Return = getMemory();
		lastUsed = cv;
		return Return;
	}

	public byte[] getMemory() {
		if (isUnsync) {
			try {
				lastUsed.updateMemory(memory);
			} catch (ArrayIndexOutOfBoundsException e) {
				throw e;
			} catch (Exception e) {
				if (memory == null) {
					throw new NullPointerException();
				} else {
					throw new VelteraRuntimeException(3,"Concurrent access to memory block");
				}
			}
			isUnsync = false;
		}
		lastUsed = null;
		return memory;
	}

	/**
	 * Only the size is copied: the new buffer is zero-filled, and dynamic areas get the same
	 * number of empty slots.
	 */
	MemMan(MemMan mem) {
		memory = new byte[mem.memory.length];
		init(mem);
	}

	MemMan(MemMan mem, int len) {
		memory = new byte[len];
		init(mem);
	}

	private void init(MemMan mem) {
		if (mem.dynAreas != null) {
			dynAreas = new Vector();
			dynAreas.setSize(mem.dynAreas.size());
		}
	}

	/**
	 * Returns the index of a new empty slot, counting from 0.
	 */
	public final int addDynamic() {
		int Return;
		if (dynAreas == null) {
			dynAreas = new Vector();
			Return = 0;
		} else {
			Return = dynAreas.size();
		}
		dynAreas.setSize(Return + 1);
		return Return;
	}

	public final void allocMemory(int pos, int dim) {
		if (pos >= 0) {
			byte[] mem;
			// A slot is reallocated zero-filled when it is missing or has a different size, which
			// drops its old bytes.
			if ((mem = (byte[]) dynAreas.elementAt(pos)) == null || dim != mem.length) {
				dynAreas.setElementAt(new byte[dim], pos);
			}
		} else {
			// Resizing the main buffer also discards any item that has not been flushed.
			if (dim != memory.length) {
				memory = new byte[dim];
			}
			isUnsync = false;
			lastUsed = null;
		}
	}

	public final byte[] getMemory(int pos) {
		if (pos >= 0) {
			return (byte[]) dynAreas.elementAt(pos);
		} else {
			return getMemory();
		}
	}

	/**
	 * Dynamic areas are always deep-copied; the main buffer is cloned only when cloneMemory is
	 * set.
	 */
	public final void copyFrom(MemMan m, boolean cloneMemory) {
		if (cloneMemory) {
			memory = m.memory.clone();
		}
		isUnsync = false;
		lastUsed = null;
		if (m.dynAreas != null) {
			byte[] el;
			int sz = m.dynAreas.size();
			dynAreas = new Vector(sz);
			for (int i = 0; i < sz; i++) {
				if ((el = (byte[]) m.dynAreas.elementAt(i)) != null) {
					dynAreas.addElement(el.clone());
				} else {
					dynAreas.addElement(null);
				}
			}
		}
	}

	/**
	 * Only dynamic areas are compared: first by count, then slot by slot, with an empty slot
	 * ranking lower than a filled one. Returns 0 when m has no dynamic areas.
	 */
	public final int compareTo(MemMan m) {
		if (m.dynAreas != null) {
			int d = dynAreas.size() - m.dynAreas.size();
			if (d != 0)
				return d;
			byte[] b1, b2;
			int sz = m.dynAreas.size();
			for (int i = 0; i < sz; i++) {
				b1 = (byte[]) dynAreas.elementAt(i);
				b2 = (byte[]) m.dynAreas.elementAt(i);
				if (b1 != null) {
					if (b2 == null)
						return 1;
					d = CobolVar.compareTo(b1, 0, b1.length, b2, 0, b2.length);
					if (d != 0)
						return d;
				} else if (b2 != null) {
					return -1;
				}
			}
		}
		return 0;
	}

	public final boolean isDynamic() {
		return dynAreas != null;
	}

    public final String toString() {
        // Decodes with the platform's default charset.
        return new String( memory );
    }
}
