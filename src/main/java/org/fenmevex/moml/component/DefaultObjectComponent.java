package org.fenmevex.moml.component;

import android.content.Context;

import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

/**
 * Base of the native objects that scripts call. The framework creates the object, then calls
 * initBase and createObjectApiInfo; only the methods registered there can be called.
 */
public class DefaultObjectComponent {

	protected Context context;
	protected MOMLComponent baseComponent;
	protected Object userObj;

	public void initBase(Context context, MOMLComponent baseComponent, Object userObj, MOMLObject momlObject) {
		this.context = context;
		this.baseComponent = baseComponent;
		this.userObj = userObj;
	}

	/**
	 * By default only the base component's methods are registered.
	 */
	public ObjectApiInfo createObjectApiInfo() {
		return getBase().getObjectApiInfo();
	}

	public MOMLComponent getBase() {
		return baseComponent;
	}
}
