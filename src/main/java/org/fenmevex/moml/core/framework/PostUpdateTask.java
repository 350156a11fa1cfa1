package org.fenmevex.moml.core.framework;

final class PostUpdateTask implements Runnable {
	private ViewController viewControllerInternal;
	
	PostUpdateTask(ViewController viewControllerInternal) {
		this.viewControllerInternal = viewControllerInternal;
	}
	
	@Override
	public final void run() {
		if (viewControllerInternal.urlLoaded == true) {
			viewControllerInternal.updateContainers();
		}

		// The flag is cleared before startView because loadPage returns early while layoutPending
		// is still set.
		if (viewControllerInternal.layoutPending == true) {
			viewControllerInternal.layoutPending = false;
			ViewController.startView(viewControllerInternal);
		}
	}
}
