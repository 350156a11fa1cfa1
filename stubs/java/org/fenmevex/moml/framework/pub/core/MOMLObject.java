// Stand-in for the MOML framework (no registry serves it): only what this app calls.
package org.fenmevex.moml.framework.pub.core;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.List;

import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

/**
 * A native object as scripts see it: its methods are called only as its ObjectApiInfo
 * registered them.
 */
public class MOMLObject {
	protected final MOMLContext context;
	private Object object;
	private ObjectApiInfo apiInfo;

	public MOMLObject(MOMLContext context, Object object) {
		this.context = context;
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	void bind(Object object, ObjectApiInfo apiInfo) {
		this.object = object;
		this.apiInfo = apiInfo;
	}

	/**
	 * Calls a registered method by reflection, the strings converted to its parameter types.
	 */
	String call(String name, List<String> args) throws Exception {
		if (apiInfo == null || !apiInfo.hasMethod(name, args.size())) {
			throw new IllegalArgumentException(name + " with " + args.size() + " arguments is not registered");
		}
		for (Method method : object.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++) {
					Class<?> type = method.getParameterTypes()[i];
					values[i] = type == String.class ? args.get(i)
							: MethodType.methodType(type).wrap().returnType().getMethod("valueOf", String.class).invoke(null, args.get(i));
				}
				Object result = method.invoke(object, values);
				return result == null ? null : result.toString();
			}
		}
		throw new NoSuchMethodException(name);
	}
}
