package app.core;

/**
 * Класс настройки.
 */
public final class Config extends BaseConfig {
}
