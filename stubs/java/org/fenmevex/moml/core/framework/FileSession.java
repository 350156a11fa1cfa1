// Stand-in for the MOML framework (no registry serves it): only what ViewController calls.
package org.fenmevex.moml.core.framework;

/** File sessions: this stand-in keeps none, so there is nothing to flush. */
final class FileSession {
	static void flush() {
	}
}
