// Stand-in for the MOML framework (no registry serves it): only what ViewController calls.
package org.fenmevex.moml.core.framework;

import java.util.HashMap;

/** Holds the loaded themes by name. */
public class ThemeManager {
	private final HashMap<String, ThemeResource> themes = new HashMap<>();

	/** A theme's url is its name, relative to the app. */
	static String getThemeUrl(String themeName) {
		return themeName;
	}

	void putTheme(String name, ThemeResource theme) {
		themes.put(name, theme);
	}

	void clear() {
		themes.clear();
	}
}
