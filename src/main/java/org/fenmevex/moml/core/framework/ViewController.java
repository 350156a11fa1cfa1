/*
 * Drives a MOML view through its life. attach builds the context, the root container and a GL
 * surface. openPage resets themes and the container, loads app info, resolves the start URL and
 * checks for updates. Then either the resource manager takes over or initializeView loads themes,
 * the page and the sound manager. A view with no size yet sets layoutPending, and a PostUpdateTask
 * posted from updateKeyboardState later clears it and starts the view. The urlLoaded,
 * layoutPending and startUrl fields are shared with StartUrlCallback and PostUpdateTask, and
 * attach must run before any method that uses context.
 */
package org.fenmevex.moml.core.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLObject;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLUIObjectHandler;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.object.MOMLApplication;
import org.fenmevex.moml.framework.pub.object.MOMLBackgroundSoundManager;
import org.fenmevex.moml.framework.pub.object.MOMLRes;
import org.fenmevex.moml.framework.pub.object.MOMLSound;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * This class is controller for view
 */
public final class ViewController
{
	private static String TAG = "MOMLViewInternal";

	/**
	 * Set by loadPage and openPage; package-private so StartUrlCallback can name it in its error.
	 */
	String startUrl;
	private String pageName;
	/**
	 * Keys are either exact types or patterns containing '*'; see findHandler.
	 */
	private HashMap<String, MOMLUIObjectHandler> handlers = new HashMap<>();

	private MOMLUIContainer container;
	private MOMLBackgroundSoundManager soundManager;

	/**
	 * Static entry that lets PostUpdateTask reach the private initializeView.
	 */
	public static void startView(ViewController controller) {
		controller.initializeView();
	}

	/**
	 * Cleared by loadPage and openPage, set by StartUrlCallback on a successful load.
	 */
	boolean urlLoaded = false;
	/**
	 * Set when the view has zero width or height; while set, loadPage only records the URL.
	 * PostUpdateTask clears it and starts the view.
	 */
	boolean layoutPending = false;

	MOMLContext context;
	MOMLView view;

	public ViewController(MOMLView view) {
		this.view = view;
		this.orientationEffect = new OrientationEffect(this);
		// The window flag is set here, before attach, from the view's own context.
		ViewController.setWindowFlag(this.view);
	}

