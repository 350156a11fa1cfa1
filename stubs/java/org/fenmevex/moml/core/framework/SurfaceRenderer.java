// Stand-in for the MOML framework (no registry serves it): only what ViewController calls.
package org.fenmevex.moml.core.framework;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** The GL surface's renderer: this stand-in draws nothing. */
final class SurfaceRenderer implements GLSurfaceView.Renderer {
	private final Handler handler;
	private final FrameLayout parent;
	private final GLSurfaceView surfaceView;

	SurfaceRenderer(Handler handler, FrameLayout parent, GLSurfaceView surfaceView) {
		this.handler = handler;
		this.parent = parent;
		this.surfaceView = surfaceView;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
