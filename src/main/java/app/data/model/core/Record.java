package app.data.model.core;

/**
 * Интерфейс прикладных записей.
 */
public interface Record extends Entity {
}
