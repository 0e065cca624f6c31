/*
 * Declares a block padding contract: pad extends data to a whole number of blocks, and unpad
 * strips what pad added.
 */
package net.melvivio.d3o.policy;

public interface Padding {
    byte[] pad(byte[] bytes, int blockSize);
    byte[] unpad(byte[] bytes, int blockSize);
}
