/*
 * Holds four serializable strings describing the engine: title, version, pattern version and
 * status. Version and pattern version can be read back, while title and status can only be set.
 */
package net.melvivio.droidx3.engine;

import java.io.Serializable;

/**
 * Engine Config Class
 *
 */
public final class EngineConfig implements Serializable {

    private String  title;
    private String  version;
    private String  patternVersion;
    private String  status;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setPatternVersion(String patternVersion) {
        this.patternVersion = patternVersion;
    }

    public String getPatternVersion() {
        return patternVersion;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
