// Stand-in for the MOML framework (no registry serves it): only what this app calls.
package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;
import android.view.View;

public interface MOMLUIComponent {
	View createView(Context context);

	void onInitialUpdate();

	void layout(int l, int t, int r, int b);

	String onEvent(String name, String... args);

	void setMOMLAttribute();
}
