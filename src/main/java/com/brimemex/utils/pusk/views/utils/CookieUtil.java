package com.brimemex.utils.pusk.views.utils;

import com.brimemex.utils.pusk.views.model.CookieNormalize;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;
import jakarta.servlet.http.Cookie;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Запомненные данные авторизации в cookie браузера.
 * Имя и значение кодируются (URL-encoding): Tomcat не допускает в них ':' и пробелы.
 * При @Push (websocket) ответ не несет cookie, поэтому запись идет через document.cookie,
 * а значения дублируются в VaadinSession, чтобы их видели чтения до перезагрузки страницы.
 */
public class CookieUtil {
    private static final String SESSION_ATTRIBUTE = CookieUtil.class.getName();
    private static final int MAX_AGE = 365 * 24 * 60 * 60;

    public static void add(String name, String value) {
        getSessionCookies().put(name, value);
        UI.getCurrent().getPage().executeJs("document.cookie = $0 + '=' + $1 + '; path=/; max-age=' + $2",
                URLEncoder.encode(name, StandardCharsets.UTF_8), URLEncoder.encode(value, StandardCharsets.UTF_8), MAX_AGE);
    }

    public static String getValue(String name) {
        return getCookies().get(name);
    }

    public static List<CookieNormalize> getValuesStartWith(String namePrefix) {
        return getCookies().entrySet().stream()
                .filter(e -> e.getKey().startsWith(namePrefix))
                .map(e -> new CookieNormalize(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    /** Декодированные cookie запроса вместе с записанными в этой сессии */
    private static Map<String, String> getCookies() {
        Map<String, String> cookies = new HashMap<>();
        VaadinRequest request = VaadinService.getCurrentRequest();
        if (request != null && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                try {
                    cookies.put(URLDecoder.decode(cookie.getName(), StandardCharsets.UTF_8),
                            URLDecoder.decode(cookie.getValue(), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    // чужая cookie с некорректным %-кодированием
                }
            }
        }
        cookies.putAll(getSessionCookies());
        return cookies;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> getSessionCookies() {
        VaadinSession session = VaadinSession.getCurrent();
        Map<String, String> cookies = (Map<String, String>) session.getAttribute(SESSION_ATTRIBUTE);
        if (cookies == null) {
            cookies = new HashMap<>();
            session.setAttribute(SESSION_ATTRIBUTE, cookies);
        }
        return cookies;
    }
}
