/*
 * Callback for the add-on's initialization result and connection-check result.
 */
package net.melvivio.droidx3.addon;

public interface DroidXAddOnListener {

    void onCompleteInit(int result);

    void onCheckedConnection(String Result);
}
