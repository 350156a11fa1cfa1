/*
 * Receives the outcome of loading the start URL. Success sets the controller's urlLoaded flag, and
 * failure reports a file-not-found error naming the start URL.
 */
package org.fenmevex.moml.core.framework;

final class StartUrlCallback implements LoadCallback {
	private ViewController controller;

	StartUrlCallback(ViewController controller) {
		this.controller = controller;
	}
	
	@Override
	public final void onLoaded(boolean state) {
		if (state) {
			if (!controller.urlLoaded) {
				controller.urlLoaded = true;
			}
		} else {
			controller.context.setError("xml.fileNotFound", "can't find START url XML file", controller.startUrl);
		}
	}
}
