// Stand-in for the MOML framework (no registry serves it): only what ViewController calls.
package org.fenmevex.moml.core.framework;

/**
 * Resource updates: this stand-in fetches none; it holds the state and listener handed to it.
 */
public class ResFileManager {
	private boolean appInfoReady;
	private boolean updating;
	private UpdateListener listener;

	void setIsAppInfoReady(boolean appInfoReady) {
		this.appInfoReady = appInfoReady;
	}

	void setIsUpdating(boolean updating) {
		this.updating = updating;
	}

	void setListener(UpdateListener listener) {
		this.listener = listener;
	}

	void startMOMLResFileManager() {
		updating = true;
	}

	void deleteTempFolder() {
	}

	/** Resources are not updated, so a path stays as it is. */
	String calculateResPath(String path) {
		return path;
	}
}
