/*
 * Lists the custom icons shown in the views and turns each constant into a Vaadin icon from the
 * "custom-icon" collection that the JavaScript module loads.
 */
package com.brimemex.utils.pusk.views.model;

import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.icon.IconFactory;

import java.util.Locale;

@JsModule("./icons/custom-icon.js")
public enum CustomIcon implements IconFactory {
    // icons
    DISK, MEMORY, SESSIONS_DENIED_UNLOCK, SCHEDULED_JOBS_DENIED_UNLOCK,
    ADD, ASSIGNMENT_RULE_FULL, ASSIGNMENT_RULE_PART, ASSIGNMENT_RULES,
    CLUSTER_MANAGERS, CLUSTER_PARAMS, CLUSTERS, CONNECT, CONNECTIONS, DELETE, DELETE_CLUSTER,
    DELETE_INFOBASE, EDIT, EDIT_SERVICE, INFO, INFOBASES,INTERRUPT, LOCKS, QUESTION, REFRESH, RESTART_SERVICE,
    SCHEDULED_JOBS_DENIED_LOCK, SEARCH, SERVER, SERVICES, SESSION, SESSIONS, SESSIONS_DENIED_LOCK, START_SERVICE,
    STOP_SERVICE, TERMINATE_SESSIONS, WORKING_PROCESSES, WORKING_SERVERS;

    /**
     * The icon name is the constant name in lower case, so DELETE_CLUSTER becomes "delete_cluster"
     * in the "custom-icon" collection. Locale.ENGLISH keeps the lower-casing the same under any
     * default locale.
     */
    public CustomIcon.Icon create() {
        return new CustomIcon.Icon(name().toLowerCase(Locale.ENGLISH));
    }

    public static final class Icon extends com.vaadin.flow.component.icon.Icon {
        Icon(String icon) {
            super("custom-icon", icon);
        }
    }
}
