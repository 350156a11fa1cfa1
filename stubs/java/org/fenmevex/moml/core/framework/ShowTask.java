// Stand-in for the MOML framework (no registry serves it): only what ViewController calls.
package org.fenmevex.moml.core.framework;

import android.view.View;

/** Shows the root container. */
final class ShowTask {
	private final ViewController controller;

	ShowTask(ViewController controller) {
		this.controller = controller;
	}

	Runnable toRunnable() {
		return () -> controller.getContainer().setVisibility(View.VISIBLE);
	}
}
