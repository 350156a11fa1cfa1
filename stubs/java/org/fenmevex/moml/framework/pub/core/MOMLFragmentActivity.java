// Stand-in for the MOML framework (no registry serves it): only what this app calls.
package org.fenmevex.moml.framework.pub.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Shows a MOMLView and drives its ViewController through the activity's life.
 */
public class MOMLFragmentActivity extends Activity implements IMOMLBaseActivityProxy {
	private MOMLView momlView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		momlView = new MOMLView(this);
		setContentView(momlView);
	}

	@Override
	public MOMLView getMomlView() {
		return momlView;
	}

	/**
	 * Opens the MOML app whose applicationInfo.xml is at url.
	 */
	public void loadApplication(String url) {
		momlView.getViewController().openPage(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		momlView.getViewController().onActivityStateChanged(true);
	}

	@Override
	protected void onPause() {
		momlView.getViewController().onActivityStateChanged(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		momlView.getViewController().destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return momlView.getViewController().handleBackKey(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
