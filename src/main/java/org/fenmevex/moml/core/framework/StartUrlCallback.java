package org.fenmevex.moml.core.framework;

final class StartUrlCallback implements LoadCallback {
	private ViewController view;

	StartUrlCallback(ViewController view) {
		this.view = view;
	}
	
	@Override
	public final void onLoaded(boolean state) {
		// Success marks the page loaded, which allows keyboard updates and PostUpdateTask to
		// refresh containers.
		if (state == true) {
			if (view.urlLoaded == false) {
				view.urlLoaded = true;
			}
		} else {
			view.context.setError("xml.fileNotFound", "can't find START url XML file", view.startUrl);
		}
	}
}
