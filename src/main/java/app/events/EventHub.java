package app.events;

import app.AppEntity;

/**
 * Интерфейс узла событий.
 */
public interface EventHub extends EventRoot, AppEntity {
}
