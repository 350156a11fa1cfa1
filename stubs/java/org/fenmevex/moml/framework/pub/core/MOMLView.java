// Stand-in for the MOML framework (no registry serves it): only what this app calls.
package org.fenmevex.moml.framework.pub.core;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.fenmevex.moml.component.DefaultObjectComponent;
import org.fenmevex.moml.component.DefaultUIComponent;
import org.fenmevex.moml.core.framework.ViewController;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;

/**
 * Shows a MOML app. Keeps the registered native objects (made when registered) and UI components
 * (made for each page tag of their name).
 */
public class MOMLView extends FrameLayout {
	private final ViewController controller;
	/** tag name to {class name, type, user object} */
	private final HashMap<String, Object[]> uiComponents = new HashMap<>();

	public MOMLView(Context context) {
		super(context);
		controller = new ViewController(this);
		controller.attach(context);
	}

	public ViewController getViewController() {
		return controller;
	}

	public MOMLUIObject getRoot() {
		return controller.getUiObject();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		controller.updateKeyboardState(true);
	}

	public void registerObjectComponent(String className, String name, String type, Object userObj) {
		MOMLContext context = controller.getContainer().getMOMLContext();
		MOMLObject obj = new MOMLObject(context, null);
		create(className, type, userObj, obj);
		context.objectManager.put(name, obj);
	}

	public void registerUIComponent(String className, String name, String type, Object userObj) {
		uiComponents.put(name, new Object[] {className, type, userObj});
	}

	/**
	 * Makes the UI component for a page tag and adds its view to the container; null when no
	 * component is registered under the tag's name.
	 */
	public DefaultUIComponent createUIComponent(String tag, Map<String, String> attributes, MOMLUIContainer container) {
		Object[] registration = uiComponents.get(tag);
		if (registration == null) {
			return null;
		}
		MOMLContext context = container.getMOMLContext();
		MOMLUIObject obj = new MOMLUIObject(context, attributes);
		DefaultUIComponent component = (DefaultUIComponent) create((String) registration[0], (String) registration[1], registration[2], obj);
		container.addComponent(component, component.createView(getContext()));
		if (attributes.get("id") != null) {
			context.objectManager.put(attributes.get("id"), obj);
		}
		Log.d("MOML", tag + " made from its page tag " + attributes);
		return component;
	}

	private DefaultObjectComponent create(String className, String type, Object userObj, MOMLObject obj) {
		try {
			DefaultObjectComponent component = (DefaultObjectComponent) Class.forName(className).getDeclaredConstructor().newInstance();
			component.initBase(getContext(), new MOMLComponent(obj.context, type, obj), userObj, obj);
			obj.bind(component, component.createObjectApiInfo());
			return component;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("can't make " + className, e);
		}
	}
}
