// Stand-in for the MOML framework (no registry serves it): only what ViewController calls.
package org.fenmevex.moml.core.framework;

/** Names of the AlignType values, by ordinal. */
final class AlignNames {
	static final String[] names = {"relative"};
}
