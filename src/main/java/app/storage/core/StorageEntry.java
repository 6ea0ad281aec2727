package app.storage.core;

/**
 * Класс хранилища.
 */
public final class StorageEntry extends StorageBase {
}
