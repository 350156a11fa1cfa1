// Stand-in for the MOML framework (no registry serves it): only what this app calls.
package org.fenmevex.moml.framework.pub.ui;

import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.fenmevex.moml.core.framework.ContainerTag;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;

/**
 * A page: the views of the UI components made from its tags.
 */
public class MOMLUIContainer extends FrameLayout {
	public MOMLUIObject uiObject;
	public final ContainerTag uiElement;
	private final MOMLContext context;
	private final ArrayList<MOMLUIComponent> components = new ArrayList<>();
	private HashMap<String, String> layoutAttrs;
	private String defaultLayout;
	private boolean initialUpdated;

	public MOMLUIContainer(MOMLContext context, ContainerTag uiElement) {
		super(context.getContext());
		this.context = context;
		this.uiElement = uiElement;
	}

	public MOMLContext getMOMLContext() {
		return context;
	}

	public void setLayoutAttrs(HashMap<String, String> layoutAttrs) {
		this.layoutAttrs = layoutAttrs;
	}

	public void setDefaultLayout(String defaultLayout) {
		this.defaultLayout = defaultLayout;
	}

	public boolean getIsInitialUpdated() {
		return initialUpdated;
	}

	public void addComponent(MOMLUIComponent component, View view) {
		components.add(component);
		addView(view);
	}

	/** A page here holds no child containers to load. */
	public void loadContainers(MOMLUIContainer container) {
	}

	/** Runs each component's onInitialUpdate once. */
	public void initialUpdate() {
		if (initialUpdated) {
			return;
		}
		initialUpdated = true;
		for (MOMLUIComponent component : components) {
			component.onInitialUpdate();
		}
	}

	public void setPreVisibility(MOMLUIContainer container, int visibility, int parentVisibility, int preVisibility) {
	}

	/** The page goes: each component gets onDestroy, its views are removed. */
	public void initContainers(MOMLUIContainer container) {
		for (MOMLUIComponent component : container.components) {
			component.onEvent("onDestroy");
		}
		container.components.clear();
		container.removeAllViews();
		container.initialUpdated = false;
	}

	public void close() {
		initContainers(this);
	}
}
