package net.melvivio.droidx3.common;

import java.util.HashMap;

import net.melvivio.droidx3.engine.ScanResult;

/**
 * All state is static and unsynchronized, and it lasts for the life of the process.
 */
public class ScanState
{
	private static final String tag = ScanState.class.getSimpleName();

	private static String patternVersion;

	private static int logLevel = 2;

	private static boolean webMode = false;

	private static boolean loggingEnabled = false;

	private static boolean puaSearch = false;

	private static boolean introView = false;
	
	private static int timeout = 5000;
	
	private static boolean defaultRemoveDialogMode = true;
	
	private static int followUp = 1;
	
	private static HashMap<String, ScanResult> resultsByPackage = null;
	
	private static HashMap<String, ScanResult> resultsByPath = null;

	private static HashMap<String, ScanResult> resultsMixed = null;

	private static boolean resultCodeSet = false;

	private static int resultCode = 0;

	/**
	 * Only logLevel is restored. Flags, timeout, cached results and the result code keep their
	 * values.
	 */
	public static void reset()
	{
		logLevel = 2;
	}

	/*
		함수명		: getLogLevel
		기능		: 로그 레벨을 반환한다.
		매개변수	: void
		리턴값		: 로그 레벨
	*/
	public static int getLogLevel()
	{
		return logLevel;
	}

	/*
		함수명		: setPatternVersion
		기능		: 패턴 버전을 설정한다.
		매개변수	: newPatternVersion -> 새 패턴 버전
		리턴값		: void
	*/
	public static void setPatternVersion(String newPatternVersion)
	{
		patternVersion = newPatternVersion;
	}

	/*
		함수명		: getPatternVersion
		기능		: 패턴 버전을 반환한다.
		매개변수	: void
		리턴값		: 패턴 버전
	*/
	public static String getPatternVersion()
	{
		return patternVersion;
	}

	public static void setLoggingEnabled(boolean flag)
	{
		loggingEnabled = flag;
	}

	public static boolean isLoggingEnabled()
	{
		return loggingEnabled;
	}

	public static void setPUASearch(boolean flag)
	{
		puaSearch = flag;
	}

	public static boolean isPUASearch()
	{
		return puaSearch;
	}

	public static void setIntroView(boolean flag)
	{
		introView = flag;
	}

	public static boolean isIntroView()
	{
		return introView;
	}

	public static void setTimeout(int timeoutVal)
	{
		timeout = timeoutVal;
	}
	
	public static int getTimeout()
	{
		return timeout;
	}
	
	public static boolean isDefaultRemoveDialogMode()
	{
		return defaultRemoveDialogMode;
	}
	
	public static void setDefaultRemoveDialogMode(boolean flag)
	{
		defaultRemoveDialogMode = flag;
	}

	public static void clearResultCode()
	{
		resultCodeSet = false;
		resultCode = 0;
	}

	/*
		함수명		: setResultCodeOnce
		기능		: 결과 코드가 아직 설정되지 않았을 때만 설정한다.
		매개변수	: code -> 결과 코드
		리턴값		: void
	*/
	public static void setResultCodeOnce(int code)
	{
		// The first code after clearResultCode wins. Later calls are ignored until it is cleared
		// again.
		if (!resultCodeSet)
		{
			resultCode = code;
			resultCodeSet = true;
		}
	}

	public static int getResultCode()
	{
		return resultCode;
	}

	public static int getFollowUp()
	{
		return followUp;
	}

	private static final byte[] encodedStrings = {
			21, 9, 125, -58, 14,   4, 20, -30, 29,  20, 20, -13, 26, -4, -12, 26, 11, 17, -1, 15, 7, -60,
			46, 60, -12, 11, 20,  13, -2, 15, 8, -43, -17,  7, 10, 13,   4, 13,
			6,  8,   7, 11, 10
	};

	public static boolean isMockMode()
	{
		return false;
	}

	public static boolean isTestMode()
	{
		return false;
	}

	/*
		함수명      : setWebMode
		기능        : 웹 모드를 설정한다.
		매개변수    : flag -> 웹 모드 사용 여부
		리턴값      : void
	*/
	public static void setWebMode(boolean flag)
	{
		webMode = flag;
	}

	/*
		함수명      : isWebMode
		기능        : 웹 모드 여부를 알려준다.
		매개변수    : void
		리턴값      : flag -> 웹 모드 사용 여부
	*/
	public static boolean isWebMode()
	{
		return webMode;
	}

