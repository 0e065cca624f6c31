package net.melvivio.droidx3.manager;

/**
 * DroidX 서비스에서 결과값을 받아오기 위한 Interface
 */

public interface DroidXCallbackListenerV2 extends IDroidXCallbackListenerV2 {

	/**
	 * Redeclared with the parent's signature, so implementors still write a single method.
	 */
	@Override
	void measureUpdateEngine(String runtimeDetail);

	/**
	 * 루팅 여부를 전달한다. callbackRoot(int)와 함께 호출된다.
	 */
	@Deprecated
	void callbackRoot(boolean result);

	/**
	 * 엔진 버전을 전달한다.
	 * 
	 * @param vaccinePackage
	 * @param engineVersion
	 */
	void callbackEngineVersion(String[] vaccinePackage, String[] engineVersion);

	/**
	 * 위협 방지를 위한 권한 설정 상태값 전달
	 * 
	 * @param value
	 *            위협 방지를 위한 권한 설정 상태값
	 */
	void callbackNotificationPermissoinStatus(int value);
}
