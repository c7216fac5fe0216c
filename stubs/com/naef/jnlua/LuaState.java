// Stand-in for the JNLua binding's LuaState, which no registry serves: a value stack over a LuaJ interpreter,
// with the members that the plugin, the runtime stand-in and the example call.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Indexes 1..n count from the bottom of the current call's frame, negative ones from the top (-1 is
 * the top). A Java function called from Lua sees its arguments at 1..n and returns its top values.
 */
public class LuaState {
	// References are never reused, so one taken in another state finds nothing here.
	private static final AtomicInteger lastRef = new AtomicInteger();

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private final ArrayList<LuaValue> stack = new ArrayList<LuaValue>();
	private int base;

	private LuaValue get(int index) {
		int i = index > 0 ? base + index - 1 : stack.size() + index;
		return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	/** Compiles a chunk and pushes it as a function. */
	public void load(String source, String chunkName) {
		stack.add(globals.load(source, chunkName));
	}

	/** Calls the function below the top nargs values with them, and leaves nresults results. */
	public void call(int nargs, int nresults) {
		int function = stack.size() - nargs - 1;
		Varargs args = LuaValue.varargsOf(stack.subList(function + 1, stack.size()).toArray(new LuaValue[nargs]));
		LuaValue callee = stack.get(function);
		stack.subList(function, stack.size()).clear();
		Varargs results = callee.invoke(args);
		for (int i = 1; i <= nresults; i++) {
			stack.add(results.arg(i));
		}
	}

	public void pushJavaFunction(final JavaFunction function) {
		stack.add(new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int callerBase = base;
				int callerTop = stack.size();
				base = callerTop;
				for (int i = 1; i <= args.narg(); i++) {
					stack.add(args.arg(i));
				}
				try {
					int n = function.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
				} finally {
					stack.subList(callerTop, stack.size()).clear();
					base = callerBase;
				}
			}
		});
	}

	/**
	 * Makes a module table of the functions, sets package.loaded[name] and the global name to it,
	 * and leaves it on the stack.
	 */
	public void register(String name, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction function : functions) {
			pushJavaFunction(function);
			module.set(function.getName(), pop());
		}
		globals.get("package").get("loaded").set(name, module);
		globals.set(name, module);
		stack.add(module);
	}

	public void newTable() {
		stack.add(new LuaTable());
	}

	public void pushString(String value) {
		stack.add(LuaValue.valueOf(value));
	}

	public void pushBoolean(boolean value) {
		stack.add(LuaValue.valueOf(value));
	}

	public void pushValue(int index) {
		stack.add(get(index));
	}

	/** Pushes t[key] for the table t at index. */
	public void getField(int index, String key) {
		stack.add(get(index).get(key));
	}

	/** Sets t[key] for the table t at index to the value on top, and pops that value. */
	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, pop());
	}

	public int getTop() {
		return stack.size() - base;
	}

	public void pop(int count) {
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	/** As in Lua, numbers count as strings. */
	public boolean isString(int index) {
		return get(index).isstring();
	}

	public boolean isTable(int index) {
		return get(index).istable();
	}

	public boolean isFunction(int index) {
		return get(index).isfunction();
	}

	public boolean isBoolean(int index) {
		return get(index).isboolean();
	}

	public String toString(int index) {
		return get(index).tojstring();
	}

	public boolean toBoolean(int index) {
		return get(index).toboolean();
	}

	/** Keeps the value at index in the registry, without popping it, and returns its reference. */
	public int ref(int index) {
		// This ref reads its argument as the index of the value and leaves the value on the stack,
		// unlike JNLua, whose ref(index) takes a table's index and pops the value on top.
		int ref = lastRef.incrementAndGet();
		registry.set(ref, get(index));
		return ref;
	}

	public void unref(int ref) {
		registry.set(ref, LuaValue.NIL);
	}

	/** Pushes the value kept under ref, or nil. */
	public void pushRef(int ref) {
		stack.add(registry.get(ref));
	}
}
