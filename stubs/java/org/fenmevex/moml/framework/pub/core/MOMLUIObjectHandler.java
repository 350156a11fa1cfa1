// Stand-in for the MOML framework (no registry serves it): only what this app calls.
package org.fenmevex.moml.framework.pub.core;

/**
 * Receives the events of the UI objects whose type matches the pattern it is registered under
 * (ViewController.registerHandler).
 */
public interface MOMLUIObjectHandler {
	String onEvent(MOMLUIObject obj, String name, String... params);

	MOMLUIObject onCreateChild(MOMLUIObject parent, String objType, String name);
}
