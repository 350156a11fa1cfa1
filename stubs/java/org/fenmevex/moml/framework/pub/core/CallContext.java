// Stand-in for the MOML framework (no registry serves it): only what this app calls.
package org.fenmevex.moml.framework.pub.core;

import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;

/**
 * The container that a load puts its objects into.
 */
public class CallContext {
	private final MOMLUIContainer container;

	public CallContext(MOMLUIContainer container) {
		this.container = container;
	}

	public MOMLUIContainer getContainer() {
		return container;
	}
}
