/*
 * Holds settings shared across the policy code: the log levels, the manager version and a fixed
 * timeout.
 */
package net.melvivio.d3o.policy;

public final class Policy {
    public enum PolicyLog { VERBOSE, DEBUG, INFO, OK, ERROR }

    // The manager version that the policy file names; DroidXApkManager requires at least it.
    public static int managerVersion = 0;

    /**
     * Always 5000, whatever managerVersion holds.
     */
    public static int getTimeout() {
        return 5000;
    }
}
