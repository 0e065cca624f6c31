/*
 * Wraps one private SharedPreferences file for a DroidXLibraryService. The constructor builds the
 * file name, a default string and seven keys from encodedKeys through decodeKey, then opens the
 * file. When the stored string still equals the default, it writes a full set of starting values.
 * isEnabled and isActive read two of those booleans, and putValue stores a value under any key,
 * with the typed put chosen by a decoded type name. Each method opens the file lazily while prefs
 * is null, and each write commits at once and drops the editor.
 */
package net.melvivio.droidx3.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import net.melvivio.droidx3.library.com.welcomeloan.mobile.DroidXLibraryService;

public final class PrefsStore
{
	/**
	 * Must be non-null whenever prefs is still null, because it opens the file.
	 */
	private DroidXLibraryService libraryService = null;
	
	private SharedPreferences prefs = null;

	private SharedPreferences.Editor editor = null;

	private String prefsName;

	/*
		함수명      : PrefsStore
		기능        : 클래스 인스턴스를 초기화 한다.
		매개변수    : service -> 라이브러리 서비스
		리턴값      : void
	*/
	public PrefsStore(DroidXLibraryService service)
	{
		// Every derived string must be set before prefs is read below, since the reset check and
		// the starting writes use them.
		prefsName = decodeKey(encodedKeys[15], encodedKeys[15] + 39, 70);

		defaultValue = decodeKey(encodedKeys[44], encodedKeys[91], 45);

		counterKey = decodeKey(encodedKeys[74], encodedKeys[121], -encodedKeys[1]);
		stringKey = decodeKey(encodedKeys[5], encodedKeys[121], encodedKeys[121] + 80);
		enabledKey = decodeKey(encodedKeys[5], encodedKeys[121], encodedKeys[121] + 60);
		activeKey = decodeKey(encodedKeys[4], encodedKeys[121], 113);
		flagKey = decodeKey(encodedKeys[4], encodedKeys[121], 98);
		checkKey = decodeKey(encodedKeys[5], encodedKeys[4], encodedKeys[4] + 26);
		lastKey = decodeKey(encodedKeys[5], encodedKeys[4], -encodedKeys[85]);
		
		libraryService = service;

		if (prefs == null)
			prefs = libraryService.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		// 저장된 값이 기본값이면 모든 설정을 초기값으로 되돌린다.
		boolean resetValues = defaultValue.equals(prefs.getString(stringKey, defaultValue));

		// A missing string key also returns defaultValue, so a new file is initialised the same
		// way as one that still holds the default.
		if (resetValues)
		{
			editor = prefs.edit();
			editor.putInt(counterKey, 0);
			editor.putString(stringKey, defaultValue);
			editor.putBoolean(enabledKey, false);
			editor.putBoolean(activeKey, true);
			editor.putBoolean(flagKey, false);
			editor.putBoolean(checkKey, true);
			editor.putBoolean(lastKey, false);

			if (editor != null)
			{
				// commit writes synchronously, so the starting values are stored before the
				// constructor returns.
				editor.commit();
				editor = null;
			}
		}
	}

	/*
		함수명		: isEnabled
		기능		: 활성화 설정값을 반환한다.
		매개변수	: void
		리턴값		: 활성화 여부
	*/
	public final boolean isEnabled()
	{
		if (prefs == null)
			prefs = libraryService.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		// Reads false when the key is absent.
		return prefs.getBoolean(enabledKey, false);
	}

	/*
			함수명      : isActive
			기능        : 동작 상태 설정값을 반환한다.
			매개변수    : void
			리턴값      : Boolean 타입의 값
		*/
	public final boolean isActive()
	{
		if (prefs == null)
			prefs = libraryService.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		// An absent key reads false here, although the constructor's reset writes true for this
		// key.
		return prefs.getBoolean(activeKey, false);
	}

	/*
		함수명		: putValue
		기능		: 지정한 형식으로 값을 저장한다.
		매개변수	: type -> 값의 형식, key -> 키, value -> 저장할 값
		리턴값		: void
	*/
	public final void putValue(String type, String key, String value)
	{
		if (prefs == null)
			prefs = libraryService.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		// Any earlier editor is discarded without a commit, and each call takes a fresh one.
		if (editor != null)
			editor = null;

		editor = prefs.edit();

		// type is compared with three decoded names. A type that matches none leaves the editor
		// empty, so the commit stores nothing. A null type throws NullPointerException.
		if (type.equals(decodeKey(-encodedKeys[11], encodedKeys[4], -encodedKeys[3])))
		{
			editor.putString(key, value);
		}
		else if (type.equals(decodeKey(-encodedKeys[85], -encodedKeys[11], keyMask & 0x5d)))
		{
			// A non-numeric value throws NumberFormatException before the commit, so nothing is
			// stored.
			editor.putInt(key, Integer.parseInt(value));
		}
		else if (type.equals(decodeKey(encodedKeys[44], encodedKeys[41] + 1, encodedKeys[4])))
		{
			// parseBoolean gives true only for "true" in any case; any other text, null included,
			// stores false.
			editor.putBoolean(key, Boolean.parseBoolean(value));
		}

		if (editor != null)
		{
			editor.commit();
			editor = null;
		}
	}

	// 인코딩된 바이트 배열에서 키 문자열을 복원한다.
	private static String decodeKey(int len, int idx, int dstlen) {
		// The output is 16 - len bytes long. It starts at 115 - idx, and each next byte subtracts
		// encodedKeys[index] + 1, reading from 117 - dstlen onward. For example, dstlen 70 starts
		// reading at index 47.
		int index = 117 - dstlen;
		byte[] bytes = encodedKeys;

		byte[] chars = new byte[16 - len];

		for(int i = 0, j = 115 - idx; ; i++) {
			chars[i] = (byte) j;
			if (i == chars.length - 1)
				break;
			j = j - bytes[index] - 1;
			index++;
        }

		return new String(chars, 0).intern();
	}

	/**
	 * decodeKey reads this table at many offsets, and several offsets are themselves entries of
	 * it, so changing one entry can change several derived strings.
	 */
	private static final byte[] encodedKeys = new byte[] {
			33, -39, -111, -50, 0, 2, 2, 5, -23, 25, -7, -10, 6, -3, -6, 8, 5, -4, -4, 0, 2,
			2, 5, -23, 25, -7, -10, 6, -3, -6, 8, 5, -16, -4, 0, 2, 2, 5, -23, 25, -24, 16, -14, -2, 9, -7, 0, -21, 7,
			0, 2, 2, 5, -23, 0, 2, 2, 5, -23, 25, -7, -20, 7, 6, -10, 12, 0, -2, 1, 8, -6, 6, -2, -2, 4, -21, 8, -9, 0,
			2, 2, 5, -23, 25, -5, -13, -7, 6, -7, -6, -7, 15, 1, -14, 14, -7, -10, 6, -3, -6, 8, 5, -4, -4, 15, 1, -14,
			14, -7, -10, 6, -3, -6, 8, 5, -16, -4, -14, -1, 2, 6, 3, -14,
	};

	private String counterKey;
	private String stringKey;
	private String defaultValue;
	private String enabledKey;
	private String activeKey;
	private String flagKey;
	private String checkKey;
	private String lastKey;

	/**
	 * In putValue, 0x3e & 0x5d gives 28 as dstlen, so that type name reads from index 89.
	 */
	private static int keyMask = 0x3e;
}
