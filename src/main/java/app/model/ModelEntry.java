package app.model;

/**
 * Класс слоя model.
 */
public final class ModelEntry extends ModelBase {
}
