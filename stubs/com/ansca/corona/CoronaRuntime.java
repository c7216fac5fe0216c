// Stand-in for the Corona runtime (a host engine, not rebuilt here): it owns the LuaState and loads a
// plugin by its package name, so that require "a.b.c" runs new a.b.c.LuaLoader().invoke.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

public class CoronaRuntime {
	private final LuaState luaState;

	CoronaRuntime(LuaState L) {
		luaState = L;
		L.load("table.insert(package.searchers, ...)", "=runtime");
		L.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String name = L.toString(1);
				try {
					L.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader").getConstructor().newInstance());
				} catch (ClassNotFoundException e) {
					L.pushString("\n\tno plugin class '" + name + ".LuaLoader'");
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				return 1;
			}
		});
		L.call(1, 0);
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
