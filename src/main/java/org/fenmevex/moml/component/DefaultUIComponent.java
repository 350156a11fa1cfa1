/*
 * Adapts a base component to the UI component interface: initialisation keeps the object as a UI
 * object, and view creation, initial update, layout and events are forwarded unchanged to the base
 * component, which must itself implement the UI component interface.
 */
package org.fenmevex.moml.component;

import android.content.Context;
import android.view.View;

import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.object.MOMLComponent;
import org.fenmevex.moml.framework.pub.ui.MOMLUIComponent;

public class DefaultUIComponent extends DefaultObjectComponent implements MOMLUIComponent{
	
	protected MOMLUIObject uiObj;
		
	@Override
	public void initBase(Context context, MOMLComponent baseComponent, Object attrs, MOMLObject obj) {
		super.initBase(context, baseComponent, attrs, obj);
		// The cast fails with ClassCastException unless obj is a UI object; subclasses read uiObj
		// afterwards.
		uiObj = (MOMLUIObject)obj;
	}
	
	@Override
	public View createView(Context context) {
		return ((MOMLUIComponent)baseComponent).createView(context);
	}
	
	@Override
	public void onInitialUpdate() {
		((MOMLUIComponent)baseComponent).onInitialUpdate();
	}
	
	@Override
	public void layout(int l, int t, int r, int b) {
		((MOMLUIComponent)baseComponent).layout(l, t, r, b);
	}
	
	@Override
	public String onEvent(String name, String... args) {
		return ((MOMLUIComponent)baseComponent).onEvent(name, args);
	}
	
	@Override
	public void setMOMLAttribute() {
		
	}
}
