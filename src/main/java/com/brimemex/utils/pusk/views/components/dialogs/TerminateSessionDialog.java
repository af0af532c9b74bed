/*
 * A confirmation dialog that terminates 1C cluster sessions through ServerServiceHelper, passing
 * the text the user types as the notice shown to disconnected users. Each public constructor first
 * chains to the private one for the fixed warning texts, then adds the message header and
 * registers an OK click listener that performs the termination. The three public constructors
 * differ in scope: a session list with an application-type filter and an all/selected choice, a
 * fixed session list, or a single session id. On success the listener closes the dialog, shows a
 * notification and fires SessionDisconnectedEvent, which callers receive through addListener.
 */
package com.brimemex.utils.pusk.views.components.dialogs;

import com._1c.v8.ibis.admin.ISessionInfo;
import com.brimemex.utils.pusk.model.AppName;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.shared.Registration;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class TerminateSessionDialog extends MessageDialog {
    private static final String ALL = "Все";
    private static final String SELECTED = "Выбранные";

    private TerminateSessionDialog() {
        super(
                "Сеанс работы завершен администратором.",
                new Message(
                        "Удаление сеанса прерывает работу пользователя и может привести к потере несохраненных данных.",
                        "error-color"
                ),
                new Message("Удалить сеанс(ы)?", "primary-color")
        );
    }

    /**
     * Builds the full form: a scope radio group and an application-type checkbox group, both
     * placed in messageLayout above the message header.
     */
    public TerminateSessionDialog(ServerServiceHelper serverServiceHelper, ServerConfig serverConfig, UUID clusterId, UUID infobaseId, List<ISessionInfo> sessions) {
        this();
        RadioButtonGroup radioButtonGroup = new RadioButtonGroup();
        radioButtonGroup.setItems(ALL, SELECTED);

        // With no sessions passed there is nothing to pick, so the scope is fixed to ALL and the
        // SELECTED option is disabled.
        if (sessions == null || sessions.isEmpty()) {
            radioButtonGroup.setValue(ALL);
            radioButtonGroup.setItemEnabledProvider(i -> !SELECTED.equals(i));
        } else {
            radioButtonGroup.setValue(SELECTED);
        }

        messageLayout.add(radioButtonGroup);

        CheckboxGroup<AppName> appNameCheckboxGroup = getAppNameCheckboxGroup();
        appNameCheckboxGroup.getStyle().set("padding-top", "0px");
        messageLayout.add(appNameCheckboxGroup);

        addHeaders(getCommonMessage());

        getOkBtn().addClickListener(event -> {
            // An empty selection keeps the dialog open with an error instead of calling the
            // helper.
            if (appNameCheckboxGroup.getSelectedItems().isEmpty()) {
                ViewUtil.showErrorNotification("Выберите вид приложения");
            } else {
                // Choosing ALL sends null in place of the set, so no application-type filter is
                // passed; for example, {THIN_CLIENT, WEB_CLIENT} is passed as is, while {ALL}
                // becomes null.
                Set<AppName> selectedAppNames = (appNameCheckboxGroup.getSelectedItems().contains(AppName.ALL)) ? null : appNameCheckboxGroup.getSelectedItems();
                boolean isSuccessfulDisconnected;
                // Scope order: SELECTED with a non-empty list ends just those sessions; otherwise
                // a null infobaseId ends every session in the cluster; otherwise only that
                // infobase's sessions.
                if (SELECTED.equals(radioButtonGroup.getValue()) && sessions != null && !sessions.isEmpty()) {
                    isSuccessfulDisconnected = serverServiceHelper.terminateSessions(serverConfig, clusterId, sessions, getMessage(), selectedAppNames);
                } else if (infobaseId == null) {
                    isSuccessfulDisconnected = serverServiceHelper.terminateAllSessions(serverConfig, clusterId, getMessage(), selectedAppNames);
                } else {
                    isSuccessfulDisconnected = serverServiceHelper.terminateAllSessionsOfInfobase(serverConfig, clusterId, infobaseId, getMessage(), selectedAppNames);
                }
                // On failure the dialog stays open and no event is fired.
                if (isSuccessfulDisconnected) {
                    close();
                    ViewUtil.showSuccessNotification("Сеансы успешно удалены");
                    fireEvent(new SessionDisconnectedEvent(this));
                }
            }
        });

        setWidth("700px");
    }

    /**
     * Fixed-list variant without scope or application-type choice, so null is always sent as the
     * filter.
     */
    public TerminateSessionDialog(ServerServiceHelper serverServiceHelper, ServerConfig serverConfig, UUID clusterId, List<ISessionInfo> sessions) {
        this();

        addHeaders(getCommonMessage());

        getOkBtn().addClickListener(event -> {
            if (serverServiceHelper.terminateSessions(serverConfig, clusterId, sessions, getMessage(), null)) {
                close();
                ViewUtil.showSuccessNotification("Сеансы успешно удалены");
                fireEvent(new SessionDisconnectedEvent(this));
            }
        });
    }

    /**
     * Single-session variant, using the helper's per-session call, which takes no application-type
     * filter.
     */
    public TerminateSessionDialog(ServerServiceHelper serverServiceHelper, ServerConfig serverConfig, UUID clusterId, UUID sessionId) {
        this();

        addHeaders(getCommonMessage());

        getOkBtn().addClickListener(event -> {
            if (serverServiceHelper.terminateSession(serverConfig, clusterId, sessionId, getMessage())) {
                close();
                ViewUtil.showSuccessNotification("Сеанс успешно удален");
                fireEvent(new SessionDisconnectedEvent(this));
            }
        });
    }

    private CheckboxGroup<AppName> getAppNameCheckboxGroup() {
        CheckboxGroup<AppName> appNameCheckboxGroup = new CheckboxGroup<>();
        appNameCheckboxGroup.setWidthFull();
        appNameCheckboxGroup.setLabel("Виды приложений");
        appNameCheckboxGroup.setItemLabelGenerator(s -> ViewUtil.getAppName(s));
        List<AppName> items = Arrays.asList(AppName.ALL, AppName.THIN_CLIENT, AppName.THICK_CLIENT, AppName.WEB_CLIENT, AppName.DESIGNER);
        appNameCheckboxGroup.setItems(items);
        // Keeps ALL exclusive. Checking ALL while THIN_CLIENT is selected gives two items, so the
        // specific types are deselected and disabled; unchecking ALL enables them again.
        appNameCheckboxGroup.addSelectionListener(e -> {
            if (e.getAllSelectedItems().contains(AppName.ALL)) {
                enableAppVariants(appNameCheckboxGroup, false);
                if (e.getAllSelectedItems().size() > 1)
                    appNameCheckboxGroup.deselect(AppName.THIN_CLIENT, AppName.THICK_CLIENT, AppName.WEB_CLIENT, AppName.DESIGNER);
            } else if (e.getRemovedSelection().contains(AppName.ALL))
                enableAppVariants(appNameCheckboxGroup, true);
        });
        // Programmatic selection also goes through the listener above, so the specific types start
        // disabled.
        appNameCheckboxGroup.select(AppName.ALL);
        return appNameCheckboxGroup;
    }

    private void enableAppVariants(CheckboxGroup<AppName> appNameCheckboxGroup, boolean enabled) {
        // ALL stays enabled in both states so the user can always uncheck it to reach the specific
        // types.
        appNameCheckboxGroup.setItemEnabledProvider(appName -> {
            if (AppName.ALL.equals(appName))
                return true;
            return enabled;
        });
    }

    private Message getCommonMessage() {
        return new Message("Введите сообщение, которое будет отображаться пользователю при завершении сеанса:");
    }

    @Override
    public <T extends ComponentEvent<?>> Registration addListener(Class<T> eventType, ComponentEventListener<T> listener) {
        return getEventBus().addListener(eventType, listener);
    }

    public static class SessionDisconnectedEvent extends ComponentEvent<TerminateSessionDialog> {

        public SessionDisconnectedEvent(TerminateSessionDialog source) {
            // False marks the event as raised on the server, not from the client.
            super(source, false);
        }

    }
}
