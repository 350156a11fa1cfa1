/*
 * Builds script text from Java values, each quoted as a single-quoted string, runs it on a UI
 * object, and searches a view tree for a view of a given class.
 */
package org.fenmevex.moml.component;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.fenmevex.moml.framework.pub.core.MOMLUIObject;

public class MOMLHelper {
	
	private static String escapeFunctionScriptString(String str) {
		// Backslashes are doubled first so those added by the later replacements stay single; it's
		// becomes it\'s.
		str = str.replace("\\", "\\\\");
        str = str.replace("\r", "\\r");
        str = str.replace("\t", "\\t");
        str = str.replace("\n", "\\n");
        str = str.replace("'", "\\'");
		return str;
	}
	
	public static String runFunction(MOMLUIObject obj, String funcName, Object... params) {
		String script = "" + funcName;
		script += "(";
		
		boolean run = false;
		for(int i = 0;i < params.length;i++) {
			if(run) {
				script += ",";
			}
			
			// Each parameter must be non-null because toString is called; runFunction(obj, "f", 1,
			// "a'b") yields f('1','a\'b').
			String argScript = "'" + escapeFunctionScriptString(params[i].toString()) + "'";
			script += argScript;
						
			run = true;
		}
		
		script += ")";
		
		Log.d("D/MOML","runFunction script:::" + script);
		return obj.runScript(script);
	}	
	
	public static String setAttribute(MOMLUIObject obj, String property, Object value) {
		String attributeScript = "" + property;
		attributeScript += "=";
		// A null value assigns an empty string.
		String valueStr = "''";
		if(value != null) {
			valueStr = "'" + escapeFunctionScriptString(value.toString()) + "'";
		}
		attributeScript += valueStr;
		
		return obj.runScript(attributeScript);
	}
	
	public static View findViewByClass(View view, Class<?> check) {
		// Depth-first pre-order search: the view itself is checked before its children, and the
		// first match wins.
		if(check.isInstance(view)) {
			return view;
		}
		if(view instanceof ViewGroup) {			
			ViewGroup group = (ViewGroup)view;
			int childCount = group.getChildCount();
			for(int i = 0;i < childCount;i++) {
				View child = findViewByClass(group.getChildAt(i), check);
				if(child != null) {
					return child;
				}
			}
		}	
		return null;
	}

}
