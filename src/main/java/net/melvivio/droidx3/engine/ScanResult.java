package net.melvivio.droidx3.engine;

import java.io.Serializable;

public class ScanResult implements Serializable{

	/**
	 * Keep this value fixed across compatible field changes; changing it makes earlier serialized
	 * results fail to deserialize.
	 */
	private static final long serialVersionUID = 5918444622477974373L;

	public static final int RESULT_CODE_SAFE = 0;     // 정상
	public static final int RESULT_CODE_VIRUS = 1;    // 악성
	public static final int RESULT_CODE_PUA = 2;      // 요주의

	public static final int TYPE_APP = 0;             // App 스캔
	public static final int TYPE_FILE = 1;            // 파일 스캔

	/**
	 * Error types are negative, so they never clash with TYPE_APP or TYPE_FILE.
	 */
	public static final int TYPE_ERROR_UNKNOWN = -1;         // 알수 없는 오류
	public static final int TYPE_ERROR_VERIFY_FILE = -2;     // 검증 오류

	/**
	 * 스캔 결과 설명
	 */
	private String description;

	/**
	 * 스캔 결과 추가 설명
	 */
	private String description2;

	/**
	 * 결과 코드
	 * RESULT_CODE_SAFE : 정상
	 * RESULT_CODE_VIRUS : 악성
	 * RESULT_CODE_PUA : 요주의
	 */
	private int resultCode;

	/**
	 * 스캔한 패키지명
	 */
	private String packageName;

	/**
	 * 스캔한 파일 패스
	 */
	private String targetPath;

	/**
	 * 스캔 종류<BR>
	 * TYPE_APP : 애플리케이션<BR>
	 * TYPE_FILE : 파일
	 */
	private int type;

	/**
	 * 마지막 문자부터 거꾸로 진행하며 문자를 0x40, 0x20 순으로 번갈아 XOR 한다.<br>
	 * 문자의 위치는 바뀌지 않는다.
	 */
	public static String xorReverseText(Object str)
	{
		// A non-String argument throws ClassCastException, and null throws at length(). An empty
		// string comes back empty.
		String code = (String)str;
		char[] codeBuffer = new char[code.length()];

		// Masks pair from the end, so the last character always gets 0x40. For three characters:
		// [2]^0x40, [1]^0x20, [0]^0x40. Running it twice restores the input.
		char evenMask = (char) (4 << 4);
		char oddMask = (char) (4 << 3);

		for (int i = code.length() - 1; i >= 0; i--)
		{
			codeBuffer[i] = (char)(code.charAt(i) ^ evenMask);

			// With the loop's own decrement, each pass covers two characters. The break ends odd
			// lengths once index 0 is done.
			i--;
			if (i < 0) break;

			codeBuffer[i] = (char)(code.charAt(i) ^ oddMask);
		}

		return new String(codeBuffer);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public String getDescription2() {
		return description2;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setDescription2(String description2) {
		this.description2 = description2;
	}
}
