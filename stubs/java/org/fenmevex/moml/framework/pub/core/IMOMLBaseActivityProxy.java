// Stand-in for the MOML framework (no registry serves it): only what this app calls.
package org.fenmevex.moml.framework.pub.core;

public interface IMOMLBaseActivityProxy {
	MOMLView getMomlView();
}
