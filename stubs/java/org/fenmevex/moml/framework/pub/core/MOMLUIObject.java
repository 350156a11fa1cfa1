// Stand-in for the MOML framework (no registry serves it): only what this app calls.
package org.fenmevex.moml.framework.pub.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;

/**
 * A UI object of a page (the root container, or an object made from a page tag) and the script
 * that runs on it: target(args), a bare target, or name='value'. Args are quoted strings or names
 * of the running function's parameters. function.NAME and function.root.NAME run the page's
 * function NAME; OBJ.METHOD calls a registered object or a page object by its id.
 */
public class MOMLUIObject extends MOMLObject {
	private static final String TAG = "MOML";
	private final HashMap<String, String> properties = new HashMap<>();

	public MOMLUIObject(MOMLUIContainer container) {
		super(container.getMOMLContext(), container);
		properties.putAll(container.uiElement.getAttributes());
	}

	public MOMLUIObject(MOMLContext context, Map<String, String> attributes) {
		super(context, null);
		properties.putAll(attributes);
	}

	public String getAttribute(String name) {
		return properties.get(name);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public MOMLUIObject findWindow(String id) {
		MOMLObject obj = context.objectManager.get(id);
		return obj instanceof MOMLUIObject ? (MOMLUIObject) obj : null;
	}

	public String runScript(String script) {
		return run(script.trim(), new HashMap<>());
	}

	private String run(String script, Map<String, String> names) {
		try {
			String result = execute(script, names);
			Log.d(TAG, "script " + script + " -> " + result);
			return result;
		} catch (Exception e) {
			Log.w(TAG, "script " + script + " refused: " + e);
			return null;
		}
	}

	private String execute(String script, Map<String, String> names) throws Exception {
		int paren = script.indexOf('(');
		int equals = script.indexOf('=');
		if (equals > 0 && (paren < 0 || equals < paren)) {
			String value = parseArgs(script.substring(equals + 1), names).get(0);
			properties.put(script.substring(0, equals).trim(), value);
			return value;
		}
		String target = paren < 0 ? script : script.substring(0, paren).trim();
		List<String> args = paren < 0 ? new ArrayList<>() : parseArgs(script.substring(paren + 1, script.lastIndexOf(')')), names);
		if (target.startsWith("function.")) {
			return runFunction(target.substring("function.".length()).replaceFirst("^root\\.", ""), args);
		}
		int dot = target.lastIndexOf('.');
		MOMLObject obj = dot < 0 ? null : context.objectManager.get(target.substring(0, dot));
		if (obj == null) {
			throw new IllegalArgumentException("no object for " + target);
		}
		return obj.call(target.substring(dot + 1), args);
	}

	private String runFunction(String name, List<String> args) {
		String[] function = context.funcManager.get(name);
		if (function == null) {
			Log.d(TAG, "no function " + name + " on this page");
			return null;
		}
		Map<String, String> names = new HashMap<>();
		String[] params = function[0].trim().isEmpty() ? new String[0] : function[0].trim().split("\\s*,\\s*");
		for (int i = 0; i < params.length; i++) {
			names.put(params[i], i < args.size() ? args.get(i) : "");
		}
		String result = null;
		for (String line : function[1].split("\n")) {
			if (!line.trim().isEmpty()) {
				result = run(line.trim(), names);
			}
		}
		return result;
	}

	/**
	 * Quoted strings are unescaped as MOMLHelper escapes them; a bare word is a parameter's name.
	 */
	private static List<String> parseArgs(String text, Map<String, String> names) {
		List<String> args = new ArrayList<>();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == ',' || Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				StringBuilder arg = new StringBuilder();
				for (i++; text.charAt(i) != '\''; i++) {
					char ch = text.charAt(i);
					if (ch == '\\') {
						ch = text.charAt(++i);
						ch = ch == 'n' ? '\n' : ch == 'r' ? '\r' : ch == 't' ? '\t' : ch;
					}
					arg.append(ch);
				}
				i++;
				args.add(arg.toString());
			} else {
				int end = text.indexOf(',', i) < 0 ? text.length() : text.indexOf(',', i);
				String name = text.substring(i, end).trim();
				if (!names.containsKey(name)) {
					throw new IllegalArgumentException("unknown name " + name);
				}
				args.add(names.get(name));
				i = end;
			}
		}
		return args;
	}
}
