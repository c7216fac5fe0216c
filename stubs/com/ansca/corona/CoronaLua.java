// Stand-in for the Corona runtime's CoronaLua helpers: listeners, registry references and events.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaLua {
	/** A function, or a table holding a function under the given name. */
	public static boolean isListener(LuaState L, int index, String name) {
		if (!L.isTable(index)) {
			return L.isFunction(index);
		}
		L.getField(index, name);
		boolean listener = L.isFunction(-1);
		L.pop(1);
		return listener;
	}

	public static int newRef(LuaState L, int index) {
		return L.ref(index);
	}

	/** A negative reference is none, and is left alone. */
	public static void deleteRef(LuaState L, int ref) {
		if (ref >= 0) {
			L.unref(ref);
		}
	}

	/** Pushes a new event table whose name field is the given name. */
	public static void newEvent(LuaState L, String name) {
		L.newTable();
		L.pushString(name);
		L.setField(-2, "name");
	}

	/**
	 * Calls the referenced listener with the event table on top of the stack: a function with the
	 * event, a table's function under the event's name with the table and the event.
	 */
	public static void dispatchEvent(LuaState L, int ref, int nresults) {
		L.pushRef(ref);
		if (L.isTable(-1)) {
			L.getField(-2, "name");
			L.getField(-2, L.toString(-1));
			L.pushValue(-3);
			L.pushValue(-5);
			L.call(2, nresults);
		} else if (L.isFunction(-1)) {
			L.pushValue(-2);
			L.call(1, nresults);
		}
	}
}
