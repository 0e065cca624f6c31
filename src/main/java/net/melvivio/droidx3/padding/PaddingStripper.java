package net.melvivio.droidx3.padding;

public final class PaddingStripper implements PaddingTransform
{
	private String decodedValue;

	private final byte padding;

	/**
	 * Constructor 
	 */
	public PaddingStripper() {
		decodedValue = decode(encodedBytes[17], encodedBytes[17], encodedBytes[17]).intern();
		padding = 0;
	}

	/*
		함수명      : stripPadding
		기능        : 데이터 끝의 패딩값을 제거한다.
		매개변수    : values -> 패딩된 데이터
		리턴값      : 패딩이 제거된 데이터
	*/
	public final byte[] stripPadding(byte[] values)
	{
		// Reads the last byte as unsigned (0..255). An empty array throws
		// ArrayIndexOutOfBoundsException here.
		int paddingVal = values[values.length - 1] & 0xff;

		boolean isPadded = false;

		int paddingSize = 0;

		// Only a trailing value of 0..16, up to a whole AES block, is taken as the pad length. A
		// larger value returns the input array unchanged.
		if (paddingVal <= 16)
		{
			isPadded = true;

			// 패딩 길이를 구한다.
			paddingSize = paddingVal;
		}
		else
		{
			isPadded = false;
		}

		// 패딩 값 길이만큼 잘라냄
		if (isPadded)
		{
			// For example, 16 bytes ending in 4 yield the first 12. A pad value of 0 yields a
			// same-length copy.
			byte[] newValues = new byte[values.length - paddingSize];
			System.arraycopy(values, 0, newValues, 0, newValues.length);

			values = newValues;
		}

		return values;
	}

	// 인코딩된 바이트 배열에서 문자열을 복원한다.
	private static String decode(int len, int idx, int dstlen) {
		byte[] chars = new byte[18 - 4 * dstlen];
		int decrement = 3 - 2 * idx;
		for(int i = 0, j = len * 2 + 65; ; i++) {
			decrement++;
			chars[i] = (byte) j;
			if (i == chars.length - 1)
				break;
			j -= encodedBytes[decrement];
		}

		return new String(chars, 0);
	}

	private static final byte[] encodedBytes = new byte[] {
			  79, -27, 102, -110, -13, -5, 10, 28, -43, 42, -11, 7, -1, 6, -35, -17, -3, 0, -5, -5, 7,
	};
}
