/*
 * Pads data to a multiple of the block size. The padding bytes are zeros and the last byte holds
 * the padding length. unpad strips the padding only when that layout is found at the end.
 */
package net.melvivio.d3o.policy;

public class Pkcs7Padding implements Padding {
    private final byte padValue;
    private String name;

    public String getName() {
        return this.name;
    }

    public Pkcs7Padding() {
        this.name = StringTable.decode("");
        // unpad only accepts zero filler bytes, so this value must stay 0 for the two methods to
        // match.
        this.padValue = 0;
    }

    @Override
    public byte[] pad(byte[] data, int blockSize) {
        byte[] padded_message = null;
        // Example with block size 8: 5 bytes give remainder 5, so 3 bytes 0,0,3 are appended for a
        // total of 8. An 8-byte input gets 8 more bytes ending in 8.
        int remainder = data.length % blockSize;
        // Data that fills its last block gets a whole block of padding, so unpad never cuts data
        padded_message = new byte[data.length + (blockSize - remainder)];
        System.arraycopy(data, 0, padded_message, 0, data.length);
        for (int i = 0; i < blockSize - remainder; i++) {
            padded_message[data.length + i] = this.padValue;
        }
        padded_message[padded_message.length - 1] = (byte) (blockSize - remainder);
        return padded_message;
    }

    @Override
    public byte[] unpad(byte[] message, int blockSize) {
        // The mask reads the last byte as unsigned, 0 to 255. An empty array throws
        // ArrayIndexOutOfBoundsException here.
        int padded_list_length = message[message.length - 1] & 255;
        boolean isPadExist = false;
        if (padded_list_length <= blockSize) {
            isPadExist = true;
            // Checks the bytes from the second-to-last back to the first padding byte. For a tail
            // of 0,0,3, the two zeros pass and 3 bytes are removed.
            for (int i = 2; i < padded_list_length + 1; i++) {
                if (message[message.length - i] != 0) {
                    isPadExist = false;
                    break;
                }
            }
        }
        byte[] unPadded_message = null;
        if (isPadExist) {
            unPadded_message = new byte[(message.length - padded_list_length)];
            System.arraycopy(message, 0, unPadded_message, 0, unPadded_message.length);
        } else {
            // When the length exceeds blockSize or a filler byte is nonzero, the input array
            // itself is returned unchanged.
            unPadded_message = message;
        }
        return unPadded_message;
    }
}
