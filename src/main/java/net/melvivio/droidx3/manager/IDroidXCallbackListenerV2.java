package net.melvivio.droidx3.manager;

import java.util.Map;

public interface IDroidXCallbackListenerV2 {

	void callbackRoot(int value);

	void updateProgress(int errorCode, String description);


	/**
	 * Deprecated but still abstract, so every implementor must still define it.
	 */
	@Deprecated
	void callbackDetailMalware(int value);

	void callbackRealTimeMalware(int errorCode);

	void callbackMalwareResult(int pathCount, int malwareCount, Map resultList);

	void callbackMalware(int value);

	void callbackInit(int errorCode);

	/**
	 * 업데이트 결과값 전달
	 * 
	 * @param errorCode
	 *            업데이트 결과 코드
	 */
	void callbackUpdate(int errorCode);

	/**
	 * The subinterface redeclares this method with the same signature.
	 */
	void measureUpdateEngine(String runtimeDetail);
}
