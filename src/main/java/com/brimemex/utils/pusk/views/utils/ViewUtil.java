/*
 * Static helpers shared by the Vaadin views. They turn application enum values and service
 * identifiers into display labels, build common buttons, notifications, tab badges and grid
 * context menus, and scan install folders for per-version executables. They also format numbers,
 * byte sizes, durations and dates. Formatters that are not thread-safe are held in ThreadLocal
 * fields, so each thread reuses its own instance. No other mutable state is shared between calls.
 */
package com.brimemex.utils.pusk.views.utils;

import com._1c.v8.ibis.admin.ILicenseInfo;
import com.brimemex.utils.pusk.model.AppName;
import com.brimemex.utils.pusk.model.Config;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.utils.Utils;
import com.brimemex.utils.pusk.views.model.CustomIcon;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Text;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.grid.contextmenu.GridMenuItem;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.IconFactory;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.tabs.Tab;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ViewUtil {

    public static final String INCORRECT_PATH = "Отсутствует указанный путь";

    public static final String DATE_FORMAT_STRING = "dd.MM.yyyy HH:mm:ss";
    public static final String REQUIRED_FIELD = "Обязательное поле";
    public static final String FULL_WIDTH_FORM = "70%";
    public static final String MAX_WIDTH_FOR_ONE_COLUMN = "500px";
    /**
     * Grouping separators plus exactly six fraction digits, using the default locale's symbols;
     * one instance per thread because DecimalFormat is not thread-safe.
     */
    private static ThreadLocal<DecimalFormat> dFDouble6 = ThreadLocal.withInitial(() -> new DecimalFormat("#,##0.000000"));
    /**
     * Id prefix that marks badge spans among a tab's children; setBadge and deleteBadge find
     * badges by startsWith on this prefix, not by an exact id.
     */
    private static String BADGE = "badge";
    /**
     * Russian-locale formatter, one per thread; convertNumber changes its fraction-digit setting
     * on every call, so the per-thread copy keeps calls on different threads from affecting each
     * other.
     */
    private static final ThreadLocal<NumberFormat> numberFormatter = ThreadLocal.withInitial(() -> NumberFormat.getNumberInstance(new Locale("ru", "RU")));
    /**
     * SimpleDateFormat keeps internal parse/format state, so each thread gets its own instance
     * built from DATE_FORMAT_STRING.
     */
    private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat(DATE_FORMAT_STRING));

    /**
     * A null argument, and any enum constant without its own case, both yield an empty string
     * rather than an exception.
     */
    public static String getAppName(AppName appId) {
        if (appId == null) {
            return "";
        }

        switch (appId) {
            case ALL:
                return "Все";
            case THIN_CLIENT:
                return "Тонкий клиент";
            case THICK_CLIENT:
                return "Толстый клиент";
            case DESIGNER:
                return "Конфигуратор";
            case SERVER_CONSOLE:
                return "Консоль сервера";
            case RAS_CONSOLE:
                return "Сервер администрирования";
            case JOBSCHEDULER:
                return "Планировщик заданий";
            case BACKGROUND_JOB:
                return "Фоновое задание";
            case WEB_CLIENT:
                return "Веб-клиент";
            case DEBUGGER:
                return "Отладчик";
            case WEB_SERVER_EXTENSION:
                return "Модуль расширения веб-сервера";
            case AGENT_STANDARD_CALL:
                return "Стандартный вызов";
            default:
                return "";
        }
    }

    public static Button getRefreshBtn(ComponentEventListener<ClickEvent<Button>> listener) {
        var refreshDataBtn = new Button("Обновить", CustomIcon.REFRESH.create());
        refreshDataBtn.addThemeVariants(ButtonVariant.LUMO_SMALL);
        refreshDataBtn.addThemeVariants(ButtonVariant.LUMO_SUCCESS);
        refreshDataBtn.addClickListener(listener);
        return refreshDataBtn;
    }

    /**
     * Unlike getRefreshBtn, the listener is untyped and the button gets a fixed 120px minimum
     * width and no success theme.
     */
    public static Button getClearButton(ComponentEventListener listener) {
        var clearBtn = new Button("Очистить", VaadinIcon.CLOSE.create());
        clearBtn.setMinWidth("120px");
        clearBtn.addThemeVariants(ButtonVariant.LUMO_SMALL);
        clearBtn.addClickListener(listener);
        return clearBtn;
    }

    /**
     * Maps each found version folder name to the absolute path of the requested executable. An
     * empty map is returned at once when neither path is configured. The x64 folder is scanned
     * first with no suffix and the x32 folder second with " (x32)", so the same version installed
     * in both folders yields two separate keys.
     */
    public static Map<String, String> getInstalledV8Versions(Config config, String exeName) {
        Map<String, String> versions = new HashMap<>();

        if (config.getFilePathX64() == null && config.getFilePathX32() == null) {
            return versions;
        }

        findVersions(Utils.isWindows(), exeName, config.getFilePathX64(), versions,"");
        findVersions(Utils.isWindows(), exeName, config.getFilePathX32(), versions, " (x32)");

        return versions;
    }

    private static void findVersions(boolean isWindows,
                                     String exeName,
                                     String path,
                                     Map<String, String> versions,
                                     String additionalInfo) {
        // Either configured path may be null on its own; that folder is then skipped and the map
        // keeps whatever the other scan added.
        if (path == null) {
            return;
        }
        File catalog = new File(path);
        if (catalog.exists()) {
            // The unescaped dots match any character, so accepted names are "8", any char, one
            // digit, any char, two digits, any char, four digits. listFiles returns null when the
            // path is not a readable directory, which the next line turns into an empty loop.
            File[] v8x64dirs = catalog.listFiles((f, name) -> name.matches("8.\\d.\\d\\d.\\d{4}"));
            for (File dir : v8x64dirs == null ? new File[0] : v8x64dirs) {
                if (dir.isDirectory()) {
                    File ras;
                    // On Windows the executable sits under a bin subfolder with an .exe extension;
                    // elsewhere it is looked up directly in the version folder with no extension.
                    if (isWindows) {
                        ras = new File(dir.getAbsolutePath().concat(File.separator).concat("bin").concat(File.separator).concat(exeName).concat(".exe"));
                    } else {
                        ras = new File(dir.getAbsolutePath().concat(File.separator).concat(exeName));
                    }
                    if (ras.exists()) {
                        // Only folders that actually contain the executable are added; a repeated
                        // key would overwrite the earlier path.
                        versions.put(dir.getName().concat(additionalInfo), ras.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * For example 0.5 becomes "0.500000".
     */
    public static String double6ToString(double value) {
        return dFDouble6.get().format(value);
    }

    public static void showErrorNotification(String message) {
        Notification notification = createNotification(message);
        notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
        notification.open();

    }

    public static void showSuccessNotification(String message) {
        Notification notification = createNotification(message);
        notification.addThemeVariants(NotificationVariant.LUMO_SUCCESS);
        notification.open();
    }

    public static void showNotification(String message) {
        Notification notification = createNotification(message);
        notification.open();
    }

    /**
     * A null message is replaced with a generic failure text. Notification.show creates and opens
     * the notification; the duration of 5000 ms and the top-center position then override its
     * defaults, and callers add a theme variant afterwards.
     */
    private static Notification createNotification(String message) {
        if (message == null) {
            message = "Не удалось обработать запрос";
        }
        Notification notification = Notification.show(message);
        notification.setDuration(5000);
        notification.setPosition(Notification.Position.TOP_CENTER);
        return notification;
    }

    public static void showContrastNotification(String message) {
        Notification notification = createNotification(message);
        notification.addThemeVariants(NotificationVariant.LUMO_CONTRAST);
        notification.open();
    }

    /**
     * Adds a badge only when the tab has none, then writes the value into the first badge found,
     * so repeated calls reuse one span. For example setBadge(tab, 3) followed by setBadge(tab, 5)
     * leaves a single badge showing "5". The cast relies on badge-prefixed children being Spans,
     * as createBadge makes them.
     */
    public static void setBadge(Tab tab, int value) {
        var badgeCount = tab.getChildren().filter(component -> component.getId().orElse("").startsWith(BADGE)).count();
        if (badgeCount == 0) {
            tab.add(createBadge(value));
        }

        var child = tab.getChildren().filter(component -> component.getId().orElse("").startsWith(BADGE)).findFirst().orElse(null);
        if (child != null) {
            var span = (Span) child;
            span.setText(String.valueOf(value));
        }
    }

    /**
     * Removes only the first badge-prefixed child; a tab without one is left unchanged.
     */
    public static void deleteBadge(Tab tab) {
        var child = tab.getChildren().filter(component -> component.getId().orElse("").startsWith(BADGE)).findFirst().orElse(null);
        if (child != null) {
            tab.remove(child);
        }
    }

    /**
     * The random suffix gives each badge a distinct id while keeping the prefix that the lookups
     * match on.
     */
    public static Span createBadge(int value) {
        var badge = new Span(String.valueOf(value));
        badge.setId(BADGE + Math.random());
        badge.getElement().getThemeList().add("badge small contrast");
        badge.getStyle().set("margin-inline-start", "var(--lumo-space-xs)");
        return badge;
    }

    /**
     * Joins full presentations with ", "; an empty list gives "". The separator is added only once
     * the result is non-empty, so an empty first presentation leaves no leading comma.
     */
    public static String getLicenseInfo(List<ILicenseInfo> licenses) {
        String license = "";
        for (ILicenseInfo licenseInfo : licenses) {
            if (!license.isEmpty()) {
                license += ", ";
            }
            license += licenseInfo.getFullPresentation();
        }
        return license;
    }

    /**
     * Walks the whole subtree depth-first and sets read-only on every HasValue descendant; the
     * passed component itself is not changed, only its children, and value components are still
     * descended into.
     */
    public static void setReadOnly(Component component, boolean readOnly) {
        component.getChildren().forEach(c -> {
            if (c instanceof HasValue) {
                ((HasValue) c).setReadOnly(readOnly);
            }
            setReadOnly(c, readOnly);
        });
    }

    public static boolean isConnected(ServerConfig serverConfig) {
        return Utils.isConnected(serverConfig);
    }

    /**
     * Builds a new map on every call, so a caller that changes it does not affect later callers.
     * The empty-string key is the entry for any object type.
     */
    public static Map<String, String> getAssignmentRuleObjectType() {
        return new HashMap<>() {{
            put("", "Любой объект требования");
            put("Connection", "Клиентское соединение с ИБ");
            put("ClientTestingService", "Сервис тестирования");
            put("SessionDataService", "Сервис сеансовых данных");
            put("IntegrationDataService", "Сервис интеграционных данных");
            put("DataEditLockService", "Сервис блокировки объектов");
            put("JobService", "Сервис заданий");
            put("ExternalDataSourceXMLAService", "Сервис работы с внешними источниками данных через XMLA");
            put("DbCopiesService", "Сервис копий базы данных");
            put("ExternalSessionManagerService", "Сервис внешнего управления сеансами");
            put("EventLogService", "Сервис журналов регистрации");
            put("TimestampService", "Сервис времени");
            put("AuxiliaryService", "Сервис вспомогательных функций кластера");
            put("ExternalDataSourceODBCService", "Сервис работы с внешними источниками данных через ODBC");
            put("OpenID2ProviderContextService", "Сервис провайдера OpenID2");
            put("SessionReuseService", "Сервис повторного использования сеансов");
            put("TransactionLockService", "Сервис транзакционных блокировок");
            put("LicenseService", "Сервис лицензирования");
            put("FulltextSearchService", "Сервис полнотекстового поиска");
            put("SettingsService", "Сервис пользовательских настроек");
            put("NumerationService", "Сервис нумерации");
            put("DataBaseConfigurationUpdateService", "Сервис обновления конфигурации базы данных");
            put("DataAcceleratorService", "Сервис дата акселератора");
            put("DbCopiesTimeService", "Сервис времени копий базы данных");
            put("DatabaseTableNumberingService", "Сервис номеров имен таблиц и полей базы данных");
            put("CounterService", "Сервис мониторинга счетчиков потребления");
            put("DebugService", "Сервис управления предметами отладки (TCP)");
        }};
    }

    /**
     * The aria-label gives the icon an accessible name, since the icon itself has no text.
     */
    public static Icon createIcon(IconFactory iconName, String color, String label) {
        Icon icon = iconName.create();
        icon.setColor(color);
        icon.getElement().setAttribute("aria-label", label);
        return icon;
    }

    /**
     * Entries are added in argument order. Hidden entries are skipped entirely, and empty ones
     * become an Hr separator. With an icon, the item content is a horizontal layout of icon and
     * label; a configured class name replaces the default contrast color. Every real item gets the
     * pointer class and an aria-label equal to its label.
     */
    public static void addItemsToContextMenu(GridContextMenu menu, SettingsMenu... settingsMenu) {
        for (int i = 0; i < settingsMenu.length; i++) {
            var settings = settingsMenu[i];
            if (!settings.isHide()) {
                if (settings.isEmpty()) {
                    menu.add(new Hr());
                } else {
                    GridMenuItem item;
                    if (settings.getIcon() != null) {
                        Icon icon = settings.getIcon().create();
                        icon.setSize("var(--lumo-icon-size-m)");
                        if (settings.getIconClassName() != null) {
                            icon.addClassName(settings.getIconClassName());
                        } else {
                            icon.setColor("var(--lumo-contrast-80pct)");
                        }

                        item = menu.addItem(new HorizontalLayout(icon, new Text(settings.getLabel())), settings.getEvent());
                    } else {
                        item = menu.addItem(settings.getLabel(), settings.getEvent());
                    }

                    item.getElement().getClassList().set("pointer", true);
                    item.getElement().setAttribute("aria-label", settings.getLabel());
                }
            }
        }
    }

    /**
     * For example 1572864 bytes is 1.5 MB and prints as "1,5" in the Russian format.
     */
    public static String convertBytesToMB(long value) {
        double mb = getMbFromBytes(value);
        return convertNumber(mb);
    }

    public static Double getMbFromBytes(long value) {
        // The double divisor forces floating division by 1048576, so sizes below one MB keep their
        // fraction.
        return value / (1024.0 * 1024.0);
    }

    /**
     * For example 2048 KB gives 2.0, which prints as "2" because trailing zero fractions are
     * dropped.
     */
    public static String convertKBToMB(long value) {
        double mb = getMBfromKb(value);
        return convertNumber(mb);
    }

    public static Double getMBfromKb(long value) {
        // The cast keeps the division fractional; 1536 gives 1.5.
        return  (double) value / 1024.0;
    }

    public static String convertNumber(double value) {
        // Set on every call because the formatter is shared per thread. Rounding uses the
        // formatter's default HALF_EVEN mode, and Russian symbols give a comma decimal separator,
        // so 1234.567 prints with a space-like group separator as 1 234,57.
        numberFormatter.get().setMaximumFractionDigits(2);
        return numberFormatter.get().format(value);
    }

    public static double round(double value) {
        // BigDecimal.valueOf works from the double's shortest decimal text, so HALF_UP applies to
        // the digits as written: 1.005 becomes 1.01.
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Переводим миллисекунды в (дни, часы, минуты и секунды)
     * @param msec счетчик количества миллисекунд
     * @return строка с длительностью
     */
    public static String convertMilliseconds(long msec) {
        // Zero returns "0" at once; any positive value under one second also ends as "0" through
        // the seconds branch.
        if (msec == 0) {
            return String.valueOf(0);
        }

        // вычисляем дни
        long days = TimeUnit.MILLISECONDS.toDays(msec);
        // Each unit is subtracted before the next conversion so that every later unit sees only
        // the remainder. For example 90061001 ms gives 1 day, then 1 hour, 1 minute and 1 second,
        // formatted as "1д 01:01:01".
        msec -= TimeUnit.DAYS.toMillis(days);

        // вычисляем часы
        long hours = TimeUnit.MILLISECONDS.toHours(msec);
        msec -= TimeUnit.HOURS.toMillis(hours);

        // вычисляем минуты
        long minutes = TimeUnit.MILLISECONDS.toMinutes(msec);
        msec -= TimeUnit.MINUTES.toMillis(minutes);

        // вычисляем секунды
        long sec = TimeUnit.MILLISECONDS.toSeconds(msec);

        return getTimeStringFormat(days, hours, minutes, sec);
    }

    /**
     * The largest non-zero unit decides the format, and smaller units are then zero-padded even
     * when zero. For example 0 days, 0 hours, 5 minutes and 3 seconds give "05:03", while seconds
     * alone print unpadded.
     */
    private static String getTimeStringFormat(long days, long hours, long minutes, long sec) {

        if (days > 0) {
            return String.format("%dд %02d:%02d:%02d", days, hours, minutes, sec);
        }

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, sec);
        }

        if (minutes > 0) {
            return String.format("%02d:%02d", minutes, sec);
        }

        return String.format("%d", sec);
    }

    /**
     * Переводим секунды в (дни, часы, минуты и секунды)
     * @param sec счетчик количества секунд
     * @return строка с длительностью
     */
    public static String convertSeconds(long sec) {
        // Same breakdown as convertMilliseconds but from whole seconds: 3725 gives 1 hour, 2
        // minutes and 5 seconds, formatted as "01:02:05".
        if (sec == 0) {
            return String.valueOf(0);
        }

        // вычисляем дни
        long days = TimeUnit.SECONDS.toDays(sec);
        sec -= TimeUnit.DAYS.toSeconds(days);

        // вычисляем часы
        long hours = TimeUnit.SECONDS.toHours(sec);
        sec -= TimeUnit.HOURS.toSeconds(hours);

        // вычисляем минуты
        long minutes = TimeUnit.SECONDS.toMinutes(sec);
        sec -= TimeUnit.MINUTES.toSeconds(minutes);

        return getTimeStringFormat(days, hours, minutes, sec);
    }

    public static String convertBooleanToString(boolean value) {
        return value ? "Да" : "Нет";
    }

    /**
     * Returns the calling thread's own instance, which must not be handed to other threads.
     */
    public static SimpleDateFormat getSimpleDateFormat() {
        return SIMPLE_DATE_FORMAT.get();
    }

    public static String convertDateToString(Date date) {
        // The epoch-zero date is treated as "no value" and yields null instead of a formatted
        // string. A null argument throws NullPointerException from equals.
        if (date.equals(new Date(0))) {
            return null;
        }

        return SIMPLE_DATE_FORMAT.get().format(date);
    }
}