	/**
	 * Works only when the view's context is an Activity; any failure, including the cast, is
	 * printed and ignored.
	 */
	private static void setWindowFlag(View view) {
		try {
			Activity activity = (Activity) view.getContext();
			Window window = activity.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Handler is bound to the calling thread's looper, and the 1x1 pixel surface is appended
	 * last, so it sits above the root container at index 0.
	 */
	private static void addSurfaceView(Context context, FrameLayout parent) {
		GLSurfaceView glSurfaceView = new GLSurfaceView(context);
		SurfaceRenderer renderer = new SurfaceRenderer(new Handler(), parent, glSurfaceView);
		glSurfaceView.setRenderer(renderer);
		glSurfaceView.setZOrderOnTop(true);
		parent.addView(glSurfaceView, 1, 1);
	}

	/**
	 * Rewrites the start URL before loading. If resolving against "embed:/" yields "/a.xml", the
	 * result is "url:embed:/a.xml"; a value not starting with "/" only gains the "url:" prefix.
	 * The loader is tagged "root" and bound to the root container.
	 */
	private void loadStartUrl(String url) {
		CallContext startCallContext = new CallContext(this.getContainer());
		MOMLLoader loader = new MOMLLoader(context, startCallContext, "root");
		String prefix = "embed:/";

		url = MOMLMisc.resolvePath(prefix, url);
		String start = "embed:";
		if (url.startsWith("/"))
			url = start + url;
		url = "url:" + url;
		loader.load(prefix, url, new StartUrlCallback(this));
		MOMLLoader.cleanUp();
	}

	private ThemeResource loadThemeResource(String themeUrl) {
		// This local shadows the context field, hence the explicit this.context below.
		CallContext context = new CallContext(container);
		MOMLLoader loader = new MOMLLoader(this.context, context);
		// Theme documents resolve against the application's relative path.
		MOMLDocument doc = loader.loadDocument(this.context.getApplicationInfo().getRelativePath(), themeUrl);
		MOMLLoader.cleanUp();
		return new ThemeResource(null, doc, this.context);
	}

	public static String getValidity() {
		return "valid";
	}

	/*
	 * MOML App Info & Resource Update check
	 */
	private void checkAppUpdate() {
		// Marks app info ready and not updating before choosing a path. With a non-empty update
		// URL, ResFileManager takes over with an UpdateListener; otherwise the view starts now or
		// waits for layout.
		MOMLApplication appInfo = context.getApplicationInfo();
		String appInfosUrl = appInfo.getUpdateInfoUrl();

		ResFileManager res = context.getResFileManager();
		res.setIsAppInfoReady(true);
		res.setIsUpdating(false);

		if(appInfosUrl != null && appInfosUrl.length() > 0)
		{
			res.setListener(new UpdateListener(this));
			res.startMOMLResFileManager();
		}
		else
		{
			res.deleteTempFolder();

			// A zero width or height means the view has not been laid out yet.
			if (view.getWidth() != 0 && view.getHeight() != 0) {
				initializeView();
			} else {
				layoutPending = true;
			}
		}
	}

	private void loadAppInfo() {
		String prefix = "embed:/";

		// Same rewrite as loadStartUrl but without "url:": if resolving yields "/app.xml", the app
		// info loads from "embed:/app.xml".
		String url = MOMLMisc.resolvePath(prefix, pageName);

		String start = "embed:";
		if (url.startsWith("/"))
			url = start + url;

		context.getApplicationInfo().loadAppInfos(url);
	}

	/*
	 * Init Root Container
	 */
	private void createContainer() {
		// Closes and detaches any previous root first, so only one root container is ever inside
		// the view.
		if (this.container != null) {
			this.container.close();
			view.removeView(this.container);
		}
		ContainerTag ct = new ContainerTag();
		ct.setName("CONTAINER");
		ct.addAttr("id", "root");
		// The align value is the RELATIVE align name followed by a colon.
		ct.addAttr("align", "" + AlignNames.names[AlignType.RELATIVE.ordinal()] + ':');
		container = (MOMLUIContainer) ct.createObject(context, null);
		container.setLayoutAttrs(ct.getAttributes());
		// Index 0 keeps the container beneath the surface view, including when openPage rebuilds
		// it.
		view.addView(container, 0);
	}

	/*
	 * Initialize View
	 */
	private void initializeView() {
		// Themes load before the page, then the sound manager. An exception is printed and skips
		// the remaining steps.
		try {
			loadThemes();
			loadPage(startUrl);
			ensureSoundManager();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void ensureSoundManager() {
		// Created once and reused across later page starts.
		if(soundManager == null) {
			soundManager = new MOMLBackgroundSoundManager(context);
		}
	}

	public final MOMLUIObject findWindow2(String event) {
		// Goes through getUiObject, which creates the wrapper on first use.
		return this.getUiObject().findWindow(event);
	}

	//////////////////////////////////
	// PUBLIC METHODS
	//////////////////////////////////

	public final MOMLView getView() {
		return view;
	}

	/**
	 * Initialize MOMLView
	 * @param context
	 */
	public final void attach(Context context) {
		// Must run first, because most other methods dereference context. The container is created
		// before the surface view so the container takes index 0.
		this.context = new MOMLContext(context, this);
		this.createContainer();
		addSurfaceView(context, view);
	}

	private OrientationEffect orientationEffect;

	public final void registerHandler(String type, MOMLUIObjectHandler handler) {
		// A second registration for the same type replaces the first.
		handlers.put(type, handler);
	}

	public final void addResMap(HashMap resMap) {
		context.getObjectManager().res.addResMap(resMap);
	}

	public final void setThemeManager(ThemeManager themeManager) {
		this.context.setThemeManager(themeManager);
	}

	public final void setApplicationInfo(MOMLApplication appInfo) {
		context.setApplicationInfo(appInfo);
	}

	/**
	 * Updates Keyboard state when it shows/hides.
	 * @param runImmediate The flag that indicates update immediately.
	 */
	public final void updateKeyboardState(final boolean runImmediate) {
		// Does nothing before attach has created the root container.
		if (container == null)
			return;

		Rect r = new Rect();

		View rootView = view.getRootView();
		rootView.getWindowVisibleDisplayFrame(r);

		// Treats a visible frame more than 100 px shorter than the root view as an open keyboard,
		// e.g. root 1920 and frame 1100 gives 820, so shown.
		boolean isShow = rootView.getHeight() - r.height() > 100;

		if (isShow) {
			context.getUIManager().onKeyboardShown();
		} else {
			context.getUIManager().onKeyboardHidden();
		}

		// Once the page has loaded and the orientation effect is ready, a ShowTask is posted only
		// if the container had its initial update. Otherwise a PostUpdateTask finishes the load or
		// a pending start. Posting happens only with runImmediate, and a delay of 0 runs it on the
		// next pass of this thread's looper.
		if (this.urlLoaded && orientationEffect.isReady()) {
			if (runImmediate && container.getIsInitialUpdated()) {
				Handler handler = new Handler();
				ShowTask showTask = new ShowTask(this);
				view.getContext();
				handler.postDelayed(showTask.toRunnable(), 0);
			}
		} else {
			if (runImmediate) {
				Handler handler = new Handler();
				handler.postDelayed(new PostUpdateTask(this), 0);
			}
		}
	}

	/**
	 * Handle Android Hardware Back Key
	 * @param keyCode the value in event.getKeyCode()
	 * @param event description of the key event
	 * @return false if event is not consumed.
	 */
	public final boolean handleBackKey(int keyCode, KeyEvent event) {
		// Only the press of the back key is handled; its release and other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			return context.getActionHistoryManager().goBack();
		}

		return false;
	}

	public final boolean callComponent(String action, String m1, String m2, Object m3) {
		return context.getComponentManager().call(action, m1, m2, m3);
	}

	public final MOMLObject getObject(String id) {
		// Returns null for an unknown id; otherwise a new wrapper on each call.
		Object object = context.objectManager.findObject(id);
		if(object == null)
			return null;
		return new MOMLObject(context, object);
	}

	public final MOMLUIContainer getContainer() {
		return container;
	}

	/**
	 * Background Sound Start/Stop
	 */
	public final void setSoundActive(boolean isDisabled) {
		// True pauses and false resumes via play(null); nothing happens before initializeView has
		// created the sound manager.
		if (soundManager != null) {
			if (isDisabled) {
				soundManager.pause();
			} else {
				soundManager.play(null);
			}
		}
	}

	public final boolean invokeComponent(String action, String m1, String m2, Object m3) {
		return context.getComponentManager().invoke(action, m1, m2, m3);
	}

	public final MOMLUIObject getUiObject() {
		// Cached on the current container, so after createContainer replaces the root, a wrapper
		// is built for the new one.
		if (container.uiObject == null) {
			container.uiObject = new MOMLUIObject(container);
		}

		return container.uiObject;
	}

	/**
	 * Loads the page with the start url
	 * @param url
	 */
	public final void loadPage(String url) {
		// urlLoaded is cleared and the URL recorded before any early return, so a deferred start
		// still loads this URL.
		urlLoaded = false;
		this.startUrl = url;

		if (layoutPending) {
			return;
		}

		int w = view.getWidth();
		int h = view.getHeight();

		if (w == 0 || h == 0) {
			layoutPending = true;
			return;
		}

		String.format("0,0,%d,%d", w, h);
		// The default layout comes from the root element's own "layout" attribute.
		container.setDefaultLayout(container.uiElement.getAttrValue("layout"));
		loadStartUrl(startUrl);
	}

	/**
	 * Called when activity paused or resumed
	 * @param active true when activity resumed, otherwise false
	 */
	public final void onActivityStateChanged(boolean active) {
		// Before attach there is nothing to update.
		if (context == null) return;

		if(!active) {
			// On pause, saved variables and file sessions are written before the activity manager
			// is marked inactive.
			context.objectManager.saveVariable.save();
			FileSession.flush();
		}
		context.getActivityEventManager().setActive(active);

		// Only an object registered under the id "sound" is notified.
		MOMLSound sound = (MOMLSound)context.objectManager.findObject("sound");

		if(sound == null) return;
		sound.onActivate(active);
	}

	/**
	 * Load default and root theme
	 */
	public final void loadThemes() {
		ThemeManager tm = this.context.getThemeManager();

		// The "default" theme, named by the app info, is always loaded; "root" is loaded only when
		// a non-empty theme URL is given.
		String themeUrl = ThemeManager.getThemeUrl(context.getApplicationInfo().getThemeName());

		ThemeResource themeRes = loadThemeResource(themeUrl);
		tm.putTheme("default", themeRes);

		themeUrl = context.getApplicationInfo().getThemeUrl();
		if (themeUrl != null && !themeUrl.equals("")) {
			themeRes = loadThemeResource(themeUrl);
			tm.putTheme("root", themeRes);
		}
	}

	/**
	 * Refreshes the view to the page "pageName"
	 * @param pageName page name
	 */
	public final void openPage(String pageName) {
		ThemeManager tm = this.context.getThemeManager();
		if (tm != null) {
			tm.clear();
		}

		// pageName is set after the rebuild and before loadAppInfo, which reads it.
		this.createContainer(); // remove old container and create a new one.
		this.urlLoaded = false;
		this.pageName = pageName;
		loadAppInfo();
		// The start URL comes from the freshly loaded app info, resolved against its relative path
		// and then mapped by the resource manager.
		this.startUrl = MOMLMisc.resolvePath(this.context.getApplicationInfo().getRelativePath(),
				this.context.getApplicationInfo().getStartUrl());
		this.startUrl = this.context.getResFileManager().calculateResPath(this.startUrl);
		this.context.getApplicationInfo().getDataPath();

		checkAppUpdate();
	}

	public final ThemeManager getThemeManager() {
		return this.context.getThemeManager();
	}

	public final MOMLUIObjectHandler findHandler(String type) {
		MOMLUIObjectHandler ret = null;

		// HashMap order is unspecified, so when several keys fit, the one found first wins, even
		// over an exact key. A key such as "ui.*" becomes the regex "ui.+" and must match the
		// whole type, e.g. "ui.button". Returns null when nothing matches.
		Iterator<Map.Entry<String, MOMLUIObjectHandler>> itr = handlers.entrySet().iterator();

		while (itr.hasNext()) {
			Map.Entry<String, MOMLUIObjectHandler> entry = itr.next();
			if (entry.getKey().equals(type)) {
				ret = entry.getValue();
				break;
			} else if (entry.getKey().indexOf('*') >= 0) {
				String regexType = entry.getKey().replace('*', '+');
				if (type.matches(regexType)) {
					ret = entry.getValue();
					break;
				}
			}
		}

		return ret;
	}

	public final MOMLRes getRes() {
		return context.getObjectManager().res;
	}

	public final String getPageName() {
		return pageName;
	}

	public final MOMLApplication getApplicationInfo() {
		return this.context.getApplicationInfo();
	}

	public final MOMLBackgroundSoundManager getSoundManager() {
		return soundManager;
	}

	/**
	 * Called when an orientation is changed.
	 * Starts the orientation change effect of the application.
	 */
	public final void onOrientationChanged() {
		// determine howto change view from applicationInfo.
		WindowManager windowManager = (WindowManager) this.view.getContext().getSystemService(Context.WINDOW_SERVICE);
		// The display rotation and the app's configured effect name are passed to
		// OrientationEffect.
		int rotation = windowManager.getDefaultDisplay().getOrientation();
		String orientationChangeEffect = context.getApplicationInfo().getOrientationChangeEffect();
		orientationEffect.start(orientationChangeEffect, rotation);
	}

	public final void updateContainers() {
		// Runs from PostUpdateTask after the start URL has loaded.
		container.loadContainers(container);
		container.initialUpdate();
		container.setPreVisibility(container, container.getVisibility(), container.getVisibility(),
				container.getVisibility());
	}

	public final void destroy() {
		// The container tree is reset first, then the shared session registry is cleared, then
		// functions, objects and the sound manager are destroyed; context must exist.
		MOMLUIContainer rootContainer = getContainer();
			if (rootContainer != null)
				rootContainer.initContainers(rootContainer);
					
		SessionRegistry sessionRegistry = SessionRegistry.getInstance();
		sessionRegistry.clear();

		context.funcManager.onDestroy();
		context.objectManager.onDestroyObjects();

		if (soundManager != null) {
			soundManager.destroyObject();
		}
	}

	public final boolean hasPendingWork() {
		// Returns false in every case.
		this.context.getComponentManager();
		return false;
	}

	public final boolean hasPendingUpdate() {
		// Returns false in every case.
		this.context.getComponentManager();
		return false;
	}
}
