package net.melvivio.d3o.crypto;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveInvoker implements Invoker {
	private ResultCallback callback = null;

	public static final int FAILURE_CODE = -1;
	public static final int SUCCESS_CODE = 1;

	public ReflectiveInvoker(ResultCallback cb) {
		callback = cb;
	}

	@Override
	public boolean invoke(Object param, String className, String methodName, String callbackName) {
		if (callback == null) return false;
		try {
			Class<?> clazz = Class.forName(className);
			if (param instanceof Context) {
				Method method = clazz.getDeclaredMethod(methodName, Context.class);
				method.setAccessible(true);
				Object result = method.invoke(null, param);
				System.out.println();
				// Forward the static method's result to the callback method of the matching type
				if (result instanceof String) {
					Method cbMethod = callback.getClass().getDeclaredMethod(callbackName, String.class);
					cbMethod.setAccessible(true);
					cbMethod.invoke(callback, result);
				} else {
					Method cbMethod = callback.getClass().getDeclaredMethod(callbackName, int.class);
					cbMethod.setAccessible(true);
					cbMethod.invoke(callback, ((Integer)result).intValue());
				}
			} else {
				Method method = clazz.getDeclaredMethod(methodName, String.class);
				method.setAccessible(true);
				method.invoke(null, param);
			}
			return true;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return false;
	}

}
