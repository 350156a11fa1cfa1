// Stand-in for the MOML framework (no registry serves it): holds the resource maps handed to it.
package org.fenmevex.moml.framework.pub.object;

import java.util.HashMap;

public class MOMLRes {
	private final HashMap<Object, Object> resMap = new HashMap<>();

	public void addResMap(HashMap<?, ?> map) {
		resMap.putAll(map);
	}
}
