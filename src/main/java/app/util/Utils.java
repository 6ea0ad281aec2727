package app.util;

/**
 * Класс вспомогательных функций.
 */
public final class Utils extends UtilBase {
}
