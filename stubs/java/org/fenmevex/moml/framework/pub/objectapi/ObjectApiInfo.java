// Stand-in for the MOML framework (no registry serves it): only what this app calls.
package org.fenmevex.moml.framework.pub.objectapi;

import java.util.HashSet;

/**
 * The methods that scripts may call on an object, by name and argument count, its parent's
 * included.
 */
public class ObjectApiInfo {
	private final String name;
	private final ObjectApiInfo parent;
	private final HashSet<String> methods = new HashSet<>();

	private ObjectApiInfo(String name, ObjectApiInfo parent) {
		this.name = name;
		this.parent = parent;
	}

	public static ObjectApiInfo createObjectApiInfo(String name, String minVersion, String maxVersion, String permission, ObjectApiInfo parent) {
		return new ObjectApiInfo(name, parent);
	}

	public void registerMethod(String method, Class<?>[] argTypes, int argCount, String minVersion, String maxVersion, String permission) {
		methods.add(method + "/" + argCount);
	}

	public boolean hasMethod(String method, int argCount) {
		return methods.contains(method + "/" + argCount) || (parent != null && parent.hasMethod(method, argCount));
	}
}
