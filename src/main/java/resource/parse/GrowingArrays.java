package resource.parse;

import java.util.Arrays;

/**
 * Appends to arrays that hold currentSize elements, growing them when they are full.
 */
public final class GrowingArrays {
    private GrowingArrays() {
    }

    /**
     * Stores element at currentSize, returning the same array or a larger copy.
     */
    public static int[] appendInt(int[] array, int currentSize, int element) {
        if (currentSize + 1 > array.length) {
            array = Arrays.copyOf(array, growSize(currentSize));
        }
        array[currentSize] = element;
        return array;
    }

    /**
     * Stores element at currentSize, returning the same array or a larger copy of its type.
     */
    public static <T> T[] append(T[] array, int currentSize, T element) {
        if (currentSize + 1 > array.length) {
            array = Arrays.copyOf(array, growSize(currentSize));
        }
        array[currentSize] = element;
        return array;
    }

    private static int growSize(int currentSize) {
        return currentSize <= 4 ? 8 : currentSize * 2;
    }
}
