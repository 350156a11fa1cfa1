// Stand-in for the MOML framework (no registry serves it): only what ViewController calls.
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

/** A theme's document; a theme that isn't there has none. */
final class ThemeResource {
	private final String name;
	private final MOMLDocument document;
	private final MOMLContext context;

	ThemeResource(String name, MOMLDocument document, MOMLContext context) {
		this.name = name;
		this.document = document;
		this.context = context;
	}
}
