// Stand-in for the MOML framework (no registry serves it): plays nothing, holds its state.
package org.fenmevex.moml.framework.pub.object;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

public class MOMLBackgroundSoundManager {
	private final MOMLContext context;
	private String sound;
	private boolean playing;

	public MOMLBackgroundSoundManager(MOMLContext context) {
		this.context = context;
	}

	public void play(String sound) {
		if (sound != null) {
			this.sound = sound;
		}
		playing = true;
	}

	public void pause() {
		playing = false;
	}

	public void destroyObject() {
		playing = false;
		sound = null;
	}
}
