/*
 * Checks the AIDL types by round trips: the two action-info parcelables are written to a parcel
 * and read back, and both versions of the remote service and callback interfaces are called
 * through proxies. remote() hides each stub behind a plain Binder, so asInterface builds a proxy
 * and every argument and return value is marshalled through parcels and unmarshalled by the stub.
 * Every call on either side appends to calls, whose final order the assertions check.
 */
package net.melvivio.droidx3.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    /**
     * Calls land here in the order the stubs receive them; JUnit makes a new instance for each
     * test, so each test gets a fresh list.
     */
    private final List<String> calls = new ArrayList<String>();

    /** A binder of another process: no local interface, each call goes through the parcels. */
    private static IBinder remote(final Binder stub) {
        // The wrapper has no attached local interface, so queryLocalInterface finds nothing and
        // asInterface returns a proxy instead of the stub.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwarding through transact makes the stub unmarshal the parcel and marshal its
                // reply.
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void actionInfoParcelsReadBackWhatWasWritten() {
        DroidXActionInfo info = new DroidXActionInfo();
        info.setPUASearch(true);
        info.setIntroView(true);
        info.setUpdateMaxTime(3000);
        info.setDetailScanType(1);
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; it must go back to 0 before the creator reads.
        parcel.setDataPosition(0);
        DroidXActionInfo copy = DroidXActionInfo.CREATOR.createFromParcel(parcel);
        // Flags that were never set read back false.
        assertTrue(copy.isPUASearch() && copy.isIntroView() && !copy.isNotification() && !copy.isLogView());
        assertEquals(3000, copy.getUpdateMaxTime());
        assertEquals(1, copy.getDetailScanType());

        DroidXActionInfoV2 v2 = new DroidXActionInfoV2();
        v2.setStandaloneMode(true);
        v2.setManagerVersion(1618);
        v2.setUpdateMaxTime(4000);
        parcel = Parcel.obtain();
        v2.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DroidXActionInfoV2 copy2 = DroidXActionInfoV2.CREATOR.createFromParcel(parcel);
        // Default remove dialog mode reads back true although it was never set.
        assertTrue(copy2.isStandaloneMode() && copy2.isbDefaultRemoveDialogMode());
        assertEquals(1618, copy2.getManagerVersion());
        assertEquals(4000, copy2.getUpdateMaxTime());
    }

    @Test
    public void remoteServiceCallsCrossTheBinder() throws Exception {
        final IDroidX3RemoteCallbackV2.Stub callback = new IDroidX3RemoteCallbackV2.Stub() {
            public void callbackAction(int action, int id) { calls.add("action " + action + " " + id); }
            public void callbackActionMap(int action, int value, Map resultMap) { calls.add("map " + action + " " + value + " " + resultMap); }
            public void callbackActionStr(int action, String value) { calls.add("str " + action + " " + value); }
            public String getPackageName() { return "com.example.host"; }
        };
        IDroidX3RemoteV2.Stub service = new IDroidX3RemoteV2.Stub() {
            public void executeAction(String packageName, int actionType, DroidXActionInfoV2 info) {
                calls.add(packageName + " " + actionType + " " + (info == null ? null : info.getManagerVersion()));
            }
            public boolean registerCallback(IDroidX3RemoteCallbackV2 cb) throws RemoteException {
                calls.add("register " + cb.getPackageName());
                return true;
            }
            public boolean unregisterCallback(IDroidX3RemoteCallbackV2 cb) { return false; }
        };
        IDroidX3RemoteV2 proxy = IDroidX3RemoteV2.Stub.asInterface(remote(service));
        // The proxy is a different object from the stub, so the calls below really cross the
        // binder.
        assertNotSame(service, proxy);
        DroidXActionInfoV2 info = new DroidXActionInfoV2();
        info.setManagerVersion(1618);
        proxy.executeAction("com.example.host", 19, info);
        // A null info crosses as null and is recorded as null on the service side.
        proxy.executeAction("com.example.host", 22, null);
        // The service calls getPackageName on the callback it receives, so the register entry
        // shows com.example.host; unregisterCallback's false also comes back through the reply.
        assertTrue(proxy.registerCallback(callback));
        assertFalse(proxy.unregisterCallback(callback));

        IDroidX3RemoteCallbackV2 back = IDroidX3RemoteCallbackV2.Stub.asInterface(remote(callback));
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("/sdcard/bad.apk", 1);
        back.callbackAction(35, 2);
        // The map crosses the binder and prints with its one entry in the recorded string.
        back.callbackActionMap(36, 3, map);
        back.callbackActionStr(41, "engine=1.0");
        assertEquals("[com.example.host 19 1618, com.example.host 22 null, register com.example.host, "
                + "action 35 2, map 36 3 {/sdcard/bad.apk=1}, str 41 engine=1.0]", calls.toString());
    }

    @Test
    public void firstVersionServiceCallsCrossTheBinder() throws Exception {
        IDroidX3RemoteCallback.Stub callback = new IDroidX3RemoteCallback.Stub() {
            public void callbackAction(int action, int id) { calls.add("action " + action + " " + id); }
            public String getPackageName() { return "com.example.host"; }
        };
        IDroidX3Remote.Stub service = new IDroidX3Remote.Stub() {
            public void executeAction(String packageName, int actionType, DroidXActionInfo info) {
                calls.add(packageName + " " + actionType + " " + info.getUpdateMaxTime());
            }
            public boolean registerCallback(IDroidX3RemoteCallback cb) throws RemoteException {
                // The service calls back during registration, so action 32 0 is recorded inside
                // the register call, after the executeAction entry.
                cb.callbackAction(32, 0);
                return true;
            }
            public boolean unregisterCallback(IDroidX3RemoteCallback cb) { return false; }
        };
        IDroidX3Remote proxy = IDroidX3Remote.Stub.asInterface(remote(service));
        DroidXActionInfo info = new DroidXActionInfo();
        info.setUpdateMaxTime(5000);
        proxy.executeAction("com.example.host", 17, info);
        // Both sides are wrapped here, so the callback is a proxy too and its call also goes
        // through parcels.
        assertTrue(proxy.registerCallback(IDroidX3RemoteCallback.Stub.asInterface(remote(callback))));
        // The 5000 the service records shows the update time carried across in the parcel.
        assertEquals("[com.example.host 17 5000, action 32 0]", calls.toString());
    }
}
