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
		// Input that fills its last block gets a whole block of padding, so unpad never cuts data
		int paddingLength = blockSize - left;
		byte[] padding = new byte[paddingLength];

		byte[] result = new byte[input.length + paddingLength];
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
		int paddingLength = result[result.length - 1] & 0xFF;
		boolean padded = false;
		if (paddingLength <= blockSize) {
			padded = true;
			for (int i = 2; i < paddingLength + 1; i++) {
				if (result[result.length - i] != 0x00) {
					padded = false;
					break;
				}
			}
		}

		byte[] unpadded = null;
		if (padded) {
			unpadded = new byte[result.length - paddingLength];
			System.arraycopy(result, 0, unpadded, 0, unpadded.length);
		} else {
			unpadded = result;
		}

		return unpadded;
	}
}
