package app.data.model.core;

/**
 * Базовый интерфейс доменных сущностей.
 */
public interface Entity extends BaseEntity {
}
