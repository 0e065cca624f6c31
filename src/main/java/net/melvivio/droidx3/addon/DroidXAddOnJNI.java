/*
 * Verifies a signature appended to a native library file before loading it, then downloads a
 * package list from a URL built around the app's package name, decrypts it, checks the signature
 * on its end and stores the entries in a shared static list. LoadLibrary drives this in order:
 * verifyLibrarySignature must pass before System.loadLibrary runs and sets loaded, and the
 * downloaded list is cached in remotePackageList so later calls skip the download. RunOnConnecting
 * then hands the joined list to the native OnConnecting and maps the returned index back to a
 * package name. The library check uses a Base64 key read by reflection, while the downloaded data
 * is checked with the key of a certificate in the app's assets.
 */
package net.melvivio.droidx3.addon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import net.melvivio.d3o.crypto.StringDecoder;

public class DroidXAddOnJNI {

    private static final String listSeparator = StringDecoder.decode("");
    private static final String libraryName = StringDecoder.decode("");
    private static final String messagePrefix = StringDecoder.decode("");
    private static final String certificateAssetName = StringDecoder.decode("");
    /**
     * Set only after System.loadLibrary returns; RunOnConnecting refuses to call native code while
     * it is false.
     */
    private static boolean loaded;
    /**
     * Cached signature length in bytes; 0 means not yet read, and getSignatureLength tries the
     * reflection again on each call until it gets a nonzero value.
     */
    private static int signatureLength;
    /**
     * Base64 X.509-encoded public key for the library signature, read by reflection and cached
     * once non-null.
     */
    private static String remotePublicKey;
    /**
     * Key bytes given to StringDecoder.decrypt for the downloaded response; getBytes uses the
     * platform default charset.
     */
    private static byte[] signingKey = StringDecoder.decode("").getBytes();
    /**
     * An entry may hold a prefix and a separator before the name, in which case element 1 of the
     * split is taken as the package name (see removePackageNames and RunOnConnecting).
     */
    private static ArrayList<String> packageNames = new ArrayList<>();
    /**
     * Decrypted, verified and comment-stripped download; once non-null, LoadLibrary reuses it
     * instead of fetching again.
     */
    private static String remotePackageList = null;
    private static final String encryptedPackageNameResourceID = StringDecoder.decode("");

