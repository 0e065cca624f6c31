package net.melvivio.d3o.crypto;

public class ZeroPadding implements PaddingScheme {

	private String text = StringDecoder.decode("");
	public String getText() { return text; }

	private final byte reserved = (byte) 0x00;

	public ZeroPadding() {
	}

	@Override
	public byte[] pad(byte[] input, int blockSize) {
		int left = input.length % blockSize;
		byte[] result = null;
		// Input that fills its last block gets a whole block of padding, so unpad never cuts data
		int paddingLength = blockSize - left;
		byte[] padding = new byte[paddingLength];

		result = new byte[input.length + paddingLength];
		System.arraycopy(input, 0, result, 0, input.length);

		for (int i = 0; i < padding.length; i++) {
			padding[i] = 0x00;
			result[input.length + i] = padding[i];
		}
		// The last byte holds the number of padding bytes
		result[result.length - 1] = (byte) paddingLength;

		return result;
	}

	@Override
	public byte[] unpad(byte[] result, int blockSize) {
		int paddingLength = (int) result[result.length - 1] & 0xFF;
		boolean flag = false;
		if (paddingLength <= blockSize) {
			flag = true;
			for (int i = 2; i < paddingLength + 1; i++) {
				if (result[result.length - i] != 0x00) {
					flag = false;
					break;
				}
			}
		}

		byte[] byteArray = null;
		if (flag) {
			byteArray = new byte[result.length - paddingLength];
			System.arraycopy(result, 0, byteArray, 0, byteArray.length);
		} else {
			byteArray = result;
		}

		return byteArray;
	}
}
