/*
 * Checks the network and the license for a ConnectionCheckerBase subclass. checkNetwork first
 * requires an available network. It then runs the inherited checkLicense on a single-thread
 * executor and blocks for the answer. The result counts as connected only when resultCode, stored
 * by logCode, is 4. resultCode and connected are shared between the caller and the executor
 * thread. parseLicense walks an XML stream and may set Policy.managerVersion from one attribute.
 */
package net.melvivio.d3o.policy;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.melvivio.d3o.policy.Policy.PolicyLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PolicyChecker extends ConnectionCheckerBase {

    private static final String ROOT_TAG;
    private static final String ENCODING;
    private static final int HTTPS_PORT = 443;
    static {
        ROOT_TAG = StringTable.decode("");
        ENCODING = ConnectionHolder.decode("");
    }

    /**
     * This executor runs checks one at a time on a background thread. checkNetwork still waits for
     * each result.
     */
    private final ExecutorService executor;
    private final String logTag;
    /**
     * Holds the last code given to logCode. checkNetwork resets it to 0, sets it to 1 when there
     * is no network, and treats 4 as success.
     */
    private int resultCode;
    /**
     * Holds the last recorded outcome. It is returned unchanged when no network is available.
     */
    private boolean connected;

    public PolicyChecker(Context context) {
        super(context);
        this.logTag = PolicyChecker.class.getSimpleName();
        this.resultCode = 0;
        this.connected = false;
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public String getProductId() {
        return StringTable.decode("");
    }

    @Override
    public void loadConfig() {
    }

    @Override
    public String getVersion() {
        return appContext != null ? appContext.getPackageName() : "";
    }

    @Override
    public void parseLicense(InputStream xmlstream) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(xmlstream, StringTable.decode(""));

        String begin_tag = "";
        String textValue = "";
        String attrValue = "";

        int eventType = parser.getEventType();
        // On a matching START_TAG two attributes are captured. On END_TAG they are logged and, for
        // a matching key, parsed into Policy.managerVersion.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // Only the most recent start tag is kept, so the END_TAG test checks that tag
                    // rather than the closing element's name.
                    begin_tag = parser.getName();
                    if (begin_tag.equals(ConnectionHolder.decode("")) ||
                            begin_tag.equals(StringTable.decode(""))) {
                        // An absent attribute gives null here, and the equals call at END_TAG then
                        // throws NullPointerException.
                        attrValue = parser.getAttributeValue(null, ConnectionHolder.decode(""));
                        textValue = parser.getAttributeValue(null, StringTable.decode(""));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (begin_tag.equals(ConnectionHolder.decode("")) ||
                            begin_tag.equals(StringTable.decode("")) ||
                            begin_tag.equals(ConnectionHolder.decode(""))) {
                        logEvent(PolicyLog.VERBOSE, StringTable.decode("") + begin_tag + ConnectionHolder.decode("") + attrValue + StringTable.decode("") + textValue);
                        // A textValue that is not a decimal integer makes parseInt throw
                        // NumberFormatException, which leaves parseLicense unchecked.
                        if (attrValue.equals(ConnectionHolder.decode("")))
                            Policy.managerVersion = Integer.parseInt(textValue);

                        // Clears the values so they cannot carry over to the next element.
                        begin_tag = "";
                        attrValue = "";
                        textValue = "";
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    @Override
    public void logCode(int resultCode, String... params) {
        this.resultCode = resultCode;

        // The code is stored even with no params; only params[0] is logged, at ERROR level.
        if (params != null && params.length > 0)
            logEvent(PolicyLog.ERROR, params[0]);
    }

    private int getResultCode() {
        return this.resultCode;
    }

    public static int getResultCodeOf(PolicyChecker repository) {
        return repository.getResultCode();
    }

    @Override
    public void logEvent(PolicyLog level, String msg) {
        // Only INFO, ERROR and DEBUG are printed. Other levels, such as VERBOSE from parseLicense,
        // produce no output.
        switch (level) {
            case INFO: {
                Log.i(this.logTag, msg);
                break;
            }
            case ERROR: {
                Log.e(this.logTag, msg);
                break;
            }
            case DEBUG: {
                Log.d(this.logTag, msg);
                break;
            }
        }
    }

    public static boolean setConnected(PolicyChecker repository, boolean connected) {
        repository.connected = connected;
        return repository.connected;
    }

    public static boolean isConnectedOf(PolicyChecker repository) {
        return repository.connected;
    }

    public boolean checkNetwork() {
        // The reset stops a code of 4 from an earlier call from marking this call as connected.
        this.resultCode = 0;
        boolean connected = false;
        if (NetworkUtils.isNetworkAvailable(this.appContext)) {
            Future<Boolean> result = this.executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // connected changes only when checkLicense returns true: resultCode 4 gives
                    // true and any other code gives false. Otherwise the previous value is
                    // returned.
                    if (checkLicense())
                        setConnected(PolicyChecker.this, getResultCodeOf(PolicyChecker.this) == 4 ? true : false);
                    
                    return isConnectedOf(PolicyChecker.this);
                }
            });
            
            try {
                // Blocks without a timeout until the task finishes.
                connected = result.get();
            } catch (ExecutionException | InterruptedException e) {
            	// On failure connected stays false. The interrupt flag is restored so callers can
            	// still see the interruption.
            	if(e instanceof InterruptedException) {
            		Thread.currentThread().interrupt();
            	}
            }
        } else {
            Log.e(this.logTag, ConnectionHolder.decode(""));
            logCode(1);
            // With no network the last recorded outcome is returned instead of false.
            connected = this.connected;
        }
        
        return connected;
    }

    @Override
    public void onLicenseChecked() {
    }
}
