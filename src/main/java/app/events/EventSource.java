package app.events;

/**
 * Интерфейс источника событий.
 */
public interface EventSource extends EventBase {
}
