/*
 * Reports whether the device has an active network. On API 23 and later it inspects the transports
 * of the active network. On older releases it asks the deprecated NetworkInfo whether the active
 * network is connected.
 */
package net.melvivio.d3o.policy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {
	public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = null;
        // The service name comes from StringTable. If it names no system service, getSystemService
        // returns null and the calls below throw NullPointerException.
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(StringTable.decode(""));
        // getActiveNetwork and NetworkCapabilities only exist from API 23, which is why older
        // devices take the else branch.
        if (Build.VERSION.SDK_INT >= 23) {
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
	            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
	            // Only Wi-Fi, cellular, Ethernet and VPN transports count. An active network with
	            // any other transport yields false.
	            if (capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
	            						capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
	            						capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
	            						capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {
	                return true;
	            }
            }
            return false;
        }else { // api level 23 미만
	        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo(); //네트워크가 연결되있다면 null이 아님
	        if(networkInfo != null && networkInfo.isConnected()) {
	        	return true;
	        }
	        return false;
        }
    }
}
