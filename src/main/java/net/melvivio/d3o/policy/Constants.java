/*
 * Holds fixed configuration values: a port, a version code, a debug switch, and string keys and
 * log tags.
 */
package net.melvivio.d3o.policy;

public final class Constants {
    public static final String KEY_ENDPOINT;
    public static final int HTTPS_PORT = 443;
    public static final int VERSION_CODE = 2;
    public static final boolean DEBUG_ENABLED = false;
    public static final String TAG_ERROR;
    public static final String TAG_INFO;
    public static final String TAG_WARN;
    public static final String TAG_DEBUG;
    public static final String PREFS_NAME;

    static {
        // A static final string must be assigned exactly once, so each gets one decode call here
        // when the class is first initialized.
        KEY_ENDPOINT = ConnectionHolder.decode("");
        TAG_ERROR = ConnectionHolder.decode("");
        TAG_INFO = ConnectionHolder.decode("");
        TAG_DEBUG = ConnectionHolder.decode("");
        TAG_WARN = ConnectionHolder.decode("");
        PREFS_NAME = ConnectionHolder.decode("");
    }
}
