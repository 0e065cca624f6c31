package net.melvivio.droidx3.engine;

import java.util.ArrayList;

/**
 * Engine-side hooks: set patterns, range and mode, then report results and progress.
 */
public interface EngineControl {

    public void setPatterns(ArrayList modPatPaths);

    public void setRange(int start, int end);

    public void setScanMode(int mode);

    public void addResults(ArrayList result);

    public void notifyProgress(int cnt, int progress, String packageName);

    public String getVersion();

}
