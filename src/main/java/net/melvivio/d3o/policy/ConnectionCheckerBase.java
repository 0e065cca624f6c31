/*
 * Fetches a remote license, checks it against a separately downloaded signature and a certificate
 * bundled in the app's assets, decrypts it, and hands the plaintext to a subclass for parsing.
 * Subclasses supply configuration, product id, version, logging and the parser. initialize must
 * run before checkLicense, because it builds the two static URLs that both downloads read.
 * checkLicense drives the path: download the encoded text, verify its signature, Base64-decode and
 * decrypt it, write the plaintext to an app-private file, then reopen that file and pass the
 * stream to parseLicense. Failures become numeric codes through logCode or messages through
 * logEvent instead of propagating.
 */
package net.melvivio.d3o.policy;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.xmlpull.v1.XmlPullParserException;

public abstract class ConnectionCheckerBase {
    public abstract void loadConfig();
    public abstract void logEvent(Policy.PolicyLog tag, String message);
    public abstract void logCode(int code, String... args);
    public abstract void onLicenseChecked();
    /**
     * Receives a buffered stream over the private file that checkLicense has just written;
     * checkLicense closes that stream in its finally block after this returns or throws.
     */
    public abstract void parseLicense(InputStream inputStream) throws XmlPullParserException, IOException;
    public abstract String getVersion();
    public abstract String getProductId();

    private static final String emptyTag = StringTable.decode("");
    private static final String tagPrefix;
    private static final String tagMiddle;
    private static final String tagSuffix;
    /**
     * Static, so every instance shares these two URLs and the most recent buildUrls call wins;
     * both stay null until initialize runs, and new URL(null) would then fail the download.
     */
    private static String licenseUrl = null;
    private static String verifyUrl = null;
    private final String okTag;
    private final String errorTag;
    private final byte[] keyBytes;
    /**
     * Holds the application context rather than the caller's context. It is used to write and read
     * the license file and to open the certificate asset.
     */
    public Context appContext;

    static {
        tagPrefix = StringTable.decode("");
        tagMiddle = StringTable.decode("");
        tagSuffix = StringTable.decode("");
    }

    /**
     * Calls getApplicationContext on the argument, so a null context fails here with a
     * NullPointerException. The key bytes come from String.getBytes with the platform default
     * charset.
     */
    public ConnectionCheckerBase(Context context) {
        this.okTag = StringTable.decode("");
        this.errorTag = StringTable.decode("");
        this.keyBytes = StringTable.decode("").getBytes();
        this.appContext = context.getApplicationContext();
    }

    /**
     * The order matters: buildUrls reads getProductId and getVersion, which may depend on what
     * loadConfig sets, and onLicenseChecked runs only after both URLs exist.
     */
    public void initialize() {
        this.loadConfig();
        this.buildUrls();
        this.onLicenseChecked();
    }

