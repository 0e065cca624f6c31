package net.melvivio.droidx3.engine.bengine;

/**
 * Native Library Call Interface for Droid X3 Scan Engine
 *
 */
public class BEngineJNI {

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Native Method

    /**
     * Load JNI library
     */
    static {
        // The library name is built when the class loads. It starts at 0x42, and each next byte
        // subtracts keyDigestBytes[4..9] in turn and adds 0x0D, giving seven bytes.
        byte keyDigestBytes[] = { 15, -41, -85, -74, -22, 4, 20, 11, 8, 22 };
        int orgLength = 7;

        int digestBytesPos = 4;
        byte orgByte[] = new byte[orgLength];
        int posInstance_p = 0;

        byte digest_byte = (byte) 0x42;
        byte complement_byte = (byte) 0x0D;

        do {
            orgByte[posInstance_p++] = digest_byte;
            if (posInstance_p != orgLength) {
                digest_byte = (byte) (digest_byte - keyDigestBytes[digestBytesPos++] + complement_byte);
            }
        } while(posInstance_p != orgLength);

        // This constructor maps each byte to a char with high byte 0. If loading throws, class
        // setup fails and no native method here can be used.
        System.loadLibrary( new String(orgByte, 0).intern() );
    }


    /**
     * Measure Package Build
     * @param mode : Checked mode.
     * @param path : Apk file's path
     * @return : Detect Type
     *
     */
    public static native String PackageBuild(int mode, String path);

    /**
     * Scan Installed apk.
     * @param packageName a String. */
    public static native String ScanPackage(String packageName, int pid);

    /**
     * Native scan of the system objects. */
    public static native String ScanObjectsThread(int bcgise_mode, int object_mode);

    /**
     * Current engine status
     * @param mode a int. */
    public static native String GetEngineStatus(int mode);

    /**
     * Current version
     * @param mode a int. */
    public static native String GetVersion(int mode);

    /**
     * Rooting check function
     * @param mode a int.
     */
    public static native String RootingCheck(int mode);

    /**
     * Counted objects function
     * @param mode a int.
     */
    public static native String CountObjects(int mode);

    /**
     * Engine update
     */
    public static native String UpdateEngine(Object isUrl, String keyValue, String fragId, int patIdx, int ifnetPcket);

    /**
     * Set the folder list
     * @param folderPathArr  a String. : Folder Path
     */
    public static native String SetFolderList(String folderPathArr);
}
