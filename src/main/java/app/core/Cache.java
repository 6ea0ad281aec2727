package app.core;

/**
 * Класс кэширования.
 */
public final class Cache extends AbstractCache {
}
