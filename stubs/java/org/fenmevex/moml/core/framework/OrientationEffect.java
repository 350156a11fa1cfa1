// Stand-in for the MOML framework (no registry serves it): only what ViewController calls.
package org.fenmevex.moml.core.framework;

/**
 * The orientation change effect: this stand-in shows none. It is ready once an orientation
 * change has started it; until then each layout updates the containers (PostUpdateTask).
 */
final class OrientationEffect {
	private final ViewController controller;
	private String effect;
	private int rotation;
	private boolean ready;

	OrientationEffect(ViewController controller) {
		this.controller = controller;
	}

	boolean isReady() {
		return ready;
	}

	void start(String effect, int rotation) {
		this.effect = effect;
		this.rotation = rotation;
		ready = true;
	}
}