	/*
		함수명      : clearResults
		기능        : 지정한 종류의 결과 목록을 비운다.
		매개변수    : type -> 결과 목록의 종류
		리턴값      : 성공 여부
	*/
	public static boolean clearResults(int type)
	{
		boolean success = true;
		
		try
		{
			// Creating the map here lets later cacheResult calls store into it. Types 3 and 4
			// share resultsMixed. Any other type changes nothing and returns true.
			if (type == 1) 
			{
				if (resultsByPackage == null)
					resultsByPackage = new HashMap<String, ScanResult>();

				resultsByPackage.clear();
			}
			else if (type == 2)
			{
				if (resultsByPath == null)
					resultsByPath = new HashMap<String, ScanResult>();

				resultsByPath.clear();
			}
			else if (type == 3 || type == 4)
			{
				if (resultsMixed == null)
					resultsMixed = new HashMap<String, ScanResult>();

				resultsMixed.clear();
			}
		}
		catch (Exception ex) {
			DXLog.logError(tag, decode(encodedStrings[18] + 1, encodedStrings[18], -encodedStrings[18]).intern() + ex.getMessage());
			success = false;
		}
		
		return success;
	}

	/*
		함수명      : cacheResult
		기능        : 스캔 결과를 캐시한다.
		매개변수    : ScanResult -> 스캔 결과, type -> 결과 목록의 종류
		리턴값      : void
	*/
	public static void cacheResult(ScanResult result, int type)
	{
		// Does nothing until clearResults or getResults has created the map for this type. Unknown
		// types are ignored.
		if (type == 1) 
		{
			if (resultsByPackage == null)
				return;
			
			if (!resultsByPackage.containsKey(result.getPackageName()))
				resultsByPackage.put(result.getPackageName(), result);
		}
		else if (type == 2)
		{
			if (resultsByPath == null)
				return;
			
			// The first result for a target path is kept, and later ones for that path are
			// dropped.
			if (!resultsByPath.containsKey(result.getTargetPath()))
				resultsByPath.put(result.getTargetPath(), result);
		}
		else if (type == 3)
		{
			if (resultsMixed == null)
				return;
			
			if (!resultsMixed.containsKey(result.getPackageName()))
				resultsMixed.put(result.getPackageName(), result);
		}
		else if (type == 4)
		{
			if (resultsMixed == null)
				return;
			
			if (!resultsMixed.containsKey(result.getTargetPath()))
				resultsMixed.put(result.getTargetPath(), result);
		}
	}

	/*
		함수명      : getResults
		기능        : 지정한 종류의 결과 목록을 읽어들인다.
		매개변수    : type -> 결과 목록의 종류
		리턴값      : 결과 목록
	*/
	public static HashMap<String, ScanResult> getResults(int type)
	{
		// Any type other than 1 or 2 returns the shared mixed map. The live map is returned, so
		// changes made by the caller alter the cache.
		if (type == 1) 
		{
			if (resultsByPackage == null)
				resultsByPackage = new HashMap<String, ScanResult>();

			return resultsByPackage;
		}
		else if (type == 2)
		{
			if (resultsByPath == null)
				resultsByPath = new HashMap<String, ScanResult>();

			return resultsByPath;
		}
		else
		{
			if (resultsMixed == null)
				resultsMixed = new HashMap<String, ScanResult>();
				
			return resultsMixed;
		}
	}

	// 인코딩된 바이트 배열에서 문자열을 복원한다.
	private static String decode(int len, int idx, int dstlen) {
		// The output has dstlen * 19 + 11 chars, starting at 105 - 55 * len. Each next char adds
		// encodedStrings[original idx + 5 + step] - 9.
		byte[] chars = new byte[dstlen * 19 + 11];
		idx += 4;
		int decrement = 105 - (len * 55);

		byte[] bytes = encodedStrings;

		for(int i = 0, j = decrement; ; i++) {
			chars[i] = (byte) j;
			if (i == chars.length - 1)
				break;
			j += bytes[idx + 1] - 9;
			idx++;
		}

		return new String(chars, 0);
	}

	private static int keySeed = 12;

	// 인코딩 배열과 keySeed 초기화 이후에 기본 패턴 버전을 복원한다.
	static
	{
		// Moved above keySeed's declaration, this would see keySeed as 0 and decode a different
		// pattern version. Moved above encodedStrings, it would throw NullPointerException.
		patternVersion = decode(-encodedStrings[18], keySeed | 0x10, encodedStrings[18] + 1).intern();
	}
}
