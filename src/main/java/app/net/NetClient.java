package app.net;

/**
 * Класс сетевого обмена.
 */
public final class NetClient extends NetBase {
}
