// Stand-in for the MOML framework (no registry serves it): only what this app calls.
package org.fenmevex.moml.framework.pub.object;

import android.util.Log;

import java.util.HashMap;

import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The app's applicationInfo.xml: the attributes of its root element (startUrl, theme, themeUrl,
 * updateInfoUrl, dataPath, orientationChangeEffect); paths resolve against its folder.
 */
public class MOMLApplication {
	private final HashMap<String, String> info = new HashMap<>();
	private String relativePath;

	public void loadAppInfos(String url) {
		relativePath = url.substring(0, url.lastIndexOf('/') + 1);
		try {
			info.putAll(MOMLMisc.attributes(MOMLMisc.parse(url).getDocumentElement()));
			Log.d("MOML", "applicationInfo read: " + url + " " + info);
		} catch (Exception e) {
			Log.e("MOML", "applicationInfo not read: " + url, e);
		}
	}

	public String getRelativePath() {
		return relativePath;
	}

	public String getStartUrl() {
		return info.get("startUrl");
	}

	public String getThemeName() {
		return info.get("theme");
	}

	public String getThemeUrl() {
		return info.get("themeUrl");
	}

	public String getUpdateInfoUrl() {
		return info.get("updateInfoUrl");
	}

	public String getDataPath() {
		return info.get("dataPath");
	}

	public String getOrientationChangeEffect() {
		return info.get("orientationChangeEffect");
	}
}
