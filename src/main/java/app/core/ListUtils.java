package app.core;

import java.util.Arrays;
import java.util.List;

/**
 * Служебные преобразования списков.
 */
class ListUtils {
    /**
     * Преобразует массив в список.
     */
    static <T> List<T> toList(T[] items) {
        // Fixed-size view over the array; add or remove throws, set writes through.
        return Arrays.asList(items);
    }
}
