package app.core;

/**
 * Класс обработчика.
 */
public final class Handler extends BaseHandler {
}
