// Stand-in for the MOML framework (no registry serves it): only what this app calls.
package org.fenmevex.moml.framework.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class MOMLMisc {
	/**
	 * The app server. The setting moml.appServer (a URL of a folder with the server's layout,
	 * stubs/server/ by default) stands in for it, so no run reaches it.
	 */
	private static final String APP_SERVER = "https://apps.example";

	/**
	 * An absolute url (with a scheme, or from the root) is kept; a relative one is put after
	 * base's folder.
	 */
	public static String resolvePath(String base, String url) {
		if (url == null || base == null || url.startsWith("/") || url.matches("^[a-zA-Z]+:.*")) {
			return url;
		}
		return base.substring(0, base.lastIndexOf('/') + 1) + url;
	}

	public static Document parse(String url) throws Exception {
		if (url.startsWith(APP_SERVER)) {
			String server = System.getProperty("moml.appServer", new File("stubs/server").toURI().toString());
			url = server.replaceFirst("/$", "") + url.substring(APP_SERVER.length());
		}
		try (InputStream in = new URL(url).openStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	public static HashMap<String, String> attributes(Element element) {
		HashMap<String, String> attributes = new HashMap<>();
		NamedNodeMap map = element.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		return attributes;
	}
}
