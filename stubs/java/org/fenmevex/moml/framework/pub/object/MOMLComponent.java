// Stand-in for the MOML framework (no registry serves it): only what this app calls.
package org.fenmevex.moml.framework.pub.object;

import android.content.Context;
import android.view.View;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLUIObjectHandler;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUIComponent;

/**
 * The framework's side of a native object or UI component: its base API (no methods here) and
 * its events, handed to the handler registered for its type.
 */
public class MOMLComponent implements MOMLUIComponent {
	private final MOMLContext context;
	private final String type;
	private final MOMLObject obj;
	private final ObjectApiInfo objectApiInfo;

	public MOMLComponent(MOMLContext context, String type, MOMLObject obj) {
		this.context = context;
		this.type = type;
		this.obj = obj;
		this.objectApiInfo = ObjectApiInfo.createObjectApiInfo(type, "1.0.0", "1.0.0", "", null);
	}

	public ObjectApiInfo getObjectApiInfo() {
		return objectApiInfo;
	}

	@Override
	public View createView(Context context) {
		return new View(context);
	}

	@Override
	public void onInitialUpdate() {
	}

	@Override
	public void layout(int l, int t, int r, int b) {
	}

	@Override
	public String onEvent(String name, String... args) {
		MOMLUIObjectHandler handler = context.getViewController().findHandler(type);
		return handler == null ? null : handler.onEvent((MOMLUIObject) obj, name, args);
	}

	@Override
	public void setMOMLAttribute() {
	}
}
