package kr.tordetor.utils;

public class Array {

    /**
     * Resize a byte array to a new size.
     * 
     * @param original The original byte array to resize.
     * @param newSize  The new size of the byte array.
     * @return A new byte array with the specified new size.
     */
    static byte[] resize(byte[] original, int newSize) {
        // Shorter newSize truncates and longer pads with zero bytes, e.g. {1,2,3} to 5 gives
        // {1,2,3,0,0}. A negative newSize throws NegativeArraySizeException.
        byte[] resizedArray = new byte[newSize];
        int lengthToCopy = Math.min(original.length, newSize);
        System.arraycopy(original, 0, resizedArray, 0, lengthToCopy);
        return resizedArray;
    }

    /**
     * Append one or more byte arrays to the original byte array.
     * 
     * @param original The original byte array to which other byte arrays will be
     *                 appended.
     * @param appds    One or more byte arrays to be appended to the original array.
     * @return A new byte array containing the original array and all the appended
     *         arrays.
     */
    public static byte[] append(byte[] original, byte[]... appds) {
        // Lengths are summed as int, so a combined size past Integer.MAX_VALUE overflows. A null
        // original or appended array throws NullPointerException.
        int totalLength = original.length;
        for (byte[] array : appds) {
            totalLength += array.length;
        }

        byte[] result = new byte[totalLength];
        System.arraycopy(original, 0, result, 0, original.length);

        // Arrays are laid out in argument order after the original.
        int currentPosition = original.length;
        for (byte[] array : appds) {
            System.arraycopy(array, 0, result, currentPosition, array.length);
            currentPosition += array.length;
        }

        return result;
    }

    /**
     * Create a copy of the source byte array.
     * 
     * @param source The source byte array to copy.
     * @return A new byte array with the same contents as the source array.
     */
    public static byte[] copy(byte[] source) {
        // Always a fresh array, so writes to it never reach source.
        byte[] copiedArray = new byte[source.length];
        System.arraycopy(source, 0, copiedArray, 0, source.length);
        return copiedArray;
    }

}
