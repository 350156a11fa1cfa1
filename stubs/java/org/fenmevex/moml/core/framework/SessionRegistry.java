// Stand-in for the MOML framework (no registry serves it): only what ViewController calls.
package org.fenmevex.moml.core.framework;

import java.util.HashMap;

/** Script sessions by name. */
final class SessionRegistry {
	private static final SessionRegistry INSTANCE = new SessionRegistry();
	private final HashMap<String, Object> sessions = new HashMap<>();

	static SessionRegistry getInstance() {
		return INSTANCE;
	}

	void clear() {
		sessions.clear();
	}
}
