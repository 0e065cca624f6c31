/*
 * Runs an Android service that takes integer query codes, either from start intents or from
 * bundles passed to sendMessage, and handles each one on ServiceHandler. ServiceHandler drives
 * ScanController, which wraps a BEngine. The engine answers through the EngineControl callbacks,
 * and those store results in ScanState and post further queries (4, 32, 33, 80) back to the same
 * handler, which reports to the registered DroidXCallbackListenerV2. uiHandler holds two delayed
 * messages: a timeout for updates and a follow-up action after a scan report. The updating flag,
 * scanMode, and the controller's busy flag and pending queue carry state between these messages.
 * onCreate must run before any query, because it sets the static instance and builds the handler
 * and controller.
 */
package net.melvivio.droidx3.library.com.welcomeloan.mobile;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import net.melvivio.droidx3.common.DXLog;
import net.melvivio.droidx3.common.ScanState;
import net.melvivio.droidx3.common.UpdateChecker;
import net.melvivio.droidx3.engine.EngineConfig;
import net.melvivio.droidx3.engine.EngineControl;
import net.melvivio.droidx3.engine.ScanResult;
import net.melvivio.droidx3.engine.bengine.BEngine;
import net.melvivio.droidx3.manager.DroidXCallbackListenerV2;
import net.melvivio.droidx3.prefs.PrefsStore;
import net.melvivio.droidx3.receiver.PackageInstallReceiver;
import net.melvivio.droidx3.receiver.SDCardMountedReceiver;
import net.melvivio.droidx3.view.CustomToast;
import net.melvivio.droidx3.view.DialogRemoveFile;
import net.melvivio.droidx3.view.DialogUnInstall;

/**
 * Bound or started service. Every callback to the listener is guarded by a null check, so the
 * service works with no listener set, and its reports are then dropped.
 */
public class DroidXLibraryService extends Service {

	private final String logTag = DroidXLibraryService.class.getSimpleName();

	/**
	 * Set in onCreate and cleared in onDestroy. The ScanController constructor and the dialog
	 * launches in queries 32 and 33 read it, so it must be non-null whenever those run.
	 */
	private static DroidXLibraryService instance = null;

	/**
	 * The same binder object is returned by every onBind call.
	 */
	private final LocalBinder binder = new LocalBinder();

	/** The handler for control the android service */
	private ServiceHandler handler = null;
	/** The callback listener for interact with activities or other components */
	private DroidXCallbackListenerV2 callbackListener = null;
	/**
	 * Created in onCreate after instance is set; every query that reaches the engine goes through
	 * it.
	 */
	private ScanController scanController = null;
	/**
	 * Reset by query 2 and read by query 3 for its error code.
	 */
	private UpdateChecker updateHelper = null;
	/**
	 * Its isEnabled and isActive flags decide whether scans, root checks and updates reach the
	 * engine or are answered at once.
	 */
	private PrefsStore rootChecker = null;

	/**
	 * True from query 2 until the update result has been reported by query 3, query 4 or the
	 * uiHandler timeout. Each of those checks it first, so only one of them reports a given
	 * update.
	 */
	private boolean updating = false;
	/**
	 * Picks the listener method that reports a scan: 1 callbackMalware plus a delayed follow-up, 2
	 * callbackRealTimeMalware, 3 callbackDetailMalware, and 4 reaches only query 80.
	 * ScanController sets it before it posts a report.
	 */
	private int scanMode = 1;

	/**
	 * Created in onCreate with the no-argument Handler constructor, so it runs on the looper of
	 * the thread that calls onCreate. Every query, whether from outside or posted by
	 * ScanController, is handled here in order on that one thread.
	 */
	@SuppressLint("HandlerLeak")
	private final class ServiceHandler extends Handler {

		private DroidXLibraryService service = null;

		/**
		 * Read only by this class's decodeString, and a few entries also serve as arguments to it.
		 */
		private static final byte[] encodedBytes =
				{3, -81, 63, -5, -24, 21, -10, -13, 3, -6, -9, 5, 2, -26, 1, 8, -1, -23, 11, -34, -15, -4, 72,
						-39, -48, -3, -9, -5, 15, -17, -10, -3, 65, -26, -24, -11, 26, -6, -21, 7, -10, -3, -21, 14, 8,
						-15, -15, 18, -21, 9, -30, 8, 12, -2, -17, 17, -31, -9, 15, -15, 20, -17, -21, 7, -2, -19, 34,
						-43, 4, 7, -7, -17, -34, -15, -4, 72, -39, -48, -3, -9, -5, 15, -17, -10, -3, 65, -26, -24, -11,
						26, -6, -21, 7, -10, -3, -21, 8, 10, -13, 6, -31, 9, 9, -18, -6, 5, -12, 4, -1, -14, -5, -34,
						-15, -4, 72, -39, -48, -3, -9, -5, 15, -17, -10, -3, 65, -26, -24, -11, 26, -6, -21, 7, -10,
						-3, -21, 9, 9, -12, -6, -11, 13, -30, 11, 11, -6, -12, 6, -10, -2, -34, -15, -4, 72, -39, -48,
						-3, -9, -5, 15, -17, -10, -3, 65, -26, -24, -11, 26, -6, -21, 7, -10, -3, -21, 9, 9, -12, -6,
						-11, 13, -30, 11, 11, -6, -12, 6, -10, -2, -30, 9, 9, -18, -6, 5, -12, -34, -15, -4, 72, -39,
						-48, -3, -9, -5, 15, -17, -10, -3, 65, -26, -24, -11, 26, -6, -21, 7, -10, -3, -21, 8, 11, -3,
						-2, -21, 10, -31, 24, -22, -2, -5, 1, -2, -22, 8, 12, -2, -17, -24, 21, -6, -6, -21, 7, -10,
						-3, -18, -1, 2, 1, -24, 65, -72, 14, -1, -34, -15, -4, 72, -39, -48, -3, -9, -5, 15, -17, -10,
						-3, 65, -26, -24, -11, 26, -6, -21, 7, -10, -3, -21, 6, 1, 8, -1, -23, 11, -30, 22, -13, 3, -6,
						-9, 5, -30, 24, -16, -2, -7, 0, 3, -19, 11, 18, -20, -2, -17, 22, -41, 5, 7, -34, -15, -4, 72,
						-39, -48, -3, -9, -5, 15, -17, -10, -3, 65, -26, -24, -11, 26, -6, -21, 7, -10, -3, -21, 18,
						-9, 1, -15, -34, -15, -4, 72, -39, -48, -3, -9, -5, 15, -17, -10, -3, 65, -26, -24, -11, 26,
						-6, -21, 7, -10, -3, -21, 6, 1, 8, -1, -23, 11, -34, -15, -4, 72, -39, -48, -3, -9, -5, 15, -17,
						-10, -3, 65, -26, -24, -11, 26, -6, -21, 7, -10, -3, -21, 6, 1, 8, -1, -23, 11, -30, 11, -3, -1,
						-1, 2, -26, -10, 24, -16, -2, -7, 0, 3, -19, 11, -34, -15, -4, 72, -39, -48, -3, -9, -5, 15,
						-17, -10, -3, 65, -26, -24, -11, 26, -6, -21, 7, -10, -3, -21, 8, -10, 2, -5, 11, -12, -22, 18,
						-9, 1, -15, -34, -15, -4, 72, -39, -48, -3, -9, -5, 15, -17, -10, -3, 65, -26, -24, -11, 26,
						-6, -21, 7, -10, -3, -21, 9, -1, -4, -9, -15, 24, -9, -1, -2, -12, -24, 21, -21, 11, -6, -12, 6,
						-10, -2, 2, -19, 9, -16, 4, -24, 21, -18, 8, -15, -15, 18, -21, 9, 2, -23, 9, -12, -6, -11, 13,
						2, -25, -9, 5, 7, -34, -15, -4, 72, -39, -48, -3, -9, -5, 15, -17, -10, -3, 65, -26, -24, -11,
						26, -6, -21, 7, -10, -3, -21, 8, 11, -3, -2, -21, 10, -31, 8, 12, -2, -17, -34, -15, -4, 72,
						-39, -48, -3, -9, -5, 15, -17, -10, -3, 65, -26, -24, -11, 26, -6, -21, 7, -10, -3, -21, 13, 5,
						-22, -12, 11, 11, -6, -12, 6, -10, -2, -34, -15, -4, 72, -39, -48, -3, -9, -5, 15, -17, -10, -3,
						65, -26, -24, -11, 26, -6, -21, 7, -10, -3, -21, 8, 11, -3, -2, -21, 10, -31, 14, -6, -10, 3,
						-10, 11, -6, -12, 6, -10, -2, 39, -34, -15, -4, 72, -39, -48, -3, -9, -5, 15, -17, -10, -3, 65,
						-26, -24, -11, 26, -6, -21, 7, -10, -3, -21, 9, 9, -12, -6, -11, 13, -30, 21, -7, -7, 3, -30, 9,
						9, -18, -6, 5, -12, -34, -15, -4, 72, -39, -48, -3, -9, -5, 15, -17, -10, -3, 65, -26, -24, -11,
						26, -6, -21, 7, -10, -3, -21, 9, 9, -12, -6, -11, 13, -30, 21, -7, -7, 3, -24, 21, -11, -7, -7,
						3, 2, -21, 11, -23, 8};