    // Reports every failure through the log callbacks; the result is always true.
    public final boolean checkLicense() {
        boolean result = true;
        InputStream inputStream = null;

        try {
            StringBuilder builder;
            // A body that is empty or only whitespace is treated as a failure. The generic
            // Exception thrown here skips the specific catches and reaches the final catch, which
            // logs only the message.
            if((builder = this.downloadLicense()).toString().trim().length() == 0) {
                this.logCode(3, new String[]{StringTable.decode("")});
                throw new Exception(StringTable.decode(""));
            }

            String decrypted;
            // The signature is checked over the raw downloaded text, before Base64 decoding and
            // decryption, so the server must sign exactly the encoded body it serves.
            if(!this.verifySignature(builder.toString())) {
                this.logCode(6);
                throw new Exception(StringTable.decode(""));
            }

            try {
                decrypted = this.decryptPayload(builder.toString());
            } catch (UnsupportedEncodingException exception) {
                this.logCode(3, new String[]{StringTable.decode("") + exception.getMessage()});
                throw new Exception(StringTable.decode(""));
            } catch (IllegalArgumentException exception) {
                this.logCode(3, new String[]{StringTable.decode("") + exception.getMessage()});
                throw new Exception(StringTable.decode(""));
            }

            if(decrypted != null && decrypted.trim().length() != 0) {
                // Mode 0 opens the file privately and truncates any earlier copy. The file is then
                // reopened for reading, so parseLicense always reads what was just written.
                FileOutputStream outputStream = this.appContext.openFileOutput(StringTable.decode(""), 0);
                outputStream.write(decrypted.getBytes());
                outputStream.close();
                InputStream licenseStream = new BufferedInputStream(this.appContext.openFileInput(StringTable.decode("")));
                inputStream = licenseStream;
                this.parseLicense(licenseStream);
                return true;
            }

            this.logCode(3);
            throw new Exception(StringTable.decode(""));
        } catch (UnsupportedEncodingException exception) {
            this.logCode(2, new String[]{StringTable.decode("") + exception.getMessage()});
        } catch (MalformedURLException exception) {
            this.logCode(2, new String[]{StringTable.decode("") + exception.getMessage()});
        } catch (XmlPullParserException exception) {
            this.logCode(2, new String[]{StringTable.decode("") + exception.getMessage()});
        } catch (FileNotFoundException exception) {
            this.logCode(4, new String[]{StringTable.decode("") + exception.getMessage()});
        } catch(SocketTimeoutException exception) {
            this.logCode(8, new String[]{StringTable.decode("") + exception.getMessage()});
        } catch(UnknownHostException exception) {
            this.logEvent(Policy.PolicyLog.ERROR, StringTable.decode("") + exception.getMessage());
        } catch (IOException exception) {
            String error = exception.getMessage();
            this.logEvent(Policy.PolicyLog.ERROR, StringTable.decode("") + error);

            // A null message would make the contains call below throw. Substituting a decoded
            // string first lets the check run, and logCode 5 records the missing message.
            if(error == null) {
                error = StringTable.decode("");
                this.logCode(5);
            }

            if(error.contains(StringTable.decode("")))
                this.logCode(8);
        } catch (IndexOutOfBoundsException exception) {
            this.logEvent(Policy.PolicyLog.ERROR, StringTable.decode("") + exception.getMessage());
            this.logCode(5);
        } catch (Exception exception) {
            this.logEvent(Policy.PolicyLog.ERROR, StringTable.decode("") + exception.getMessage());
        } finally {
            try {
                if(inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                result = true;
            }
        }

        return result;
    }
    /**
     * Both URLs are built the same way, product id, separator, version and suffix, and differ only
     * in the decoded pieces.
     */
    private void buildUrls() {
        licenseUrl = this.getProductId() + StringTable.decode("") + this.getVersion() + StringTable.decode("");
        verifyUrl =  this.getProductId() + StringTable.decode("") + this.getVersion() + StringTable.decode("");
    }
    private StringBuilder downloadLicense() throws RuntimeException, IOException {
        StringBuilder fileBuilder = new StringBuilder();
        InputStream inputStream = null;

        try {
            URL url = new URL(licenseUrl);
            URLConnection urlConnection = url.openConnection();
            // The connect timeout is fixed at 1200 ms. The read timeout is half of
            // Policy.getTimeout(); for example, a policy timeout of 10000 gives 5000 ms per read.
            urlConnection.setConnectTimeout(1200);
            urlConnection.setReadTimeout(Policy.getTimeout() / 2);
            inputStream = urlConnection.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StringTable.decode("")));

            char[] cbuf;
            int read;
            // Reads in chunks of up to 1024 chars and appends only the count actually read, so a
            // short final chunk adds no stale buffer contents.
            for(cbuf = new char[1024]; (read = in.read(cbuf)) != -1; fileBuilder.append(cbuf, 0, read))
                ;
        } catch (FileNotFoundException exception) {
            this.logEvent(Policy.PolicyLog.ERROR, StringTable.decode("") + exception.getMessage());
            throw exception;
        } catch (MalformedURLException exception) {
            this.logEvent(Policy.PolicyLog.ERROR, StringTable.decode("") + exception.getMessage());
            throw exception;
        } catch (UnknownHostException exception) {
            this.logEvent(Policy.PolicyLog.ERROR, StringTable.decode("") + exception.getMessage());
            throw exception;
        } catch (SocketTimeoutException exception) {
            this.logEvent(Policy.PolicyLog.ERROR, StringTable.decode("") + exception.getMessage());
            throw exception;
        } catch (IOException exception) {
            String message = exception.getMessage();
            this.logEvent(Policy.PolicyLog.ERROR, StringTable.decode("") + message);
            throw exception;
        } finally {
            // Close failures are ignored here so that they cannot hide the result or an exception
            // from the read.
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return fileBuilder;
    }
    /**
     * Base64 flag 0 is Base64.DEFAULT. The caller treats a null or blank result as a failed
     * license.
     */
    private String decryptPayload(String payload) throws UnsupportedEncodingException, IllegalArgumentException {
        byte[] pBytes = Base64.decode(payload, 0);
        StringTable msgCrypt2 = new StringTable();
        String result = msgCrypt2.decrypt(pBytes, this.keyBytes, StringTable.decode(""));
        return result;
    }
    // Downloads the hex signature from verifyUrl and checks it against the payload with the bundled certificate's key.
    private boolean verifySignature(String payload) throws IOException, IllegalArgumentException {
        boolean result = false;
        StringBuilder fileBuilder = new StringBuilder();
        // The URL is created and the connection opened outside the try, so errors at those steps
        // skip the logCode 6 below and propagate directly.
        URL url = new URL(verifyUrl);
        URLConnection urlConnection = url.openConnection();
        urlConnection.setConnectTimeout(1200);
        urlConnection.setReadTimeout(Policy.getTimeout() / 2);
        InputStream inputStream = null;

        try {
            inputStream = urlConnection.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            char[] cbuf = new char[1024];
            int read;

            while((read = in.read(cbuf)) != -1) {
                fileBuilder.append(cbuf, 0, read);
            }
        } catch (IOException exception) {
            this.logCode(6);
            this.logEvent(Policy.PolicyLog.ERROR, StringTable.decode(""));
            throw exception;
        } finally {
            if(inputStream != null) {
                // This close is not guarded, so a failure here can replace the original exception
                // or a successful read.
                inputStream.close();
            }
        }

        if(fileBuilder.toString().trim().length() == 0) {
            this.logEvent(Policy.PolicyLog.ERROR, StringTable.decode(""));
            this.logCode(6);
            throw new IOException(StringTable.decode(""));
        } else {
            try {
                String signature;
                // The signature body is itself Base64 and encrypted. Once decrypted, it must be a
                // hex string, which hexToBytes turns into the raw bytes checked by verify.
                if((signature = this.decryptPayload(fileBuilder.toString())) != null) {
                    PublicKey publicKey;
                    // A missing key leaves result false, which the next check reports as logCode
                    // 6.
                    if((publicKey = this.loadPublicKey()) != null) {
                        try {
                            Signature instance = Signature.getInstance(StringTable.decode(""));
                            instance.initVerify(publicKey);
                            // getBytes uses the platform default charset, so the signed bytes
                            // depend on that charset matching the signer's.
                            instance.update(payload.getBytes());
                            byte[] signatureBytes = this.hexToBytes(signature);
                            result = instance.verify(signatureBytes);
                        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | IllegalArgumentException exception) {
                            this.logEvent(Policy.PolicyLog.ERROR, StringTable.decode("") + exception.getMessage());
                        }
                    }

                    if(!result) {
                        this.logCode(6);
                    }
                }
            } catch (IOException | IllegalArgumentException exception) {
                this.logCode(6, new String[]{exception.toString()});
                throw exception;
            }

            // This line runs for both outcomes and records the boolean in the message, so a false
            // result is logged at the OK level as well.
            this.logEvent(Policy.PolicyLog.OK, StringTable.decode("") + result);
            return result;
        }
    }
    /**
     * Each pair of hex digits becomes one byte. For example, "0aff" has length 4 and gives 2
     * bytes: "0a" is 10, and "ff" parses as 255, which the byte cast turns into -1. A non-hex pair
     * throws NumberFormatException, a subclass of IllegalArgumentException.
     */
    private byte[] hexToBytes(String hexString) throws IllegalArgumentException {
        if(hexString == null) {
            return null;
        } else {
            int len = hexString.length();
            if(len % 2 == 1) {
                throw new IllegalArgumentException(StringTable.decode("") +
                        hexString + StringTable.decode(""));
            } else {
                byte[] result = new byte[len / 2];
                int i = 0;

                // i indexes the output and j counts pairs; both advance together, so j * 2 is the
                // start of pair i.
                for(int j = 0; i < len / 2; ++i) {
                    int i2 = j++ * 2;
                    String s = hexString.substring(i2, i2 + 2);
                    byte b = (byte)Short.parseShort(s, 16);
                    result[i] = b;
                }

                return result;
            }
        }
    }
    /**
     * Returns null when there is no context or when any step fails; every failure is logged, and
     * the caller treats null as a failed verification.
     */
    private PublicKey loadPublicKey() {
        PublicKey publicKey = null;
        if(this.appContext == null) {
            return publicKey;
        } else {
            InputStream inputStream = null;

            try {
                inputStream = this.appContext.getAssets().open(StringTable.decode(""));
                // Only the certificate's public key is used. Its validity dates and issuer are not
                // checked here.
                CertificateFactory certificateFactory = CertificateFactory.getInstance(StringTable.decode(""));
                X509Certificate cert = (X509Certificate)certificateFactory.generateCertificate(inputStream);
                publicKey = cert.getPublicKey();
            }  catch (Exception exception) {
                this.logEvent(Policy.PolicyLog.ERROR, StringTable.decode("") + exception.getMessage());
            } finally {
                if (inputStream != null) {

                    try {
                        inputStream.close();
                    } catch (IOException exception) {
                        this.logEvent(Policy.PolicyLog.ERROR, StringTable.decode("") + exception.getMessage());
                    }
                }
            }

            return publicKey;
        }
    }

}
