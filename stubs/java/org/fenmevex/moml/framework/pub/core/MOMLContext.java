// Stand-in for the MOML framework (no registry serves it): only what this app calls.
package org.fenmevex.moml.framework.pub.core;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.fenmevex.moml.core.framework.ResFileManager;
import org.fenmevex.moml.core.framework.ThemeManager;
import org.fenmevex.moml.core.framework.ViewController;
import org.fenmevex.moml.framework.pub.object.MOMLApplication;
import org.fenmevex.moml.framework.pub.object.MOMLRes;

/**
 * What a running MOML app shares: its objects, the page's functions, app info, themes and the
 * managers that ViewController calls.
 */
public class MOMLContext {
	public final ObjectManager objectManager = new ObjectManager();
	public final FunctionManager funcManager = new FunctionManager();
	private final Context context;
	private final ViewController viewController;
	private final UIManager uiManager = new UIManager();
	private final ActionHistoryManager actionHistoryManager = new ActionHistoryManager();
	private final ComponentManager componentManager = new ComponentManager();
	private final ActivityEventManager activityEventManager = new ActivityEventManager();
	private final ResFileManager resFileManager = new ResFileManager();
	private ThemeManager themeManager = new ThemeManager();
	private MOMLApplication applicationInfo = new MOMLApplication();

	public MOMLContext(Context context, ViewController viewController) {
		this.context = context;
		this.viewController = viewController;
	}

	public Context getContext() {
		return context;
	}

	public ViewController getViewController() {
		return viewController;
	}

	public ObjectManager getObjectManager() {
		return objectManager;
	}

	public UIManager getUIManager() {
		return uiManager;
	}

	public ActionHistoryManager getActionHistoryManager() {
		return actionHistoryManager;
	}

	public ComponentManager getComponentManager() {
		return componentManager;
	}

	public ActivityEventManager getActivityEventManager() {
		return activityEventManager;
	}

	public ResFileManager getResFileManager() {
		return resFileManager;
	}

	public ThemeManager getThemeManager() {
		return themeManager;
	}

	public void setThemeManager(ThemeManager themeManager) {
		this.themeManager = themeManager;
	}

	public MOMLApplication getApplicationInfo() {
		return applicationInfo;
	}

	public void setApplicationInfo(MOMLApplication applicationInfo) {
		this.applicationInfo = applicationInfo;
	}

	public void setError(String code, String message, String url) {
		Log.e("MOML", code + ": " + message + ": " + url);
	}

	/** The objects that scripts reach by name or id. */
	public static class ObjectManager {
		public final MOMLRes res = new MOMLRes();
		public final SaveVariable saveVariable = new SaveVariable();
		private final HashMap<String, MOMLObject> objects = new HashMap<>();

		public void put(String id, MOMLObject obj) {
			objects.put(id, obj);
		}

		public MOMLObject get(String id) {
			return objects.get(id);
		}

		public Object findObject(String id) {
			MOMLObject obj = objects.get(id);
			return obj == null ? null : obj.getObject();
		}

		public void onDestroyObjects() {
			objects.clear();
		}
	}

	/** Saved script variables: this stand-in keeps none. */
	public static class SaveVariable {
		public void save() {
		}
	}

	/** The page's functions: name to {parameters, body}. */
	public static class FunctionManager {
		private final HashMap<String, String[]> functions = new HashMap<>();

		public void put(String name, String params, String body) {
			functions.put(name, new String[] {params, body});
		}

		public String[] get(String name) {
			return functions.get(name);
		}

		public void onDestroy() {
			functions.clear();
		}
	}

	public static class UIManager {
		private boolean keyboardShown;

		public void onKeyboardShown() {
			keyboardShown = true;
		}

		public void onKeyboardHidden() {
			keyboardShown = false;
		}
	}

	/** Page history: this stand-in opens one page, so there is none to go back to. */
	public static class ActionHistoryManager {
		public boolean goBack() {
			return false;
		}
	}

	/** Framework components: this stand-in has none, so no call is handled. */
	public static class ComponentManager {
		public boolean call(String action, String m1, String m2, Object m3) {
			return false;
		}

		public boolean invoke(String action, String m1, String m2, Object m3) {
			return false;
		}
	}

	public static class ActivityEventManager {
		private boolean active;

		public void setActive(boolean active) {
			this.active = active;
		}
	}
}
