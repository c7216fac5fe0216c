// Stand-in for the JNLua binding's NamedJavaFunction, which no registry serves: a JavaFunction with its field name.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