		/**
		 * Only used to form decodeString offsets, for example handlerSeed >>> 1 gives 107.
		 */
		private static int handlerSeed = 215;

		/**
		 * Holds the enclosing service so the cases can reach its fields through one reference.
		 */
		private ServiceHandler() { service = DroidXLibraryService.this; }

		@Override
		public final void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Bundle.getInt returns 0 when the key is missing, so a bundle without a query runs
			// the init case 0.
			int query = bundle.getInt(decodeString(encodedBytes[14], 232, encodedBytes[52]));

			switch (query) {

				// Init query: resets ScanState, shows a toast only on the intro view, then
				// registers the broadcast receivers.
				case 0:
					DXLog.logDebug(service.logTag, decodeString(28, 407, 45));
					ScanState.reset();

					if (ScanState.isIntroView()) {
						CustomToast toast = new CustomToast(service
								.getApplicationContext());
						toast.show();
					}
					// Runs on every query 0, so the static receivers are registered again each
					// time the init query arrives.
					service.receiverInit();
					break;

				// Engine start: result sets 1 to 3 are emptied, set 4 is kept, then the engine is
				// bound and the listener gets callbackInit(0) right after startEngine returns.
				case 1:
					DXLog.logDebug(service.logTag, decodeString(encodedBytes[5], 303, 45));
					ScanState.clearResults(1);
					ScanState.clearResults(2);
					ScanState.clearResults(3);
					service.scanController.startEngine();
					if (service.callbackListener != null) {
						service.callbackListener
								.callbackInit(0);
					}
					break;

				case 2:
					DXLog.logDebug(service.logTag, decodeString(-encodedBytes[17], 331, 45));
					// Set before the helper starts, so that query 3, query 4 and the timeout know
					// an update is still waiting to be reported.
					service.updating = true;

					String installedAppPkg = bundle.getString(decodeString(encodedBytes[12],
							240, encodedBytes[52]));

					// A null or empty package string falls back to the plain initialize call.
					if (installedAppPkg != null && installedAppPkg.length() > 0) {
						service.updateHelper.initWithPackage(installedAppPkg);
					} else {
						service.updateHelper.initialize();
					}

					// The result code is cleared so that setResultCodeOnce can record the first
					// error of this update.
					ScanState.clearResultCode();
					// Removing any earlier message 5 first keeps just one timeout pending. If no
					// report arrives within getTimeout milliseconds, uiHandler reports result code
					// 8.
					uiHandler.removeMessages(5);
					Message update = uiHandler
							.obtainMessage(5);
					uiHandler.sendMessageDelayed(update, ScanState.getTimeout());
					break;

				case 3:
					DXLog.logDebug(service.logTag, decodeString(encodedBytes[627], 361, 45));
					// Only a positive error code is recorded, and setResultCodeOnce keeps an
					// earlier code if one is already set.
					int errorCode = service.updateHelper.getErrorCode();
					if (errorCode > 0) {
						ScanState.setResultCodeOnce(errorCode);
					}
					// When rootChecker is enabled, or neither enabled nor active, the update is
					// reported and finished here. When it is only active, the engine updates its
					// patterns and updating stays true, so the result comes later through query 4 or the
					// uiHandler timeout.
					if (service.updating) {
						if (service.rootChecker.isEnabled()) {
							if (service.callbackListener != null) {
								service.callbackListener
										.callbackUpdate(errorCode);
							}
							service.updating = false;
						} else if (service.rootChecker.isActive()) {
							// The engine's answer arrives through ScanController.onUpdateFinished,
							// which posts query 4.
							service.scanController.updateEngine();
						} else {
							if (service.callbackListener != null) {
								service.callbackListener
										.callbackUpdate(errorCode);
							}
							service.updating = false;
						}
					}
					break;

				case 4:
					DXLog.logDebug(service.logTag, decodeString(encodedBytes[627], 249, 45));
					// Filled by onUpdateFinished with 1 when the engine status was 2, and 0
					// otherwise.
					int updateResult = bundle.getInt(decodeString(encodedBytes[15],
							encodedBytes[295], encodedBytes[52]));
					if (service.updating) {
						if (service.callbackListener != null) {
							// A failed engine update only sets code 7 when nothing was recorded
							// earlier. For example, status 2 gives updateResult 1, and a result
							// code of 0 then becomes 7.
							if (ScanState.getResultCode() == 0
									&& updateResult != 0) {
								ScanState.setResultCodeOnce(7);
							}
							service.callbackListener.callbackUpdate(ScanState
									.getResultCode());
							service.updating = false;
						}
					}
					break;

				case 16:
					DXLog.logDebug(service.logTag, decodeString(encodedBytes[36] + 1, 442, 45));
					// With rootChecker enabled the engine check is skipped. The listener gets false
					// and 0 through both callbackRoot overloads, the same pair onRootingChecked reports
					// when no pattern matches.
					if (service.rootChecker.isEnabled()) {
						if (service.callbackListener != null) {
							service.callbackListener
									.callbackRoot(false);
							service.callbackListener
									.callbackRoot(0);
						}
					} else {
						// The engine's answer comes back through ScanController.onRootingChecked.
						service.scanController.checkRooting();
					}
					break;

				case 17:
					DXLog.logDebug(service.logTag, decodeString(29, encodedBytes[28], 45));
					// With rootChecker enabled the scan is skipped and the listener gets a clean
					// outcome at once. That is a count of 0 in default remove dialog mode, otherwise
					// an empty result map for mode 1 with one item scanned. Cases 18, 19, 64 and
					// 65 follow the same rule, and 19, 64 and 65 skip the progress update.
					if (service.rootChecker.isEnabled()) {
						if (service.callbackListener != null) {
							service.callbackListener.updateProgress(100, "");
							if (ScanState.isDefaultRemoveDialogMode()) {
								service.callbackListener
										.callbackMalware(0);
							} else {
								service.callbackListener.callbackMalwareResult(
										1,
										1,
										new HashMap<>());
							}
						}
					} else {
						// enqueueScan drops a type 17 request while another scan is running,
						// because only types 64 and 65 are queued.
						service.scanController.enqueueScan(query, null, false);
					}
					break;

				case 18:
					DXLog.logDebug(service.logTag, decodeString(28, 511, 45));
					if (service.rootChecker.isEnabled()) {
						if (service.callbackListener != null) {
							service.callbackListener.updateProgress(100, "");
							if (ScanState.isDefaultRemoveDialogMode()) {
								service.callbackListener
										.callbackMalware(0);
							} else {
								service.callbackListener.callbackMalwareResult(
										1,
										1,
										new HashMap<>());
							}
						}
					} else {
						service.scanController.enqueueScan(query, null, false);
					}
					break;

				case 19:
					DXLog.logDebug(service.logTag, decodeString(encodedBytes[66] + 1, 190, 45));
					if (service.rootChecker.isEnabled()) {
						if (service.callbackListener != null) {
							if (ScanState.isDefaultRemoveDialogMode()) {
								service.callbackListener
										.callbackMalware(0);
							} else {
								service.callbackListener.callbackMalwareResult(
										1,
										1,
										new HashMap<>());
							}
						}
					} else {
						// The argument must be non-null, since enqueueScan passes it to new File
						// to test for a directory.
						String diskScanArg = bundle
								.getString(decodeString(encodedBytes[68],
										encodedBytes[68] | 0x2b9, encodedBytes[52]));
						// Result set 2 is emptied before the scan is queued so earlier results are
						// not reported with the new ones; case 65 does the same with set 4.
						ScanState.clearResults(2);
						service.scanController.enqueueScan(query, diskScanArg,
								false);
					}
					break;

				case 64:
					DXLog.logDebug(service.logTag, decodeString(28, 546, 45));
					if (service.rootChecker.isEnabled()) {
						if (service.callbackListener != null) {
							if (ScanState.isDefaultRemoveDialogMode()) {
								service.callbackListener
										.callbackMalware(0);
							} else {
								service.callbackListener.callbackMalwareResult(
										1,
										1,
										new HashMap<>());
							}
						}
					} else {
						// The bundle must carry this string, because replace is called on it right
						// away. Every occurrence of the decodeString result is removed before the
						// package lookup.
						String packageScanArg = bundle
								.getString(decodeString(encodedBytes[39], 476, encodedBytes[52]));
						packageScanArg = packageScanArg.replace(decodeString(encodedBytes[295],
								encodedBytes[295] | 0x269, encodedBytes[295]), "");
						// Set 3 is emptied so that the single package result reported afterwards
						// stands alone.
						ScanState.clearResults(3);
						service.scanController.enqueueScan(query,
								packageScanArg, false);
					}
					break;

				case 65:
					DXLog.logDebug(service.logTag, decodeString(29, 581, 45));
					if (service.rootChecker.isEnabled()) {
						if (service.callbackListener != null) {
							if (ScanState.isDefaultRemoveDialogMode()) {
								service.callbackListener
										.callbackMalware(0);
							} else {
								service.callbackListener.callbackMalwareResult(
										1,
										1,
										new HashMap<>());
							}
						}
					} else {
						String diskScanArg = bundle
								.getString(decodeString(encodedBytes[68],
										encodedBytes[68] | 0x2b9, encodedBytes[52]));
						ScanState.clearResults(4);
						service.scanController.enqueueScan(query, diskScanArg,
								false);
					}
					break;

				case 48:
					DXLog.logDebug(service.logTag, decodeString(encodedBytes[627] - 1,
							handlerSeed & 0x3b9, 45));
					// A true flag counts result set 1, and false counts set 3.
					boolean full = bundle.getBoolean(decodeString(encodedBytes[43], 490, encodedBytes[52]));
					int totalMalware = 0;

					if (full) {
						totalMalware = ScanState.getResults(
								1).size();
					} else {
						totalMalware = ScanState.getResults(
								3).size();
					}

					if (service.callbackListener != null) {
						// Mode 1 reports the count and schedules the follow-up message 0. Modes 2
						// and 3 report and then start the next queued request at once. Mode 4 and
						// any other value report nothing here.
						switch (service.scanMode) {
							case 1:
								service.callbackListener
										.callbackMalware(totalMalware);
								// Removing earlier messages keeps a single follow-up pending,
								// timed from the latest report.
								uiHandler.removeMessages(0);
								Message delay = uiHandler
										.obtainMessage(0);
								uiHandler.sendMessageDelayed(delay, ScanState.getTimeout());
								break;
							case 2:
								service.callbackListener
										.callbackRealTimeMalware(totalMalware);
								service.scanController.drainQueue();
								break;
							case 3:
								service.callbackListener
										.callbackDetailMalware(totalMalware);
								service.scanController.drainQueue();
								break;
						}
					}
					break;

				case 49:
					DXLog.logDebug(service.logTag, decodeString(encodedBytes[66] + 1, 624, 45));
					// Same as query 48 but over the file result sets: true counts set 2, false
					// counts set 4.
					boolean fullFiles = bundle.getBoolean(decodeString(encodedBytes[43],
							490, encodedBytes[52]));
					int totalMalwareFiles = 0;

					if (fullFiles) {
						totalMalwareFiles = ScanState.getResults(
								2).size();
					} else {
						totalMalwareFiles = ScanState.getResults(
								4).size();
					}

					if (service.callbackListener != null) {
						switch (service.scanMode) {
							case 1:
								service.callbackListener
										.callbackMalware(totalMalwareFiles);
								uiHandler.removeMessages(0);
								Message delay = uiHandler
										.obtainMessage(0);
								uiHandler.sendMessageDelayed(delay, ScanState.getTimeout());
								break;
							case 2:
								service.callbackListener
										.callbackRealTimeMalware(totalMalwareFiles);
								service.scanController.drainQueue();
								break;
							case 3:
								service.callbackListener
										.callbackDetailMalware(totalMalwareFiles);
								service.scanController.drainQueue();
								break;
						}
					}
					break;

				case 33:
					DXLog.logDebug(service.logTag, decodeString(28, 666, 45));
					// Opens the remove-file dialog, with the boolean from the bundle passed on as
					// an extra.
					boolean listAllFiles = bundle.getBoolean(decodeString(encodedBytes[43], 490, encodedBytes[52]));
					try {
						Intent intent = new Intent(instance,
								DialogRemoveFile.class);
						// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
						// service context rather than from an activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						intent.putExtra(DroidXLibraryService.decodeString(108,
								lookupBytes[147], lookupBytes[14]), listAllFiles);
						instance.startActivity(intent);
					} catch (Exception error) {
						DXLog.logError(service.logTag, DroidXLibraryService.decodeString(172,
								-lookupBytes[141], lookupBytes[3]));
					}
					break;

