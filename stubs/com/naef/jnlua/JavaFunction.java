// Stand-in for the JNLua binding's JavaFunction, which no registry serves: a Java function that Lua can call.
package com.naef.jnlua;

public interface JavaFunction {
	/** Reads its arguments at 1..n of the LuaState and returns how many values from its top go back to Lua. */
	int invoke(LuaState L);
}