    /**
     * Returns 1 when the library is verified and loaded and a package list is available, -1
     * otherwise; loaded can already be true when -1 comes from a failed download.
     */
    private static int LoadLibrary(Context context)
    {
        // Cleared first so that a failed signature check leaves native calls disabled.
        loaded = false;

        if (!verifyLibrarySignature(context)) {
            return -1;
        }

        System.loadLibrary(StringDecoder.decode(""));  //-- Load JNI library
        loaded = true;


        // A failed download leaves this null, so the method returns -1 and the next call tries
        // again.
        if (remotePackageList == null) {
            try {
                remotePackageList = fetchRemotePackageList(context);
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        if (remotePackageList != null) {
            String[] temp = remotePackageList.split(StringDecoder.decode(""));

            // The list is replaced rather than merged, which drops entries added earlier by
            // addPackageNames.
            packageNames.clear();

            packageNames.addAll(Arrays.asList(temp));
        } else {
            return -1;
        }

        return 1;
    }

    /**
     * Turns each pair of hex digits into a byte, e.g. "0aff" gives {0x0a, (byte) 0xff}; parseShort
     * accepts up to 0xff and the cast keeps the low 8 bits, and a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] hexStringToBytes(String s) throws IllegalArgumentException {

        if (s == null) {
            return null;
        } else {
            int len = s.length();
            if (len % 2 == 1) {
                throw new IllegalArgumentException(StringDecoder.decode("") + s + StringDecoder.decode(""));
            } else {
                byte[] d = new byte[len / 2];
                int i = 0;
                // i moves two characters per step and j one byte, so j always equals i / 2.
                for (int j = 0; i < len; ++j) {
                    int j1 = i + 2;

                    d[j] = (byte) Short.parseShort(s.substring(i, j1), 16);
                    i = j1;
                }

                return d;
            }
        }
    }

    /**
     * Returns the payload with its trailing signature removed, or null if decryption or
     * verification fails.
     */
    public static String decodeResponse(String base64, Context context) { return decryptAndVerify(base64, context); }

    /**
     * Any failure while opening or parsing the asset certificate gives null, and so does an error
     * while closing its stream.
     */
    private static PublicKey loadPublicKey(Context context) {
        InputStream inStream = null;
        X509Certificate cert = null;
        try {
            inStream = context.getAssets().open(StringDecoder.decode(""));
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            cert = (X509Certificate) cf.generateCertificate(inStream);
        } catch (Exception e) {
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                // a certificate whose stream could not be closed is not used
                cert = null;
            }
        }
        if (cert == null)
            return null;
        return cert.getPublicKey();
    }

    /**
     * Removes every stored entry whose name, after dropping any prefix, equals one of the trimmed
     * items; blank items are skipped.
     */
    private static void removePackageNames(String list) {
        if (list == null || list.isEmpty())
            return;

        String[] entries = list.split(StringDecoder.decode(""));

        for(String temp : entries) {
            temp = temp.trim();
            if (temp.isEmpty())
                continue;

            // An Iterator is used so matching entries can be removed during the scan.
            Iterator<String> iter = packageNames.iterator();
            while(iter.hasNext()) {
                String entry = iter.next();
                if (entry.contains(StringDecoder.decode("")))
                    entry = entry.split(StringDecoder.decode(""))[1];

                if (entry.equals(temp))
                    iter.remove();
            }
        }
    }

    /**
     * The last 512 characters must be a hex signature (256 bytes) over the text before them; only
     * that text is returned on success.
     */
    private static String decryptAndVerify(String encryptedString, Context context) {
        String base64 = null;

        try {
            base64 = decryptBase64(encryptedString, context);
            if (verifySignature(base64, context)) {
                // 끝의 512자가 signature의 hexstring이다.
                base64 = base64.substring(0, base64.length() - 512);
            } else {
                System.out.println(StringDecoder.decode(""));
                base64 = null;
            }
        } catch (Exception e) {
            // Runtime failures end here as null, including input shorter than 512 characters and a
            // bad hex pair, both thrown from verifySignature.
            System.out.println(StringDecoder.decode(""));
            base64 = null;
        }
        return base64;
    }

    private static boolean isPackageInstalled(Context context, String packagename) {
        // A package counts as installed only if it has a launch intent, so one without a launcher
        // activity reports false.
        return !(context.getPackageManager().getLaunchIntentForPackage(packagename) == null );
    }


    /**
     * Appends trimmed items that are not already present, comparing whole entries including any
     * prefix; an empty item is added once like any other.
     */
    private static void addPackageNames(String list) {
        if (list == null || list.isEmpty())
            return;

        String[] entries = list.split(StringDecoder.decode(""));

        for(String temp : entries) {
            temp = temp.trim();
            if (!packageNames.contains(temp)) {
                packageNames.add(temp);
            }
        }
    }

    /**
     * Implemented in the loaded library; gets the entries joined by a separator and returns an
     * index into packageNames.
     */
    private static native int OnConnecting(Context context, String plist);


    /**
     * Reads a public static int field by reflection; any failure returns 0, which
     * verifyLibrarySignature treats as a failed check.
     */
    private static int getSignatureLength() {
        if (signatureLength == 0) {
            try {
                Class c = Class.forName(StringDecoder.decode(""));

                java.lang.reflect.Field signatureLengthField = c.getField(StringDecoder.decode(""));
                signatureLength = (Integer) signatureLengthField.get(null);
            } catch (Throwable e) {
                return 0;
            }
        }
        return signatureLength;
    }

    @SuppressLint("NewApi")
    private static boolean verifyLibrarySignature(Context context) {
        boolean verified = false;
        FileInputStream inStream = null;
        String errMessage = null;

        if (context == null) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }

        if (getSignatureLength() == 0 || getRemotePublicKey() == null)
            return false;

        String natLibDirString = context.getApplicationInfo().nativeLibraryDir;

        String libraryPath = natLibDirString
                + StringDecoder.decode("")
                + StringDecoder.decode("")
                + StringDecoder.decode("");
        try {
            File f = new File(libraryPath);
            inStream = new FileInputStream(f); // Read file
            // A file shorter than the signature gives a negative size, caught below as
            // NegativeArraySizeException.
            byte[] contentBytes = new byte[(int) (f.length() - getSignatureLength())];
            byte[] signBytes = new byte[getSignatureLength()];
            inStream.read(contentBytes, 0, contentBytes.length);
            inStream.read(signBytes, 0, signBytes.length);

            byte[] publicKeyBytes = Base64.decode(getRemotePublicKey(), Base64.DEFAULT);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFact = KeyFactory.getInstance(StringDecoder.decode(""));
            PublicKey publicKey = keyFact.generatePublic(x509KeySpec);

            Signature signature = Signature.getInstance(StringDecoder.decode(""));
            signature.initVerify(publicKey);
            signature.update(contentBytes, 0, contentBytes.length);
            verified = signature.verify(signBytes);

        } catch (FileNotFoundException e) {
            // When no library file exists, the check passes if the source path starts with a
            // decoded prefix, or on API 23+ when native libraries are not extracted, since then
            // they stay inside the APK instead of nativeLibraryDir.
            if (context.getApplicationInfo().sourceDir != null &&
                    context.getApplicationInfo().sourceDir.startsWith(StringDecoder.decode(""))) {
                verified = true;
            } else if (Build.VERSION.SDK_INT >= 23
                    && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) == 0) {
                verified = true;
            } else {
                errMessage = e.getMessage();
            }
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeySpecException |
                InvalidKeyException | IOException | NegativeArraySizeException e) {
            errMessage = e.getMessage();
        } finally {
            try {
                if (inStream != null)
                    inStream.close();
            } catch (IOException e) {
            }
            if (errMessage != null) {
                System.out.println(StringDecoder.decode("") + errMessage);
            }
        }
        return verified;
    }

    /**
     * Splits the data into text and a trailing 512-hex-digit signature and verifies it with the
     * asset certificate's key; substring and hex errors are thrown to the caller.
     */
    private static boolean verifySignature(String data, Context context) {
        PublicKey pk = loadPublicKey(context);
        if (data == null || pk == null)
            return false;

        // 서명 추출 부(bytes)
        byte[] sig = hexStringToBytes(
                data.substring(data.length() - 512) // 끝의 512자가 signature의 hexstring이다.
        );

        // 전체 데이터 중 끝의 512자를 제거한 data
        data = data.substring(0, data.length() - 512);

        try {
            // 생성한 서명을 검증하기 위하여...
            Signature signature = Signature.getInstance(StringDecoder.decode(""));
            signature.initVerify(pk);
            // getBytes uses the platform default charset, so the signed bytes must match that
            // encoding.
            signature.update(data.getBytes());

            // 서명을 검증하였다면
            return signature.verify(sig);

        } catch (Exception e) {
            System.out.println(StringDecoder.decode("") + e.toString());
        }

        return false;
    }

    /**
     * Returns the name the native code picked, or a decoded fallback when not loaded, when the
     * list is empty or when the index is below 1; for an entry with a prefix only the part after
     * the separator is returned.
     */
    private static String RunOnConnecting(Context context) {

        if (loaded) {
            if (packageNames == null || packageNames.isEmpty())
                return StringDecoder.decode("");

            int index = OnConnecting(context, String.join(StringDecoder.decode(""), packageNames));

            if (index < 1)
                return StringDecoder.decode("");

            // The native index is used as is; a value past the end of the list throws
            // IndexOutOfBoundsException.
            String packageName = packageNames.get(index);

            if (packageName.contains(StringDecoder.decode("")))
                packageName = packageName.split(StringDecoder.decode(""))[1];

            return packageName;
        } else {
            return StringDecoder.decode("");
        }
    }

    /**
     * Base64.decode runs before the try, so its IllegalArgumentException for bad input reaches
     * decryptAndVerify's catch, while decrypt errors return null here.
     */
    private static String decryptBase64(String base64, Context context) {
        String decrypted = "";
        byte[] decodeBytes = Base64.decode(base64, Base64.DEFAULT);
        try {
            decrypted = new StringDecoder().decrypt(
                    decodeBytes,
                    signingKey,
                    StringDecoder.decode("")
            );
        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) { return null; }
        return decrypted;
    }

    /**
     * Runs the download on a one-task executor and blocks the caller in get() until it ends; every
     * failure prints a message and gives null, and a non-null result has its comment lines
     * stripped.
     */
    private static String fetchRemotePackageList(Context context) throws ExecutionException {

        String wholeData = null;

        final FutureTask<String> fetchSync = new FutureTask<>(new Callable<String>() {
            public String call() throws Exception {

                InputStream in = null;
                Reader data = null;
                String errMessage = null;
                String returnVal = "";
                try {
                    StringBuilder responseBuilder = new StringBuilder();
                    URL url = new URL(
                            StringDecoder.decode("")
                                    + context.getPackageName()
                                    + StringDecoder.decode("")
                    );
                    URLConnection urlConnection = url.openConnection();
                    // Connect timeout 1200 ms; the read timeout of 2500 ms applies to each read,
                    // not to the whole body.
                    urlConnection.setConnectTimeout(1200); // ms
                    urlConnection.setReadTimeout(2500);
                    in = urlConnection.getInputStream();

                    data = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

                    char[] buffer = new char[1024];
                    int read;
                    while ((read = data.read(buffer)) != -1) {
                        responseBuilder.append(buffer, 0, read);
                    }

                    // An empty body and an empty or undecodable payload both become IOExceptions,
                    // so the finally block sets returnVal to null.
                    if (responseBuilder.toString().trim().length() == 0)
                        throw new IOException(StringDecoder.decode(""));
                    else
                        returnVal = decodeResponse(responseBuilder.toString(), context);

                    if (returnVal == null || returnVal.trim().length() == 0) {
                        throw new IOException(StringDecoder.decode(""));
                    }
                } catch (IOException e) {
                    errMessage = e.getMessage();
                } finally {
                    if (errMessage != null) {
                        System.out.println(StringDecoder.decode("") + errMessage);
                        returnVal = null;
                    }
                    try {
                        if (in != null)
                            in.close();
                        if (data != null)
                            data.close();
                    } catch (IOException e) {
                        System.out.println(StringDecoder.decode("") + errMessage);
                    }
                }
                return returnVal;
            }
        });

        ExecutorService serviceExecutor = Executors.newSingleThreadExecutor();
        serviceExecutor.execute(fetchSync);
        // shutdown lets the worker thread end after this single task.
        serviceExecutor.shutdown();


        String errMessage = null;
        try {
            wholeData = fetchSync.get();
        } catch (ExecutionException | InterruptedException e) {
            errMessage = e.getMessage();

            // Restores the interrupt flag that get() cleared.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
        } finally {
            if (errMessage != null) {
                System.out.println(StringDecoder.decode("") + errMessage);
            }

            if (wholeData != null)
                wholeData = stripComments(wholeData);
        }
        return wholeData;
    }

    /**
     * Keeps lines not starting with a decoded marker, trimmed and each followed by a decoded
     * terminator, the last line included.
     */
    private static String stripComments(String data) {
        StringBuilder sb = new StringBuilder();
        String[] lines = data.split(StringDecoder.decode(""));

        for (final String l : lines) {
            if (!l.startsWith(StringDecoder.decode(""))) {
                sb.append(l.trim())
                        .append(StringDecoder.decode(""));
            }
        }

        return sb.toString();
    }

    /**
     * Same reflection pattern as getSignatureLength; a null is not cached, so the lookup repeats
     * on each call.
     */
    private static String getRemotePublicKey() {
        if (remotePublicKey == null) {
            try {
                Class certKeyHolder = Class.forName(StringDecoder.decode(""));
                java.lang.reflect.Field keyField = certKeyHolder.getField(StringDecoder.decode(""));
                remotePublicKey = (String) keyField.get(null);
            } catch (Throwable e) {
                return null;
            }
        }
        return remotePublicKey;
    }
}
