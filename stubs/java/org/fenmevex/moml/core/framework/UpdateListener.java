// Stand-in for the MOML framework (no registry serves it): only what ViewController calls.
package org.fenmevex.moml.core.framework;

/** Told of resource updates; this stand-in makes none. */
final class UpdateListener {
	private final ViewController controller;

	UpdateListener(ViewController controller) {
		this.controller = controller;
	}
}
