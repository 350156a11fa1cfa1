// Stand-in for the MOML framework (no registry serves it): plays nothing, holds its state.
package org.fenmevex.moml.framework.pub.object;

public class MOMLSound {
	private boolean active;

	public void onActivate(boolean active) {
		this.active = active;
	}
}
