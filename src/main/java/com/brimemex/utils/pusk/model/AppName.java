package com.brimemex.utils.pusk.model;

import java.util.HashMap;
import java.util.Map;

public enum AppName {
    ALL("All"),                            // все приложения
    THIN_CLIENT("1CV8C"),                  // Тонкий клиент (управляемые формы)
    THICK_CLIENT("1CV8"),                  // Толстый клиент (или обычные формы)
    DESIGNER("Designer"),                  // Конфигуратор
    SERVER_CONSOLE("SrvrConsole"),         // Консоль кластеров
    RAS_CONSOLE("RAS"),                    // Сервер администрирования кластеров
    JOBSCHEDULER("JobScheduler"),          // Сервис регламентных заданий
    BACKGROUND_JOB("BackgroundJob"),       // Выполнение фонового задания
    WEB_CLIENT("WebClient"),               // WEB клиент
    DEBUGGER("Debugger"),
    WEB_SERVER_EXTENSION("WebServerExtension"), // Расширение веб-сервера
    AGENT_STANDARD_CALL("AgentStandardCall");   // Вызовы стандартных методов агента сервера администрирования (AgentAdmin)

    private final String name;
    private static Map<String, AppName> valueMap;

    AppName(String name) {
        this.name = name;
    }

    /**
     * False for null.
     */
    public boolean equalsName(String otherName) {
        return name.equals(otherName);
    }

    /**
     * Returns the display name, which is also the lookup key.
     */
    public String toString() {
        return this.name;
    }

    /**
     * Looks up by display name, not constant name, with an exact case-sensitive match. Returns
     * null for null or unknown input.
     */
    public static synchronized AppName getValue(final String value) {
        if (value == null) {
            return null;
        }
        // Built once on first call. The method is synchronized so concurrent first calls cannot
        // see a half-filled map.
        if (valueMap == null) {
            valueMap = new HashMap<>();
            for (AppName appName : AppName.values()) {
                valueMap.put(appName.toString(), appName);
            }
        }
        return valueMap.get(value);
    }
}