				// Opens the uninstall dialog the same way query 33 opens the remove-file dialog,
				// and also logs any failure.
				case 32:
					DXLog.logDebug(service.logTag, decodeString(-encodedBytes[56],
							handlerSeed >>> 1, 45));
					boolean listAllApps = bundle.getBoolean(decodeString(encodedBytes[43],
							490, encodedBytes[52]));
					try {
						Intent intent = new Intent(instance,
								DialogUnInstall.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						intent.putExtra(DroidXLibraryService.decodeString(108,
								lookupBytes[147], lookupBytes[14]), listAllApps);
						instance.startActivity(intent);
					} catch (Exception error) {
						DXLog.logError(service.logTag, DroidXLibraryService.decodeString(79,
								26, lookupBytes[3]));
					}
					break;

				case 80:
					DXLog.logDebug(service.logTag, decodeString(32, handlerSeed & 0x16c, 45));
					// Reports a finished scan. Callers 17 and 21 select the app sets, and every
					// other caller selects the file sets. The full flag then picks set 1 or 3, or
					// set 2 or 4. For example, addResults after a type 65 scan sends caller 65
					// with full false, which gives set 4.
					int caller = bundle.getInt(decodeString(encodedBytes[14],
							encodedBytes[14] | 0x126, encodedBytes[39]));
					// addResults fills this with lastCount, and the synchronous path in
					// enqueueScan fills it with 1.
					int totalScanned = bundle.getInt(decodeString(encodedBytes[97], 51, encodedBytes[39]));
					boolean isFull = bundle.getBoolean(decodeString(encodedBytes[43], 490, encodedBytes[52]));
					HashMap resultSet = null;

					if (caller == 17
							|| caller == 21) {
						if (isFull) {
							resultSet = ScanState
									.getResults(1);
						} else {
							resultSet = ScanState
									.getResults(3);
						}
					} else {
						if (isFull) {
							resultSet = ScanState
									.getResults(2);
						} else {
							resultSet = ScanState
									.getResults(4);
						}
					}

					if (service.callbackListener != null) {
						// The mode is passed on as the first argument. A scanMode outside 1 to 4
						// reports nothing.
						switch (service.scanMode) {
							case 1:
								service.callbackListener
										.callbackMalwareResult(
												1,
												totalScanned, resultSet);
								break;
							case 2:
								service.callbackListener
										.callbackMalwareResult(
												2,
												totalScanned, resultSet);
								break;
							case 3:
								service.callbackListener
										.callbackMalwareResult(
												3,
												totalScanned, resultSet);
								break;
							case 4:
								service.callbackListener
										.callbackMalwareResult(
												4,
												totalScanned, resultSet);
								break;
						}
					}
					break;
			}

