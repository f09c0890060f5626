package kr.tordetor.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ClassUtils {

	/**
	 * "Name[a=1, b=x]" over the instance fields of the class and its superclasses.
	 */
	public static String toString(Object obj) {
		StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append('[');
		String sep = "";
		for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) continue;
				try {
					f.setAccessible(true);
					sb.append(sep).append(f.getName()).append('=').append(f.get(obj));
				} catch (Exception e) {
					sb.append(sep).append(f.getName()).append("=?");
				}
				sep = ", ";
			}
		}
		return sb.append(']').toString();
	}

	/**
	 * Calls the method of that name whose parameter count matches args, public or not, looked up
	 * on the class and its superclasses.
	 */
	public static Object invoke(Object target, String method, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
				m.setAccessible(true);
				try {
					return m.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new NoSuchMethodException(target.getClass().getName() + "." + method);
	}
}
