package app.ui;

/**
 * Компонент интерфейса.
 */
public final class UiEntity extends UiComponent {
}
