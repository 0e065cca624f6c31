package net.melvivio.d3o.crypto;

public final class Constants {
	public static final String
			PLACEHOLDER_A,
			PLACEHOLDER_B = StringDecoder.decode(""),
			PLACEHOLDER_C = StringDecoder.decode(""),
			PLACEHOLDER_D = StringDecoder.decode("");

	public static final boolean FLAG_DISABLED = false;

	public static final int LEVEL_TWO = 2;

	static {
		PLACEHOLDER_A = StringDecoder.decode("");
	}
}
