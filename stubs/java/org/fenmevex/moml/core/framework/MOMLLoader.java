// Stand-in for the MOML framework (no registry serves it): only what ViewController calls.
package org.fenmevex.moml.core.framework;

import android.util.Log;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.util.MOMLMisc;
import org.w3c.dom.Element;

/**
 * Reads a page into the call context's container: a FUNCTION element (name, params, its text
 * one statement a line) becomes a page function, any other tag the UI component registered
 * under its name.
 */
final class MOMLLoader {
	private final MOMLContext context;
	private final CallContext callContext;

	MOMLLoader(MOMLContext context, CallContext callContext) {
		this(context, callContext, null);
	}

	MOMLLoader(MOMLContext context, CallContext callContext, String target) {
		this.context = context;
		this.callContext = callContext;
	}

	void load(String prefix, String url, LoadCallback callback) {
		MOMLDocument document = loadDocument(prefix, url.replaceFirst("^url:", ""));
		if (document == null) {
			callback.onLoaded(false);
			return;
		}
		MOMLUIContainer container = callContext.getContainer();
		for (Element element : document.elements()) {
			if (element.getTagName().equals("FUNCTION")) {
				context.funcManager.put(element.getAttribute("name"), element.getAttribute("params"), element.getTextContent());
			} else if (context.getViewController().getView().createUIComponent(element.getTagName(), MOMLMisc.attributes(element), container) == null) {
				Log.w("MOML", "no component for the tag " + element.getTagName());
			}
		}
		Log.d("MOML", "page loaded: " + url);
		callback.onLoaded(true);
	}

	/** null when the document isn't there. */
	MOMLDocument loadDocument(String relativePath, String url) {
		if (url == null) {
			return null;
		}
		try {
			return new MOMLDocument(MOMLMisc.parse(MOMLMisc.resolvePath(relativePath, url)));
		} catch (Exception e) {
			Log.w("MOML", "can't read " + url + ": " + e);
			return null;
		}
	}

	static void cleanUp() {
	}
}
