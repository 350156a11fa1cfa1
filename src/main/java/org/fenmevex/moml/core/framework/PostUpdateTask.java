/*
 * Deferred step run from a Handler. It refreshes the root containers once the start URL has
 * loaded, then runs a view start that was waiting for layout.
 */
package org.fenmevex.moml.core.framework;

final class PostUpdateTask implements Runnable {
	private ViewController controller;
	
	PostUpdateTask(ViewController controller) {
		this.controller = controller;
	}
	
	@Override
	public final void run() {
		if (controller.urlLoaded) {
			controller.updateContainers();
		}

		if (controller.layoutPending) {
			controller.layoutPending = false;
			ViewController.startView(controller);
		}
	}
}
