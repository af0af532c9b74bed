/*
 * Keeps remembered strings in browser cookies across page loads and restarts. add puts the plain
 * value into a per-session map and sends a script that sets the cookie. getValue and
 * getValuesStartWith read through getCookies, which merges decrypted request cookies with that
 * map. encrypt and decrypt share one AES key that getKey loads once from the config folder and
 * caches. The cookie value carries its own random IV, so each add yields a different string for
 * the same input.
 */
package com.brimemex.utils.pusk.views.utils;

import com.brimemex.utils.pusk.services.ServerService;
import com.brimemex.utils.pusk.views.model.CookieNormalize;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;
import jakarta.servlet.http.Cookie;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Запомненные данные авторизации в cookie браузера.
 * Имя кодируется (URL-encoding): Tomcat не допускает в нем ':'. Значение шифруется (AES-GCM, base64url)
 * ключом из папки настроек: логин и пароль не хранятся в браузере в открытом виде.
 * При @Push (websocket) ответ не несет cookie, поэтому запись идет через document.cookie,
 * а значения дублируются в VaadinSession, чтобы их видели чтения до перезагрузки страницы.
 */
public class CookieUtil {
    private static final String SESSION_ATTRIBUTE = CookieUtil.class.getName();
    /**
     * One year in seconds: 365 × 86,400 = 31,536,000, passed to max-age.
     */
    private static final int MAX_AGE = 365 * 24 * 60 * 60;
    private static final String KEY_FILE = "cookie.key";
    /**
     * GCM nonce length; the encoded value is the IV, then the ciphertext, then the 16-byte tag set
     * by the 128-bit spec.
     */
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Shared by all sessions and written only inside the synchronized getKey.
     */
    private static SecretKeySpec key;

    public static void add(String name, String value) {
        // The session map is filled first so that reads in the same request see the value; the
        // method needs a current VaadinSession and UI, or the call fails.
        getSessionCookies().put(name, value);
        UI.getCurrent().getPage().executeJs("document.cookie = $0 + '=' + $1 + '; path=/; max-age=' + $2",
                URLEncoder.encode(name, StandardCharsets.UTF_8), encrypt(value), MAX_AGE);
    }

    public static String getValue(String name) {
        return getCookies().get(name);
    }

    public static List<CookieNormalize> getValuesStartWith(String namePrefix) {
        // Matches on decoded names and returns decrypted values; the order follows the HashMap and
        // is not fixed.
        return getCookies().entrySet().stream()
                .filter(e -> e.getKey().startsWith(namePrefix))
                .map(e -> new CookieNormalize(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    /** Расшифрованные cookie запроса вместе с записанными в этой сессии */
    private static Map<String, String> getCookies() {
        Map<String, String> cookies = new HashMap<>();
        VaadinRequest request = VaadinService.getCurrentRequest();
        // Without a current request, as on a background thread, only the session map is returned.
        if (request != null && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                try {
                    // A malformed name escape, bad base64, a value shorter than the IV or a failed
                    // tag check all land in the catch below, and that cookie is skipped.
                    cookies.put(URLDecoder.decode(cookie.getName(), StandardCharsets.UTF_8), decrypt(cookie.getValue()));
                } catch (IllegalArgumentException | ProviderException | GeneralSecurityException e) {
                    // чужая cookie, не зашифрованная нашим ключом
                }
            }
        }
        // Added last, so a value set in this session overrides a request cookie of the same name.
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

    private static String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte value gives 21 bytes of ciphertext and tag, 33 bytes in all, which
            // encode to 44 base64url characters.
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decrypt(String value) throws GeneralSecurityException {
        byte[] data = Base64.getUrlDecoder().decode(value);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read back from the first 12 bytes; the rest is handed to doFinal, which checks
        // the tag.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /** Ключ создается при первом обращении и хранится в папке настроек, чтобы cookie читались и после перезапуска */
    private static synchronized SecretKeySpec getKey() {
        if (key == null) {
            Path file = VaadinService.getCurrent().getInstantiator().getOrCreate(ServerService.class)
                    .getConfigFolder().toPath().resolve(KEY_FILE);
            try {
                // The first run writes 32 random bytes, an AES-256 key; later runs reuse the file
                // as it is.
                if (!Files.exists(file)) {
                    byte[] bytes = new byte[32];
                    RANDOM.nextBytes(bytes);
                    Files.write(file, bytes);
                }
                key = new SecretKeySpec(Files.readAllBytes(file), "AES");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return key;
    }
}