			super.handleMessage(msg);
		}

		/**
		 * Builds a string of poz + 8 bytes. The first byte is 112 - mask, and each next byte is
		 * the previous one minus (encodedBytes[off + 4 + i] + 4). The bytes are turned into chars
		 * with a high byte of 0, and the result is interned. The table must hold indices off + 4
		 * up to off + poz + 10, and poz must be at least -7 so the array has a first byte.
		 */
		private static String decodeString(int poz, int off, int mask) {
			byte[] hold = encodedBytes;
			byte[] word = new byte[poz + 8];
			int value = +112 - mask;
			off += 4;
			for (int x = 0;; ++x) {
				word[x] = (byte) value;
				if (x == word.length - 1)
					break;
				value -= hold[off] + 4;
				off += 1;
			}
			return new String(word, 0).intern();
		}

	}

	/**
	 * Engine bridge. It starts one request at a time under the busy flag and queues type 64 and 65
	 * requests that arrive meanwhile. Engine callbacks turn results into handler queries.
	 * requestType and detailMode keep the running request's kind until its results arrive.
	 */
	public final class ScanController implements EngineControl {

		private DroidXLibraryService service = null;
		private BEngine engine = null;
		private int autoStart = 0;
		/**
		 * Kind of the running or last request: 17 full, 18 storage, 19 path or package, 21, 64
		 * single package, 65 directory.
		 */
		private int requestType = 17;
		/**
		 * Set when a request is dispatched. addResults clears it, and so do the synchronous paths
		 * for 19 on a non-directory and for 64, since no engine callback follows those.
		 */
		private boolean busy = false;
		private boolean detailMode = false;
		/**
		 * Unbounded, so offer always succeeds. Each entry maps a type key and an argument key, and
		 * drainQueue reads them with the same decodeString calls.
		 */
		private LinkedBlockingQueue<HashMap<String, Object>> pendingQueue = new LinkedBlockingQueue<HashMap<String, Object>>();

		private String packageName = null;
		/**
		 * Last positive total seen by notifyProgress, sent as the scanned count when the results
		 * are reported.
		 */
		private int lastCount = 0;

		@Override
		public final void notifyProgress(int current, int total, String fileName) {
			if (service.callbackListener != null) {
				int percent;
				if (total > 0) {
					lastCount = total;
					percent = current * 100 / total;
				} else {
					percent = 100;
				}
				// Type 21 requests give no progress updates, though lastCount above is still
				// updated first.
				if (requestType == 21) {
					return;
				}
				service.callbackListener.updateProgress(percent, fileName);
			}
		}

		@Override
		public final void measureUpdateEngine(int elapsedTime, int statusCode) {
			// Only positive status codes are forwarded, as elapsedTime, a decoded string and
			// statusCode joined together.
			if (service.callbackListener == null || statusCode <= 0) {
				return;
			}
			service.callbackListener.measureUpdateEngine(elapsedTime
					+ decodeString(-encodedBytes[28], 72, 47) + statusCode);
		}

		@Override
		public final void onUpdateFinished(int status) {
			int result = status != 2 ? 0 : 1;
			android.os.Bundle data = new android.os.Bundle();
			data.putInt(decodeString(encodedBytes[35], 56, encodedBytes[50]), 4);
			data.putInt(decodeString(encodedBytes[90], encodedBytes[9], encodedBytes[50]),
					result);
			android.os.Message msg = service.handler.obtainMessage();
			msg.setData(data);
			service.handler.sendMessage(msg);
			// autoStart is set to 1 in the constructor and never changed, so the pattern
			// version is refreshed after each update.
			if (this.autoStart == 1) {
				ScanState.setPatternVersion(engine.getPatternVersion());
			}
		}

		/**
		 * Read only by ScanController.decodeString, and some entries are also used as its
		 * arguments.
		 */
		private final static byte[] encodedBytes = {22, -13, 12, 113, 18, -27,
				4, 7, -9, 0, 3, -11, -8, 20, -7, -14, -5, 17, -17, 32, -5,
				-14, 0, 12, -2, -23, 25, 3, -21, 9, -26, 11, 15, -13, -4,
				13, -40, 37, -10, -13, 1, 11, 18, -27, 16, 2, -18, 14,
				-18, -8, 5, 1, 1, -9, 32, -5, -10, 9, -19, 10, 18, -27, 0,
				0, 15, -13, 4, -3, -24, 14, -4, 11, -28, 35, -11, -13, 33,
				1, -9, 18, -27, 16, 2, -18, 14, -18, -8, 15, -17, 0, 6,
				-12, 4, -4, 18, -27, 12, -14, 9, 9, -24, 15, -15, -8, 17,
				-15, 6, 0, 5, -19, -8, 19, 3, -11, -13, 5, 3, -65, 66, 0,
				35, 7, -15, -4, 15, -7, 1, 5, 18, -27, 16, 2, -18, 14, -18,
				-8, 19, 3, -11, -13};

		/**
		 * Used with a mask to form an offset: 208 & 0x160 gives 64.
		 */
		private static int controllerSeed = 208;

		@Override
		public final void onRootingChecked(ArrayList traces) {

			EngineConfig temp = null;
			int status = 4;

			for (Iterator<?> iterator = traces.iterator(); iterator.hasNext();) {
				temp = (EngineConfig) iterator.next();
				if (temp.getPatternVersion().equals(decodeString(encodedBytes[32], 50, encodedBytes[26]))) {
					if (temp.getVersion().endsWith(
							decodeString(encodedBytes[44], 111, encodedBytes[7]))) {
						// Within the first pattern, the version suffix decides between level 1 and
						// level 3.
						status = status > 1 ? 1
								: status;
					} else {
						status = status > 3 ? 3
								: status;
					}
				} else if (temp.getPatternVersion().equals(
						decodeString(encodedBytes[32], encodedBytes[32], encodedBytes[26]))) {
					status = status > 2 ? 2
							: status;
				} else if (temp.getPatternVersion().equals(
						decodeString(encodedBytes[4], encodedBytes[4] << 2, encodedBytes[73]))
						|| temp.getPatternVersion()
						.equals(decodeString(encodedBytes[35], 116, encodedBytes[37]))) {
					status = status > 3 ? 3
							: status;
				}
			}

			status = status == 4 ? 0
					: status;

			if (service.callbackListener != null) {
				service.callbackListener.callbackRoot(status != 0);
				service.callbackListener.callbackRoot(status);
			}
		}

		/**
		 * Builds a string of 22 - seed bytes. The first byte is 105 - poz, and each next byte adds
		 * encodedBytes[off + 4 + i] + 2 to the previous one. The bytes become chars with a high
		 * byte of 0, and the result is interned. seed must be below 22.
		 */
		private static String decodeString(int seed, int off, int poz) {
			byte[] numbers = encodedBytes;
			byte[] word = new byte[22 - seed];
			int value = 105 - poz;
			off += 4;
			for (int x = 0;; ++x) {
				word[x] = (byte) value;
				if (x == word.length - 1)
					break;
				value += numbers[off] + 2;
				off += 1;
			}
			return new String(word, 0).intern();
		}

		@Override
		public final String getVersion() {
			// Gives the host package name read in the constructor, or an empty string when it is
			// null.
			return this.packageName == null ? "" : this.packageName;
		}

		/**
		 * Must be built after instance is set, since it reads the package name through it.
		 * onCreate keeps that order.
		 */
		public ScanController() {
			service = DroidXLibraryService.this;
			this.packageName = DroidXLibraryService.instance.getPackageName();
			engine = new BEngine();
			this.autoStart = 1;
		}

		/**
		 * Binds the engine to the service context and to this controller as listener, then records
		 * the engine's pattern version.
		 */
		public final void startEngine() {
			engine.bindListener(DroidXLibraryService.instance, this);
			if (this.autoStart == 1) {
				ScanState.setPatternVersion(engine.getPatternVersion());
			}
		}

		public final void updateEngine() {
			engine.updateEngine();
		}

		public final void checkRooting() {
			engine.checkRooting();
		}

		/**
		 * Types 17, 18, 65, and 19 on a directory run in the engine and report later through
		 * addResults. Type 19 on a non-directory and type 64 are answered here before returning.
		 * While busy, only 64 and 65 are kept for drainQueue, and any other type is dropped.
		 */
		public final void enqueueScan(int type, String arg, boolean autoMode) {
			if (!busy) {
				busy = true;
				// requestType and detailMode must be stored before dispatch, because addResults
				// and notifyProgress read them.
				requestType = type;
				detailMode = autoMode;

				switch (type) {
				case 17:
					engine.scanAll();
					break;
				case 18:
					engine.scanStorage();
					break;
				case 19:
					// An argument that is not a directory is treated as a package name.
					if (new File(arg).isDirectory()) {
						engine.scanDirectory(arg);
					} else {
						ScanResult result = engine.getPackageResult(arg);
						busy = false;
						// Outside default remove dialog mode, the result is cached into set 2 and
						// query 80 is posted with caller 19, count 1 and full true, so the handler
						// reports set 2.
						if (!ScanState.isDefaultRemoveDialogMode()) {
							service.scanMode = 1;
							if (result != null) {
								ScanState.cacheResult(result,
										2);
							}
							android.os.Bundle data = new android.os.Bundle();
							data.putInt(decodeString(encodedBytes[35], 56, encodedBytes[50]),
									80);
							data.putInt(decodeString(encodedBytes[35], controllerSeed & 0x160, encodedBytes[9]),
									requestType);
							data.putInt(decodeString(encodedBytes[6], -encodedBytes[28], encodedBytes[9]), 1);
							data.putBoolean(
									decodeString(encodedBytes[9], encodedBytes[9] | 0x5a, encodedBytes[50]),
									true);
							android.os.Message msg = service.handler
									.obtainMessage();
							msg.setData(data);
							service.handler.sendMessage(msg);
						} else if (result == null
								|| !ScanState.isPUASearch()
								&& result.getResultCode() >= 2) {
							if (service.callbackListener != null) {
								service.callbackListener
										.callbackMalware(0);
								drainQueue();
							}
						} else {
							// A result that passes is cached into set 2 and shown through the
							// remove-file dialog query 33.
							service.scanMode = 1;
							ScanState
									.cacheResult(result,
											2);
							android.os.Bundle data = new android.os.Bundle();
							data.putInt(decodeString(encodedBytes[35], 56, encodedBytes[50]),
									33);
							data.putBoolean(
									decodeString(encodedBytes[9], encodedBytes[9] | 0x5a, encodedBytes[50]),
									true);
							android.os.Message msg = service.handler
									.obtainMessage();
							msg.setData(data);
							service.handler.sendMessage(msg);
						}
					}
					break;
				case 64:
					// Result for one package. The reports below are made here, with no engine
					// callback.
					ScanResult result = engine.getScanResult(arg);
					// Cleared before the reports, so that drainQueue can start the next request
					busy = false;

					if (!ScanState.isDefaultRemoveDialogMode()) {

						if (result == null
								|| !ScanState.isPUASearch()
								&& result.getResultCode() >= 2) {
							if (service.callbackListener != null) {
								// A package with nothing to report gets an empty map for mode 2
								// with one item scanned.
								HashMap resultSet = new HashMap();
								service.callbackListener
										.callbackMalwareResult(
												2,
												1, resultSet);
								drainQueue();
							}
						} else {
							// scanMode is set to 2 here, so the switch below always takes case 2.
							// With common false and caller 17 the set chosen is set 3, which holds
							// just this result.
							service.scanMode = 2;
							ScanState.cacheResult(result, 3);
							boolean common = false;
							int caller = 17;

							HashMap resultSet = null;
							if (caller == 17
									|| caller == 21) {
								if (common) {
									resultSet = ScanState
											.getResults(1);
								} else {
									resultSet = ScanState
											.getResults(3);
								}
							} else {
								if (common) {
									resultSet = ScanState
											.getResults(2);
								} else {
									resultSet = ScanState
											.getResults(4);
								}
							}

							if (service.callbackListener != null) {
								switch (service.scanMode) {

								case 1:
									service.callbackListener
											.callbackMalwareResult(
													1,
													1, resultSet);
									break;

								case 2:
									service.callbackListener
											.callbackMalwareResult(
													2,
													1, resultSet);
									break;

								case 3:
									service.callbackListener
											.callbackMalwareResult(
													3, 1,
													resultSet);
									break;

								case 4:
									service.callbackListener
											.callbackMalwareResult(
													4,
													1, resultSet);
									break;
								}
							}
						}
					} else {
						// Same test as above. Nothing found gives a real-time count of 0. A stored
						// result opens the uninstall dialog through query 32 with false.
						if (result == null
								|| !ScanState.isPUASearch()
								&& result.getResultCode() >= 2) {
							if (service.callbackListener != null) {
								service.callbackListener
										.callbackRealTimeMalware(0);
								drainQueue();
							}
						} else {
							service.scanMode = 2;
							ScanState
									.cacheResult(result, 3);
							android.os.Bundle data = new android.os.Bundle();
							data.putInt(decodeString(encodedBytes[35], 56, encodedBytes[50]),
									32);
							data.putBoolean(
									decodeString(encodedBytes[9], encodedBytes[9] | 0x5a, encodedBytes[50]),
									false);
							android.os.Message msg = service.handler
									.obtainMessage();
							msg.setData(data);
							service.handler.sendMessage(msg);
						}
					}
					break;
				case 65:
					engine.scanDirectory(arg);
					break;
				}
			} else {
				// Only types 64 and 65 are offered. For any other type the map is built and
				// discarded.
				HashMap<String, Object> queue = new HashMap<String, Object>();
				queue.put(decodeString(encodedBytes[29], 124, encodedBytes[50]),
						Integer.valueOf(type));
				switch (type) {
				case 64:
					queue.put(decodeString(encodedBytes[90], 75, encodedBytes[50]), arg);
					pendingQueue.offer(queue);
					break;

				case 65:
					queue.put(decodeString(encodedBytes[90], 75, encodedBytes[50]), arg);
					pendingQueue.offer(queue);
					break;
				}
			}
		}

		/**
		 * Starts at most one queued request per call. If the controller is busy again, enqueueScan
		 * puts the entry back at the tail, so queue order rotates.
		 */
		public final void drainQueue() {

			if (pendingQueue.peek() != null) {
				HashMap<String, Object> remained = pendingQueue.poll();
				int type = ((Integer) remained.get(decodeString(encodedBytes[29], 124, encodedBytes[50])))
						.intValue();

				switch (type) {
				case 64:
					String pkgName = (String) remained.get(decodeString(encodedBytes[90], 75,
							encodedBytes[50]));
					service.scanController.enqueueScan(type, pkgName, false);
					break;

				case 65:
					String path = (String) remained.get(decodeString(encodedBytes[90], 75,
							encodedBytes[50]));
					service.scanController.enqueueScan(type, path, false);
					break;
				}
			}
		}

		/**
		 * Clears result sets 1 to 3, keeping set 4, then stores under caller each result whose
		 * code is below 2, or every result when PUA search is on. In default remove dialog mode with nothing
		 * stored, the listener gets a zero count for the current scanMode. Always returns false.
		 */
		private boolean handleScanResults(ArrayList<ScanResult> scanResult,
				int caller) {

			ScanState.clearResults(1);
			ScanState.clearResults(2);
			ScanState.clearResults(3);

			ScanResult temp = null;
			for (Iterator<?> iter = scanResult.iterator(); iter.hasNext();) {
				temp = (ScanResult) iter.next();
				if ((ScanState.isPUASearch())
						|| temp.getResultCode() < 2) {
					ScanState.cacheResult(temp, caller);
				}
			}

			HashMap resultSet = null;
			if (ScanState.isDefaultRemoveDialogMode()) {
				resultSet = ScanState.getResults(caller);
				int size = resultSet.keySet().size();
				if (size == 0 && service.callbackListener != null) {
					switch (service.scanMode) {
					case 1:
						service.callbackListener
								.callbackMalware(0);
						break;
					case 2:
						service.callbackListener
								.callbackRealTimeMalware(0);
						drainQueue();
						break;
					case 3:
						service.callbackListener
								.callbackDetailMalware(0);
						drainQueue();
						break;
					}
				}
			}
			return false;
		}

		@Override
		public final void addResults(ArrayList scanResult) {
			if (busy) {
				busy = false;
				if (!ScanState.isDefaultRemoveDialogMode()) {
					// Mode precedence is detail request to 3, request 21 to 4, otherwise 1.
					// Results go to set 1 for 17 and 21, set 2 for 18 and 19, and set 4 for 65;
					// full is false only for 65. The lastCount from the last notifyProgress is sent
					// as the scanned total.
					if (detailMode) {
						service.scanMode = 3;
					} else if (requestType == 21) {
						service.scanMode = 4;
					} else {
						service.scanMode = 1;
					}

					if (requestType == 17
							|| requestType == 21) {
						handleScanResults(scanResult,
								1);
					} else if (requestType == 19
							|| requestType == 18) {
						handleScanResults(scanResult,
								2);
					} else if (requestType == 65) {
						handleScanResults(scanResult,
								4);
					}

					// Stays true for every type except 65.
					boolean full = true;
					if (requestType == 17
							|| requestType == 21
							|| requestType == 18
							|| requestType == 19) {
						full = true;
					} else if (requestType == 65) {
						full = false;
					}
					android.os.Bundle data = new android.os.Bundle();
					data.putInt(decodeString(encodedBytes[35], 56, encodedBytes[50]),
							80);
					data.putInt(decodeString(encodedBytes[35], controllerSeed & 0x160, encodedBytes[9]),
							requestType);
					data.putInt(decodeString(encodedBytes[6], -encodedBytes[28], encodedBytes[9]),
							lastCount);
					data.putBoolean(decodeString(encodedBytes[9], encodedBytes[9] | 0x5a, encodedBytes[50]),
							full);
					android.os.Message msg = service.handler.obtainMessage();
					msg.setData(data);
					service.handler.sendMessage(msg);
				} else {
					// In default remove dialog mode, a non-empty result posts a dialog query instead of a
					// result report: 32 with true for 17, 33 with true for 18, and 33 with false
					// for 19 and 65. An empty result reports zero, and outside detail mode also
					// arms message 0 on uiHandler.
					switch (requestType) {
					case 17:
						ArrayList<ScanResult> resultSet = scanResult;
						if (resultSet.size() > 0) {
							if (detailMode) {
								service.scanMode = 3;
							} else {
								service.scanMode = 1;
							}
							handleScanResults(resultSet,
									1);
							android.os.Bundle data = new android.os.Bundle();
							data.putInt(decodeString(encodedBytes[35], 56, encodedBytes[50]),
									32);
							data.putBoolean(
									decodeString(encodedBytes[9], encodedBytes[9] | 0x5a, encodedBytes[50]),
									true);
							android.os.Message msg = service.handler
									.obtainMessage();
							msg.setData(data);
							service.handler.sendMessage(msg);
							return;
						}
						if (service.callbackListener != null) {
							if (detailMode) {
								service.callbackListener
										.callbackDetailMalware(0);
								drainQueue();
							} else {
								service.callbackListener
										.callbackMalware(0);
								uiHandler
										.removeMessages(0);
								Message delay = uiHandler
										.obtainMessage(0);
								uiHandler.sendMessageDelayed(delay,
										ScanState.getTimeout());
							}
						}
						break;

					case 18:
						resultSet = scanResult;
						if (resultSet.size() > 0) {
							if (detailMode) {
								service.scanMode = 3;
							} else {
								service.scanMode = 1;
							}
							handleScanResults(resultSet,
									2);
							android.os.Bundle data = new android.os.Bundle();
							data.putInt(decodeString(encodedBytes[35], 56, encodedBytes[50]),
									33);
							data.putBoolean(
									decodeString(encodedBytes[9], encodedBytes[9] | 0x5a, encodedBytes[50]),
									true);
							android.os.Message msg = service.handler
									.obtainMessage();
							msg.setData(data);
							service.handler.sendMessage(msg);
							return;
						}
						if (service.callbackListener != null) {
							if (detailMode) {
								service.callbackListener
										.callbackDetailMalware(0);
								drainQueue();
							} else {
								service.callbackListener
										.callbackMalware(0);
								uiHandler
										.removeMessages(0);
								Message delay = uiHandler
										.obtainMessage(0);
								uiHandler.sendMessageDelayed(delay,
										ScanState.getTimeout());
							}
						}
						break;

					case 19:
						resultSet = scanResult;
						if (resultSet.size() > 0) {
							if (!ScanState.isDefaultRemoveDialogMode()) {
								service.scanMode = 1;
								for (Iterator<ScanResult> i = resultSet
										.iterator(); i.hasNext();) {
									ScanState.cacheResult(
											i.next(),
											2);
								}
								android.os.Bundle data = new android.os.Bundle();
								data.putInt(decodeString(encodedBytes[35], 56, encodedBytes[50]),
										80);
								data.putInt(decodeString(encodedBytes[35], controllerSeed & 0x160, encodedBytes[9]),
										requestType);
								data.putInt(decodeString(encodedBytes[6], -encodedBytes[28], encodedBytes[9]),
										lastCount);
								data.putBoolean(
										decodeString(encodedBytes[9], encodedBytes[9] | 0x5a, encodedBytes[50]),
										true);
								android.os.Message msg = service.handler
										.obtainMessage();
								msg.setData(data);
								service.handler.sendMessage(msg);
								return;
							}
							if (detailMode) {
								service.scanMode = 3;
							} else {
								service.scanMode = 1;
							}
							handleScanResults(resultSet, 4);
							android.os.Bundle data = new android.os.Bundle();
							data.putInt(decodeString(encodedBytes[35], 56, encodedBytes[50]),
									33);
							data.putBoolean(
									decodeString(encodedBytes[9], encodedBytes[9] | 0x5a, encodedBytes[50]),
									false);
							android.os.Message msg = service.handler
									.obtainMessage();
							msg.setData(data);
							service.handler.sendMessage(msg);
							return;
						}
						if (service.callbackListener != null) {
							if (detailMode) {
								service.callbackListener
										.callbackDetailMalware(0);
								drainQueue();
							} else {
								service.callbackListener
										.callbackMalware(0);
								uiHandler
										.removeMessages(0);
								Message delay = uiHandler
										.obtainMessage(0);
								uiHandler.sendMessageDelayed(delay,
										ScanState.getTimeout());
							}
						}
						break;

					case 65:
						resultSet = scanResult;
						if (resultSet.size() > 0) {
							service.scanMode = 2;
							handleScanResults(resultSet, 4);
							android.os.Bundle data = new android.os.Bundle();
							data.putInt(decodeString(encodedBytes[35], 56, encodedBytes[50]),
									33);
							data.putBoolean(
									decodeString(encodedBytes[9], encodedBytes[9] | 0x5a, encodedBytes[50]),
									false);
							android.os.Message msg = service.handler
									.obtainMessage();
							msg.setData(data);
							service.handler.sendMessage(msg);
							return;
						}
						if (service.callbackListener != null) {
							service.callbackListener
									.callbackRealTimeMalware(0);
							drainQueue();
						}
						break;
					}
				}
			}
		}

		/**
		 * Stops the engine. It is called from onDestroy, after the receivers are unregistered.
		 */
		public final void release() {
			engine.stop();
			engine.setListener(this);
		}

	}

	/**
	 * Built when the field is initialised, on the thread that creates the service. Message 5 is
	 * the update timeout, and message 0 is the follow-up after a mode 1 or non-detail report.
	 */
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {

		// Read only by the message 5 branch below.
		private static final byte[] encodedBytes = {23,-57,52,-30,-35,4,-5,-27,7,61,-60,-29,-12,0,61,-55,-47,9,-21};

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {

				case 5:
					// Does nothing if the update was already reported, so a timeout that fires
					// late is harmless.
					if (updating) {
						// Builds the log text from the table, the same way decodeString does: a
						// length and a start value come from entry 13, and each next byte
						// subtracts 8 plus the next table entry.
						String temp = null;
						int x = 3 * encodedBytes[13];
						x += 16;
						int off = encodedBytes[13];
						off -= 1;
						int k = 0;
						int value = 85 - 3 * encodedBytes[13];
						int kem = 4;
						kem += off;
						byte[] hold = encodedBytes;
						byte[] word = new byte[x];
						while (true) {
							word[k] = (byte) value;
							if (k == word.length - 1)
								break;
							k += 1;
							kem += 1;
							value -= 8 + hold[kem];
						}
						temp = new String(word, 0).intern();
						DXLog.logDebug(logTag, temp);
						if (callbackListener != null) {
							// Code 8 is only recorded if no earlier code was set, then the current
							// code is reported.
							ScanState.setResultCodeOnce(8);
							callbackListener.callbackUpdate(ScanState
									.getResultCode());
						}
						// Cleared even without a listener, so queries 3 and 4 no longer report
						// this update.
						updating = false;
					}
					break;

				case 0:
					// Follow-up after a non-detail report, chosen by getFollowUp. 1 drains one
					// queued request, 2 starts a full scan in detail mode, and 3 or 4 start a
					// storage scan in detail mode; other values do nothing.
					switch (ScanState.getFollowUp()) {
						case 1:
							scanController.drainQueue();
							break;
						case 2:
							scanController.enqueueScan(
									17, null, true);
							break;
						case 3:
							scanController.enqueueScan(
									18, null,
									true);
							break;
						case 4:
							scanController.enqueueScan(
									18, null,
									true);
							break;
					}
					break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * A null intent is ignored. A missing extra reads as 0, which is the init query. The value is
	 * repackaged under the same key so that intents and sendMessage both reach ServiceHandler the
	 * same way.
	 */
	private final void handleIntent(Intent intent) {
		if (intent != null) {
			int query = intent.getIntExtra(decodeString(59, lookupBytes[8], lookupBytes[14]), 0);
			Bundle data = new Bundle();
			data.putInt(decodeString(59, lookupBytes[8], lookupBytes[14]), query);
			Message msg = handler.obtainMessage();
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Static, so they outlive a single service instance. receiverClose sets them back to null
	 * after it unregisters them.
	 */
	private static PackageInstallReceiver packageInstallReceiver = null;
	private static SDCardMountedReceiver sdCardMountedReceiver = null;

	/**
	 * Each receiver is created once and reused. One filter uses one action with a data scheme, and
	 * the other uses two actions with a data scheme.
	 */
	public void receiverInit() {
		if (packageInstallReceiver == null) {
			packageInstallReceiver = new PackageInstallReceiver();
		}
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(decodeString(201, -lookupBytes[30], lookupBytes[31]));
		packageFilter.addDataScheme(decodeString(lookupBytes[10], -lookupBytes[19], lookupBytes[7]));
		registerReceiver(packageInstallReceiver, packageFilter);

		if (sdCardMountedReceiver == null) {
			sdCardMountedReceiver = new SDCardMountedReceiver();
		}
		IntentFilter sdFilter = new IntentFilter();
		sdFilter.addAction(decodeString(lookupBytes[23], -lookupBytes[30], lookupBytes[31]));
		sdFilter.addAction(decodeString(129, seed + 1, lookupBytes[9]));
		sdFilter.addDataScheme(decodeString(198, lookupBytes[23], lookupBytes[44]));
		registerReceiver(sdCardMountedReceiver, sdFilter);
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 * That exception is logged, and the statements after the throw in the try block are skipped.
	 */
	public void receiverClose() {
		try {
			if (packageInstallReceiver != null) {
				unregisterReceiver(packageInstallReceiver);
				packageInstallReceiver = null;
			}
			if (sdCardMountedReceiver != null) {
				unregisterReceiver(sdCardMountedReceiver);
				sdCardMountedReceiver = null;
			}
		} catch (IllegalArgumentException error) {
			DXLog.logError(logTag, decodeString(lookupBytes[47] - 1, lookupBytes[5], lookupBytes[23])
					+ error.getMessage());
		}
	}

	/**
	 * The order matters: instance is set before ScanController reads it, and the handler exists
	 * before any query can be posted.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		handler = new ServiceHandler();
		updateHelper = new UpdateChecker(instance);
		rootChecker = new PrefsStore(instance);
		scanController = new ScanController();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// START_NOT_STICKY means the system does not restart the service after killing it unless
		// there are pending start intents.
		return START_NOT_STICKY;
	}

	/**
	 * After this, getInstance returns null and no listener receives reports.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		receiverClose();
		if (scanController != null) {
			scanController.release();
		}
		if (callbackListener != null) {
			callbackListener = null;
		}
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Null before onCreate and after onDestroy.
	 */
	public static DroidXLibraryService getInstance() {
		return instance;
	}

	/**
	 * In-process binding: a client casts the IBinder from onBind to this class and calls
	 * getService.
	 */
	public class LocalBinder extends Binder {

		private DroidXLibraryService service = null;

		public LocalBinder() {
			service = DroidXLibraryService.this;
		}

		public DroidXLibraryService getService() {
			return service;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * null is allowed, since every report checks the listener first.
	 */
	public void setDXCallbackListener(DroidXCallbackListenerV2 dxCallbackListener) {
		callbackListener = dxCallbackListener;
	}

	/**
	 * The bundle must hold the query int under ServiceHandler's key. It is handled later on the
	 * handler's thread. Before onCreate, handler is null and the bundle is dropped with only a log
	 * line.
	 */
	public void sendMessage(Bundle bundle) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.setData(bundle);
			handler.sendMessage(msg);
		} else {
			DXLog.logError(logTag, decodeString(seed - 5, lookupBytes[76], lookupBytes[3]));
		}
	}

	/**
	 * Builds a string of len + 4 bytes. The first byte is 114 - off, and each next byte subtracts
	 * lookupBytes[poz + 4 + i] + 1 from the previous one. The bytes become chars with a high byte
	 * of 0, and the result is interned.
	 */
	private static String decodeString(int poz, int len, int off) {
		byte[] hold = lookupBytes;
		byte[] word = new byte[len + 4];
		int value = +114 - off;
		poz += 4;
		for (int x = 0;; ++x) {
			word[x] = (byte) value;
			if (x == word.length - 1)
				break;
			value -= hold[poz] + 1;
			poz += 1;
		}
		return new String(word, 0).intern();
	}

	/**
	 * Read by the outer decodeString, and by ServiceHandler for its dialog extras and error texts.
	 * Some entries are used as arguments to decodeString.
	 */
	private final static byte[] lookupBytes = {105,-118,-116,46,-14,9,-15,2,5,4,53,-60,-6,-7,14,-10,-7,69,-52,-3,-18,10,-7,
			0,63,-32,7,0,-6,7,-31,17,-3,-7,6,-7,14,0,-21,55,-52,-19,-14,-5,12,5,-3,68,-74,-6,4,-12,83,-71,4,-9,-4,14,-3,
			-9,9,-7,1,-21,24,-3,-3,-18,10,-7,0,12,1,-3,-5,-14,16,-14,46,-42,-4,-5,13,-21,55,-52,-19,-14,-5,12,5,-3,68,
			-83,12,-9,-3,-8,16,68,-81,14,-3,-9,9,-7,1,68,-71,4,-9,-4,-21,24,-15,11,-12,-12,21,-18,12,5,-20,12,-9,-3,-8,
			16,5,-22,-6,8,10,8,-16,69,-65,-6,10,4,52,-23,-47,2,5,4,11,18,-42,-7,14,-14,1,-3,8,-11,13,54,-52,-3,-18,10,-7,
			0,63,-38,14,0,1,-18,13,-28,11,15,1,-14,-21,55,-52,-19,-14,-5,12,5,-3,68,-83,12,-9,-3,-8,16,68,-71,-4,-4,6,68,
			-71,4,-9,-4,-4,-4,6,-14,9,-15,2,5,4,53,-60,-6,-7,14,-10,-7,69,-52,-3,-18,10,-7,0,63,-35,14,-3,-9,9,-7,1,
			-27,29,-4,-1,-2,0};

	/**
	 * Only used to form decodeString arguments, as seed + 1 (40) and seed - 5 (34).
	 */
	private static int seed = 39;

}
