package pl.bralefen.ppz.utility.generic;

import java.util.Arrays;

public class Utils {

    /**
     * Splits data into consecutive chunks of size bytes; the last chunk is padded with zeros to
     * the full size.
     */
    public static byte[][] divideArray(byte[] data, int size) {
        byte[][] chunks = new byte[(data.length + size - 1) / size][];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = Arrays.copyOfRange(data, i * size, i * size + size);
        }
        return chunks;
    }

    /**
     * Reads the digits of a number field as it is being typed: other characters are skipped, and
     * a field with no digits, such as a cleared one, reads as 0.
     */
    public static int parseDigits(String text) {
        String digits = text.replaceAll("[^\\d]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
