package net.melvivio.droidx3.engine;

import java.util.ArrayList;

/**
 * Engine-side hooks: the rooting check's traces, the pattern update's time and end, then scan
 * results and progress.
 */
public interface EngineControl {

    public void onRootingChecked(ArrayList traces);

    public void measureUpdateEngine(int elapsedTime, int status);

    public void onUpdateFinished(int status);

    public void addResults(ArrayList result);

    public void notifyProgress(int current, int total, String fileName);

    public String getVersion();

}
