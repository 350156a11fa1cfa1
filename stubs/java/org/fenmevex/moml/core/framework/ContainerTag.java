// Stand-in for the MOML framework (no registry serves it): only what ViewController calls.
package org.fenmevex.moml.core.framework;

import java.util.HashMap;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;

/** The tag that a container is made from. */
public class ContainerTag {
	private String name;
	private final HashMap<String, String> attributes = new HashMap<>();

	void setName(String name) {
		this.name = name;
	}

	void addAttr(String key, String value) {
		attributes.put(key, value);
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public String getAttrValue(String key) {
		return attributes.get(key);
	}

	Object createObject(MOMLContext context, MOMLUIContainer parent) {
		return new MOMLUIContainer(context, this);
	}
}
