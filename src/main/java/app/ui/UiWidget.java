package app.ui;

/**
 * Класс виджета.
 */
public final class UiWidget extends BaseWidget {
}
