package net.melvivio.droidx3.engine;

import net.melvivio.droidx3.library.com.welcomeloan.mobile.DroidXLibraryService;

/**
 * Interface for Droid X3 Scan Engine
 *
 */
public interface ScanEngine {

    /**
     * Bind Service
     */
    public void bindListener(DroidXLibraryService service, DroidXLibraryService.ScanController controller);

    /**
     * Set ScanController (Service)
     */
    public void setListener(DroidXLibraryService.ScanController controller);

    /**
     * Return the result of package install time file.
     * @param packageName A String for package name
     */
    public ScanResult getScanResult(String packageName);

    /**
     * Return the result of apk file
     * @param apkPath A String for apk file path
     */
    public ScanResult getPackageResult(String apkPath);

    /**
     * Check whether the application is installed
     * @param packageName A String for package name
     */
    public boolean isPackageInstalled(String packageName);

    /**
     * Return the running scan
     */
    public boolean isRunning();

    /**
     * Return the update running
     */
    public boolean isUpdating();

    /**
     * Return the rooting check state
     */
    public boolean isRooted();

    /**
     * Return whether the engine is enabled.
     */
    public boolean isEnabled();

    /**
     * Return whether the engine is connected.
     */
    public boolean isConnected();

    /**
     * Return the engine's name
     */
    public String getEngineName();
}
