package pro.gravit.launcher;

import java.util.function.Consumer;

import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.RequestService;
import pro.gravit.launcher.base.request.websockets.ClientWebSocketService;

/**
 * Подписка на вывод оболочки сервера через websocket-сервис лаунчера.
 */
final class FmShellSession {
    /** Тип запроса подписки и его ответа. */
    static final String WATCH_TYPE = "fmShellWatch";
    /** Тип сообщений канала оболочки. */
    static final String CHANNEL_TYPE = "fmShellChannel";

    /** Текущий приёмник вывода — заменяется при каждом вызове {@link #start}. */
    static volatile Consumer<String> outputConsumer;
    /**
     * Remembers which service already has the event handler, so it is added once per service
     * instance.
     */
    private static RequestService registeredService;

    private FmShellSession() {
    }

    /** Регистрирует типы запросов и ответов в websocket-сервисе. */
    static void registerTypes() {
        // Must run before start so the websocket service can map these type names to the request
        // and response classes.
        ClientWebSocketService.requests.register(WATCH_TYPE, FmShellWatchRequest.class);
        ClientWebSocketService.results.register(WATCH_TYPE, FinEMINeqr8wJV.class);
        ClientWebSocketService.results.register(CHANNEL_TYPE, FIneMiNECySGFI.class);
    }

    /**
     * Устанавливает приёмник вывода, один раз на каждый RequestService вешает
     * обработчик событий и отправляет запрос подписки. Ошибки игнорируются.
     */
    static void start(Consumer<String> onOutput) {
        outputConsumer = onOutput;
        // Every failure, including the request itself, is swallowed; start never throws.
        try {
            RequestService service = Request.getRequestService();
            // Synchronized so two concurrent starts cannot register the handler twice on the same
            // service.
            synchronized (FmShellSession.class) {
                if (registeredService != service) {
                    service.registerEventHandler(new fINemiNEuqhwhB());
                    registeredService = service;
                }
            }
            // не ждём ответа
            service.request(new FmShellWatchRequest()).exceptionally(e -> null);
        } catch (Throwable ignored) {
        }
    }
}
