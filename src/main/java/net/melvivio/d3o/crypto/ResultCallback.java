package net.melvivio.d3o.crypto;

public interface ResultCallback {
	void onCode(int code);
	void onText(String value);
}
