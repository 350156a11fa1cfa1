/*
 * Dispatches UI object events by name to overridable hooks, all of which return false here, so a
 * subclass overrides only the events it handles.
 */
package org.fenmevex.moml.component;

import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLUIObjectHandler;

public class DefaultUIObjectHandler implements MOMLUIObjectHandler{

	public String onEvent(MOMLUIObject obj, String name, String... params) {
		
		// Names match case-sensitively; onEvent returns "true" only when the matching hook returns
		// true, and null for a false hook or any other name, such as "onclick".
		if(name.equals("onCreate")){
			if(onCreate(obj)){
				return "true";
			}
		}else if(name.equals("onShow")){
			if(onShow(obj)){
				return "true";
			}
		}else if(name.equals("onClick")){
			if(onClick(obj)){
				return "true";
			}
		}else if(name.equals("onHide")){
			if(onHide(obj)){
				return "true";
			}
		}else if(name.equals("onDestroy")) {
			if(onDestroy(obj)) {
				return "true";
			}
		}
		return null;
	}

	public MOMLUIObject onCreateChild(MOMLUIObject parent, String objType, String name) {
		return null;
	}
	
	public boolean onCreate(MOMLUIObject displayObject){
		return false;
	}

	public boolean onShow(MOMLUIObject displayObject){
		return false;
	}

	public boolean onHide(MOMLUIObject displayObject){
		return false;
	}

	public boolean onDestroy(MOMLUIObject displayObject){
		return false;
	}
	
	public boolean onClick(MOMLUIObject displayObject){
		return false;
	}

}
