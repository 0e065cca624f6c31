/*
 * Downloads a remote configuration for the current package, checks it against a separately
 * downloaded signature using a certificate bundled in the app's assets, decrypts it and stores
 * each recognised XML element in a PrefsStore. initialize or initWithPackage sets the static
 * package name and both URLs, then startUpdate checks connectivity and runs fetchUpdate on an
 * AsyncTask worker. fetchUpdate calls verifySignature, which fetches and decrypts the signature
 * itself, then decryptPayload, then parses the XML. Failures go through setError, which keeps only
 * the first code of a run, and notifyService tells the APK or library service when the run is
 * over. All literal text is rebuilt at run time by decodeString from the shared byte table.
 */
package net.melvivio.droidx3.common;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import net.melvivio.droidx3.padding.CipherHelper;
import net.melvivio.droidx3.apk.DroidXApkService;
import net.melvivio.droidx3.prefs.PrefsStore;
import net.melvivio.droidx3.library.com.welcomeloan.mobile.DroidXLibraryService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateChecker {
    private final String TAG = UpdateChecker.class.getSimpleName();
    /**
     * The URLs and the package name are static, so every instance shares them and each initialize
     * or initWithPackage call overwrites them for all instances.
     */
    private static String configUrl;
    private static String signatureUrl;
    private static String packageName;
    /**
     * Instance initializers run after static initialization, so encodedBytes is already filled
     * here; the same key decrypts both the configuration and the signature file.
     */
    private byte[] cipherKey = decodeString(encodedBytes[4], encodedBytes[16], 280).getBytes();
    private PrefsStore dataStore = null;
    private DroidXLibraryService service = null;
    /**
     * Zero means no error. Codes set below: 1 no network, 2 XML parse, 3 decryption, 4 file not
     * found, 5 I/O, 6 signature not verified, 8 an I/O error whose message contains a particular
     * text.
     */
    private int errorCode = 0;
    private boolean errorReported = false;
    /**
     * Source table for decodeString: a call reads a run of entries starting five past its index
     * argument, one entry per character after the first.
     */
    private static final byte[] encodedBytes = {
        107,  56,  23,  57,  34,   0,   0,  -3,
         25, -86,  47,  38, -11,   6, -65,  53,
         22,  17,   5,  -6,  11, -55, -23,   4,
          1,  -6,   8,  -4,  49,   0,  -3,  -2,
         -9,  -2,   3,  -4, -27,  56,  18,   5,
         40,   5,   8,   2, -43,  38,   6,  -4,
        -66,  40,  54, -18,   5,  14,   7,  -8,
          9,   2, -49, -23, -32,  -2,  12,  15,
          2,   3,  -6,   1,  20,  -8,  16, -10,
         14,   8,  36,   1,  18,  10,  -6,   7,
        -81,  40,  54, -18,   5,  14,   7,  -8,
          9,   2, -75,  44,  38,   3,  -4,   5,
         -3,  14, -40,  52,  -8,  17,  -5,  -5,
         12,   9, -44,  54, -18,   5,  14,   7,
         -8,   9,   2, -49, -23,   1,  18, -33,
         40, -16,  13,   0,  -3, -21,  29,  23,
        -86,  41,  38,   6,  -4, -66,  38,  44,
          6,   7, -11, -66,  40,  54, -18,   5,
         14,   7,  -8,   9,   2, -49, -23,  24,
          2, -25,  20,  20,   4, -11,  16, -79,
         54,  17,  24, -14, -66,  40,  54, -18,
          5,  14,   7,  -8,   9,   2, -49, -23,
          5,   0,  -9,   5,  17,   3, -29,  25,
          1,  10, -10,  22,   4,   0, -10, -66,
         41,  38,   6,  -4, -66,  44,  40,  -2,
         14, -27,  18,  16,  -6,   0,  22, -86,
         40,  54, -18,   5,  14,   7,  -8,   9,
          2, -75,  29, -23,  25,   1,  10, -10,
         22,   4,   0, -10, -66,  70,   8,   0,
          1,  11, -46, -23,  23, -22, -41,  47,
         24, -12,  17,   4, -18,  14,  12, -13,
        -12,  11,   6, -63,  67,   8,  -8,  -2,
         23, -22,   5,   5,  20,  -8,   9,   2,
          2, -11, -22,  14,  26,  18,   6,  -5,
          6,  -4, -72,  50,  26,   3,   9,   0,
          8,  -6, -65,   3,   3,  49,   0,  -3,
         -2, -52,  46, -53,  55,  23,   4,  13,
        -80,  76,  13, -80,  78,  -3,  23,  -6,
        -12,  21,   3,   7, -16, -64,  23, -22,
         13,   8,  11,  -4,  -1,  -3,  -8,   7,
         -5,   2, -65,  82,   9,   2,   1,  18,
        -33,  40, -16,  13,   0,  -3, -21,  29,
         23, -86,  40,  54, -18,   5,  14,   7,
         -8,   9,   2, -49, -23,  15,   3,  -1,
          6, -54,  -8,   3,  55,   4,  13, -61,
         67,   8,  -8,  -2, -50,  67,  -6,  18,
        -66,  73,  -2,  -9,   0,  22, -12, -51,
          8,   9,  38,   6,  -4, -66,  49,  36,
          8, -81,  41,  44,   9,  -4,  -7, -65,
         40,  54, -18,   5,  14,   7,  -8,   9,
          2, -49, -23,  16,   3,   0,  -4,  -1,
         16,   9, -44,  40,  54, -18,   5,  14,
          7,  -8,   9,   2, -49, -23,  44,   6,
        -79,  76,   8,   5,   8,   2, -81,  86,
          4,   1,  -6,   8,  -4, -42, -23,   5,
         68,   2,   0,   0,  -3,  25, -71,  68,
          2,   0,   0,  -3,  25, -72,  67,   8,
         -8,  -2, -10,  15,  -5,  -8,  -4, -12,
          6,   4,  68, -11,  14,  -9, -19,   4,
        -15,  68,   2,   0,   0,  -3,  25, -71,
         56,  23,  -2, -66,  67,   8,  -8,  -2,
         36,   1,  18,  10,  -6,   7, -81,  40,
         54, -18,   5,  14,   7,  -8,   9,   2,
        -75,  56,  28,   8,   5,  -2,   3,   2,
          6,   5, -12,   2, -28,  44,  -8,  15,
         -8,   8,   8,  -4, -31,  54, -18,   5,
         14,   7,  -8,   9,   2, -49, -23
    };
    /**
     * Used only to derive decodeString arguments: seed >>> 2 is 45, which gives a three-character
     * string, and seed & 0x3db is 146.
     */
    private static int seed = 182;

    static
    {
        // The URLs stay null until initialize or initWithPackage builds them.
        configUrl = null;
        signatureUrl = null;
        // The operator | binds more loosely than -, so the index is 192 | (40 - 1) = 231 when
        // encodedBytes[40] is 40.
        packageName = decodeString(-encodedBytes[48], encodedBytes[40] - 1, 192 | encodedBytes[40] - 1);
    }

    private void startUpdate() {
        // Resetting both fields lets a new run report its own first error instead of keeping the
        // previous run's code.
        errorCode = 0;
        errorReported = false;
        // Requires the service passed to the constructor to be non-null, because it supplies the
        // connectivity system service.
        NetworkInfo netInfo = ((ConnectivityManager)service.getSystemService(decodeString(-encodedBytes[14], encodedBytes[74], encodedBytes[3] + 1))).getActiveNetworkInfo();
        boolean connected = (null != netInfo) && (netInfo.isConnected());

        // With no active connected network, nothing is fetched: the error is recorded and the
        // service is notified at once on the calling thread.
        if (!connected) {
            DXLog.logError(TAG, decodeString(encodedBytes[91], encodedBytes[126] + 1, 263));
            setError(1);
            notifyService();
        }
        else {
            (new AsyncTask<String, String, String>() {
                protected final String doInBackground(String... url) {
                    UpdateChecker.this.fetchUpdate();
                    UpdateChecker.notifyService();
                    return null;
                }
            }).execute(new String[] {
                ""
            });
        }
    }

    /**
     * Keeps the first error of a run. For example, if the signature download fails (5) and
     * verification then fails (6), errorCode stays 5.
     */
    private void setError(int errCode)
    {
        if (!errorReported)
        {
            DXLog.logDebug(TAG, decodeString(encodedBytes[290], encodedBytes[506], encodedBytes[316]) + errCode);
            errorCode = errCode;
            errorReported = true;
        }
    }

    private String decryptPayload(String payload)
    {
        String data = "";
        try {
            // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException, which is
            // caught below.
            byte[] encrypted = Base64.decode(payload, 0);

            CipherHelper cipher = new CipherHelper();
            data = new String(cipher.decrypt(encrypted, cipherKey), decodeString(-encodedBytes[375], -encodedBytes[44], 259));
        }
        catch (UnsupportedEncodingException e) {
            DXLog.logError(TAG, decodeString(encodedBytes[4], encodedBytes[5], 483 | encodedBytes[5]) + e.getMessage());
            setError(3);
        }
        catch (IllegalArgumentException e) {
            DXLog.logError(TAG, decodeString(encodedBytes[4], encodedBytes[23], 65 | encodedBytes[23]) + e.getMessage());
            setError(3);
        }
        // Returns an empty string on the caught failures, which callers treat as no data.
        return data;
    }

    /**
     * The payload is the raw downloaded configuration text, still encrypted, and the signature
     * covers its bytes in the platform default charset. The signature file is itself encrypted and
     * decrypts to a hex string.
     */
    private boolean verifySignature(String payload)
    {
        boolean verified = false;
        StringBuffer dataBuffer = new StringBuffer();
        try {
            URL url = new URL(signatureUrl);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), decodeString(-encodedBytes[375], -encodedBytes[44], 259)));

            char[] buf = new char[1024];
            int numRead = 0;

            // Reads in 1024-char chunks until end of stream. If the download fails, the buffer
            // stays empty and decryption and verification then run on empty input.
            while ((numRead = reader.read(buf)) != -1)
            {
                dataBuffer.append(buf, 0, numRead);
            }
            reader.close();
        } catch (Exception e)
        {
            DXLog.logError(TAG, decodeString(encodedBytes[40] - 1, -encodedBytes[36], encodedBytes[74] - 1) + e.getMessage());
            setError(5);
        }

        String signatureHex = decryptPayload(dataBuffer.toString());

        // A null key from loadPublicKey makes initVerify throw, which lands in the catch below and
        // leaves verified false.
        PublicKey key = loadPublicKey();
        try
        {
            Signature signature = Signature.getInstance(decodeString(encodedBytes[28], encodedBytes[74] - 1, 456));
            signature.initVerify(key);
            signature.update(payload.getBytes());
            // hexToBytes may return null or throw on odd-length or non-hex text; either way
            // verification fails without escaping this method.
            verified = signature.verify(hexToBytes(signatureHex));
        }
        catch (Exception e) {
            DXLog.logError(TAG, decodeString(encodedBytes[300], encodedBytes[34], 168 | encodedBytes[34]) + e.getMessage());
        }

        if (!verified)
        {
            // Code 6 is kept only if no earlier step of this run already set an error.
            setError(6);
        }
        DXLog.logDebug(TAG, decodeString(encodedBytes[28], -encodedBytes[524], 215) + verified);
        return verified;
    }

    private PublicKey loadPublicKey()
    {
        X509Certificate xCert = null;
        InputStream is = null;
        CertificateFactory cf = null;
        try
        {
            is = service.getAssets().open(decodeString(encodedBytes[4], encodedBytes[4] + 1, encodedBytes[2]));
            cf = CertificateFactory.getInstance(decodeString(encodedBytes[50], encodedBytes[91], encodedBytes[292]));
            xCert = (X509Certificate)cf.generateCertificate(is);
        } catch (Exception e) {
            DXLog.logError(TAG, decodeString(encodedBytes[229] - 1, encodedBytes[151], 321) + e.getMessage());
            return null;
        }
        finally
        {
            // A return from finally replaces the normal result, so a failure while closing the
            // stream yields null even when the certificate was parsed.
            if (is != null) try {
                is.close();
            } catch (IOException e) {
                DXLog.logError(TAG, decodeString(encodedBytes[229] - 1, encodedBytes[122], 112) + e.getMessage());
                return null;
            }
        }
        return xCert.getPublicKey();
    }

    /**
     * Converts two hex digits per byte. For example "0aff" has length 4, giving "0a" = 10 and "ff"
     * = 255, which the byte cast turns into -1. Short.parseShort accepts 80 to ff, whereas parsing
     * straight to a byte would reject them.
     */
    private static byte[] hexToBytes(String hexString)
    {
        // A null input gives a null result instead of an exception.
        if (hexString == null) return null;

        int len = hexString.length();

        // An odd length cannot split into pairs, so it is rejected with a message that includes
        // the input.
        if (len % 2 == 1)
        {
            throw new IllegalArgumentException(decodeString(encodedBytes[74], encodedBytes[126], 417) + hexString + decodeString(encodedBytes[5], encodedBytes[10], 251));
        }

        int byteSize = len / 2;
        byte[] bt = new byte[byteSize];

        for (int i = 0; i < byteSize; i++) {
            int hi = i << 1;

            bt[i] = (byte)Short.parseShort(hexString.substring(hi, hi + 2), 16);
        }

        return bt;
    }

    /**
     * Static, so it reaches the services through their getInstance singletons, not through the
     * instance field. Both branches send the int 3 under the same key; only the APK branch, chosen
     * when the log level is 1, also sends packageName.
     */
    private static void notifyService()
    {
        DroidXLibraryService service = null;
        if (ScanState.getLogLevel() == 1)
        {
            DroidXApkService apkService = DroidXApkService.getInstance();
            if (apkService != null)
            {
                Bundle bundle = new Bundle();
                bundle.putInt(decodeString(-encodedBytes[48], encodedBytes[40] - 1, 251), 3);
                bundle.putString(decodeString(-encodedBytes[48], encodedBytes[40] - 1, 305), packageName);

                apkService.sendMessage(bundle);
            }
        }
        else
        {
            service = DroidXLibraryService.getInstance();
            if (service != null)
            {
                Bundle bundle = new Bundle();

                bundle.putInt(decodeString(-encodedBytes[48], encodedBytes[40] - 1, 251), 3);

                service.sendMessage(bundle);
            }
        }
    }

    /**
     * The PrefsStore built from the service receives the parsed configuration entries.
     */
    public UpdateChecker(DroidXLibraryService service) {
        this.service = service;
        this.dataStore = new PrefsStore(service);
    }

    public final void initialize() {
        // Without a service, packageName keeps its earlier value, either the static default or the
        // last initWithPackage argument.
        if (service != null)
            packageName = service.getPackageName();

        // Both URLs share the same prefix and package name and differ only in their suffix.
        configUrl = (decodeString(encodedBytes[229], encodedBytes[68], 344) + packageName + decodeString(encodedBytes[122], encodedBytes[126], 435));
        signatureUrl = (decodeString(encodedBytes[229], encodedBytes[68], 344) + packageName + decodeString(encodedBytes[122], -encodedBytes[60], 468));

        startUpdate();
    }

    public final void initWithPackage(String pkgName)
    {
        // Sets the same static name that notifyService sends to the APK service.
        packageName = pkgName;
        configUrl = (decodeString(encodedBytes[229], encodedBytes[68], 344) + packageName + decodeString(encodedBytes[122], encodedBytes[126], 435));
        signatureUrl = (decodeString(encodedBytes[229], encodedBytes[68], 344) + packageName + decodeString(encodedBytes[122], -encodedBytes[60], 468));

        startUpdate();
    }

    public final int getErrorCode() { return errorCode; }

    private void fetchUpdate()
    {
        InputStream configStream = null;
        try {
            StringBuffer dataBuffer = new StringBuffer();
            URL url = new URL(configUrl);
            URLConnection urlCon = url.openConnection();
            // Timeouts are in milliseconds: connecting may take one second, and reading gets half
            // of ScanState's timeout, so 10000 gives 5000.
            urlCon.setConnectTimeout(1000);
            urlCon.setReadTimeout(ScanState.getTimeout() / 2);

            InputStream responseStream = urlCon.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, decodeString(-encodedBytes[375], -encodedBytes[44], 259)));
            char[] buf = new char[1024];
            int numRead = 0;
            while ((numRead = reader.read(buf)) != -1) dataBuffer.append(buf, 0, numRead);
            reader.close();

            // Verification runs on the exact downloaded text before decryption. On failure
            // verifySignature has already recorded the error, so the method just returns.
            boolean validConfig = verifySignature(dataBuffer.toString());
            if (!validConfig) return;

            String configData = decryptPayload(dataBuffer.toString());
            // An empty or blank result, including one from a failed decryption, stops the run
            // before anything is written or stored.
            if (configData.trim().length() == 0) return;

            // Mode 0 is Context.MODE_PRIVATE. The plaintext is written to an app-private file and
            // read back through a buffered stream for the parser.
            FileOutputStream fos = service.openFileOutput(decodeString(encodedBytes[323], encodedBytes[40] - 1, 243), 0);
            fos.write(configData.getBytes());
            fos.close();

            configStream = new BufferedInputStream(service.openFileInput(decodeString(encodedBytes[323], encodedBytes[40] - 1, 243)));
            XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlParser = pullFactory.newPullParser();
            xmlParser.setInput(configStream, decodeString(-encodedBytes[375], -encodedBytes[44], 259));
            String elemName = "";
            String elemValue = "";
            String dbValue = "";

            // START_TAG records the name and attributes of three recognised elements, TEXT
            // supplies the value for the first kind, and END_TAG stores the collected triple. The
            // first kind takes dbValue from its body text; the other two take both values from
            // attributes.
            for (int eventType = xmlParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlParser.next()) {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                    {
                        elemName = xmlParser.getName();

                        if (elemName.equals(decodeString(-encodedBytes[80], -encodedBytes[437], encodedBytes[38])))
                        {
                            // A null namespace looks the attribute up by plain name; an absent
                            // attribute gives null.
                            elemValue = xmlParser.getAttributeValue(null, decodeString(encodedBytes[297], encodedBytes[91], 453));
                        }
                        else if (elemName.equals(decodeString(-encodedBytes[446], seed >>> 2, 371)))
                        {
                            elemValue = xmlParser.getAttributeValue(null, decodeString(encodedBytes[297], encodedBytes[91], 453));
                            dbValue = xmlParser.getAttributeValue(null, decodeString(84, -encodedBytes[44], -encodedBytes[44] | 196));
                        }
                        else if (elemName.equals(decodeString(-encodedBytes[309], encodedBytes[129], 398)))
                        {
                            elemValue = xmlParser.getAttributeValue(null, decodeString(encodedBytes[297], encodedBytes[91], 453));
                            dbValue = xmlParser.getAttributeValue(null, decodeString(84, -encodedBytes[44], -encodedBytes[44] | 196));
                        }
                        break;
                    }
                    case XmlPullParser.TEXT:
                    {
                        if (elemName.equals(decodeString(-encodedBytes[80], -encodedBytes[437], encodedBytes[38])))
                        {
                            dbValue = xmlParser.getText();
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG:
                    {
                        // Checks the name saved at the start tag, not the closing tag's own name,
                        // so the first end tag after a recognised start tag stores the entry.
                        if ((elemName.equals(decodeString(-encodedBytes[80], -encodedBytes[437], encodedBytes[38])) ||
                                (elemName.equals(decodeString(-encodedBytes[446], seed >>> 2, 371))) ||
                                (elemName.equals(decodeString(-encodedBytes[309], encodedBytes[129], 398))))) {
                            dataStore.putValue(elemName, elemValue, dbValue);
                            // Clearing the state stops a later end tag or whitespace text from
                            // storing or overwriting the same entry again.
                            elemName = "";
                            elemValue = "";
                            dbValue = "";
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // Reached only when parsing ends without an exception, so the plaintext file is
            // removed just on that path.
            File outFile = service.getFileStreamPath(decodeString(encodedBytes[323], encodedBytes[40] - 1, 243));
            if (outFile.exists()) outFile.delete();
        } catch (XmlPullParserException e) {
            DXLog.logError(TAG, decodeString(encodedBytes[50], encodedBytes[16], seed & 0x3db) + e.getMessage());
            setError(2);
        }
        catch (FileNotFoundException e) {
            DXLog.logError(TAG, decodeString(encodedBytes[74], encodedBytes[16], 373) + e.getMessage());
            setError(4);
        } catch (IOException e) {
            DXLog.logError(TAG, decodeString(encodedBytes[40] - 1, encodedBytes[4], 404) + e.getMessage());
            // String.valueOf turns a null message into "null", so contains never receives a null.
            if (String.valueOf(e.getMessage()).contains(decodeString(encodedBytes[323], encodedBytes[40] - 1, 313)))
            {
                setError(8);
            } else {
                setError(5);
            }
        }
        finally
        {
            // Any failure while closing is ignored; the stream is still null if the method left
            // before the parse step.
            try {
                configStream.close();
            } catch (Exception ignored) {

            }
        }
    }

    // Rebuilds a string from the table: each char is the previous one plus the next table entry minus 3
    private static String decodeString(int value, int lengthOffset, int index) {
        // Each call returns a string of 48 - lengthOffset characters whose first character is
        // value + 34. For example, lengthOffset 45 gives three characters: value + 34, then plus
        // table[index + 5] - 3, then plus table[index + 6] - 3.
        byte[] table = encodedBytes;
        index += 4;
        int pos = -1;
        int last = 48 - lengthOffset;
        value += 34;
        // Every character is truncated to a byte here, and String(out, 0) maps each byte to the
        // char (b & 0xff).
        byte[] out = new byte[last];
        last--;
        while (true) {
            pos++;
            index++;
            out[pos] = (byte) value;
            if (pos == last) {
                // intern returns the canonical instance, so repeated calls with the same arguments
                // share one String object.
                return new String(out, 0).intern();
            }
            value = value + table[index] - 3;
        }
    }

}
