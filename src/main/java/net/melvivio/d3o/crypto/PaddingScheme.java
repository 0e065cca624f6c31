package net.melvivio.d3o.crypto;

public interface PaddingScheme {

	byte[] pad(byte[] input, int blockSize);

	byte[] unpad(byte[] input, int blockSize);

}
