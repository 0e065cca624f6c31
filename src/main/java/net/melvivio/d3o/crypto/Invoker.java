package net.melvivio.d3o.crypto;

public interface Invoker {
	boolean invoke(Object param, String className, String methodName, String callbackName);
}
