package app.core;

/**
 * Поставщик данных.
 */
public final class Provider extends ProviderBase {
}
