package net.melvivio.droidx3.manager;

import java.util.Map;

/**
 * @deprecate
 * public void callbackRoot(boolean result)
 * public void callbackDetailMalware(int mode)
 */
public interface DroidXCallbackListenerV2 {

    public void callbackInit(int mode);

    public void callbackUpdate(int mode);

    /**
     * Both callbackRoot overloads and callbackDetailMalware stay abstract, so every implementation
     * must still define them despite the deprecation.
     */
    @Deprecated
    public void callbackRoot(boolean result);

    public void callbackRoot(int result);

    public void callbackMalware(int mode);

    @Deprecated
    public void callbackDetailMalware(int mode);

    public void callbackRealTimeMalware(int result);

    /**
     * @param type - Scan Mode
     * @param total - Check Total
     * @param detail - 검사 상세 결과
     */
    public void callbackMalwareResult(int type, int total, Map detail);

    /**
     * 검사 진행 상황 반환.
     */
    public void updateProgress(int count, String detail);

    /**
     * Updated time to measure.
     */
    public void measureUpdateEngine(String runtimeDetail);

    /**
     * Return the present engine version.
     */
    public void callbackEngineVersion(String[] callbackEngineVersion, String[] callbackShieldPatternVersion);

}
