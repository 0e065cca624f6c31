/*
 * Contract for removing trailing padding from a byte array.
 */
package net.melvivio.droidx3.padding;

public interface PaddingTransform
{
	public byte[] stripPadding(byte[] value);
}
