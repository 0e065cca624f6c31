/*
 * Is the library's scan service under its own class name, with nothing overridden. getInstance
 * hands out the running service only when it is of this subclass.
 */
package net.melvivio.droidx3.apk;

import net.melvivio.droidx3.library.com.welcomeloan.mobile.DroidXLibraryService;

/**
 * The scan service under the name that the stand-alone build (log level 1) reaches it by.
 */
public class DroidXApkService extends DroidXLibraryService {

	public static DroidXApkService getInstance() {
		DroidXLibraryService service = DroidXLibraryService.getInstance();
		// Null when the shared instance is null or is a plain DroidXLibraryService.
		return service instanceof DroidXApkService ? (DroidXApkService) service : null;
	}
}
