package com.brimemex.utils.pusk;

import com.brimemex.utils.pusk.exceptions.AgentAuthenticationException;
import com.brimemex.utils.pusk.exceptions.ClusterAuthenticationException;
import com.brimemex.utils.pusk.exceptions.InfoBaseAuthenticationException;
import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ClusterConfig;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.services.AgentConnectionService;
import com.brimemex.utils.pusk.services.AuthenticationService;
import com.brimemex.utils.pusk.services.ClusterService;
import com.brimemex.utils.pusk.services.InfoBaseService;
import com.brimemex.utils.pusk.services.SessionService;
import com.brimemex.utils.pusk.views.helpers.AsyncServerServiceHelper;
import com.brimemex.utils.pusk.views.helpers.InfoBaseInfoHelper;
import com.github.mvysny.kaributesting.v10.NotificationsKt;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** AuthenticationService and the services' retry after AgentAdminAuthenticationException, on the sample agent */
class AuthenticationTest extends PuskTest {
    @Autowired AgentConnectionService connections;
    @Autowired AuthenticationService auth;
    @Autowired ClusterService clusters;
    @Autowired SessionService sessions;
    @Autowired InfoBaseService infoBases;
    @Autowired AsyncServerServiceHelper async;
    private ServerConfig server;

    @BeforeEach
    void connect() throws Exception {
        // A fresh server config for each test, connected before the test runs.
        server = server();
        connections.connectToServer(server);
    }

    private static AuthorizationCredentials as(String login, String password) {
        return new AuthorizationCredentials(login, password);
    }

    @Test // wrong credentials fall back to the anonymous login, which the sample agent and cluster refuse
    void wrongCredentialsEndInAuthenticationErrors() throws Exception {
        assertThrows(AgentAuthenticationException.class, () -> auth.makeAgentAuthorization(server, as("admin", "x")));
        // Logs in to the agent so the next refusal comes from the cluster rather than from the
        // agent.
        auth.makeAgentAuthorization(server, as("admin", "admin"));
        assertThrows(ClusterAuthenticationException.class, () -> auth.makeClusterAuthorization(server, CLUSTER, as("cladmin", "x")));
        // With no infobase credentials the call ends in an authentication error instead of a
        // null-related failure.
        assertThrows(InfoBaseAuthenticationException.class, () -> auth.makeInfoBaseAuthorization(server, CLUSTER, null));
    }

    @Test // the retry after a cluster refusal tries the anonymous login, then reports the cluster login as needed
    void serviceRetryReportsClusterLoginNeeded() {
        assertThrows(ClusterAuthenticationException.class, () -> sessions.getSessions(server, CLUSTER));
        assertThrows(ClusterAuthenticationException.class, () -> clusters.getClusterManagers(server, CLUSTER));
    }

    @Test // an infobase with users: refused without credentials, read with them
    void infobaseInfoNeedsInfobaseCredentials() throws Exception {
        auth.makeClusterAuthorization(server, CLUSTER, as("cladmin", "cladmin"));
        assertThrows(InfoBaseAuthenticationException.class, () -> infoBases.getInfoBaseInfo(server, CLUSTER, BUH));
        // A wrong password is refused the same way as no credentials.
        assertThrows(InfoBaseAuthenticationException.class, () -> infoBases.getInfoBaseInfo(server, CLUSTER, BUH, as("Администратор", "1")));
        assertEquals("buh", infoBases.getInfoBaseInfo(server, CLUSTER, BUH, as("Администратор", "123")).getName());
    }

    @Test // saved cluster credentials are applied even when the central server refuses the anonymous login
    void savedClusterCredentialsApplyWithoutServerLogin() throws Exception {
        try {
            // No central-server credentials are given, only the saved cluster login.
            auth.makeAuthorization(server, null, List.of(new ClusterConfig(CLUSTER, as("cladmin", "cladmin"))));
        } catch (AgentAuthenticationException e) {
            // the central server login is optional here: ServerServiceHelper ignores this error
        }
        // The sample cluster holds two infobases, readable only if the cluster login was applied.
        assertEquals(2, infoBases.getInfoBasesShort(server, CLUSTER).size());
    }

    @Test // the views' helpers report a refused remembered login or a failed connect instead of dropping it
    void helpersReportFailedLoginsAndConnects() {
        List<ClusterConfig> refused = List.of(new ClusterConfig(CLUSTER, as("cladmin", "x")));
        helper.makeAuthorization(server, null, refused);
        assertTrue(notified("Недостаточно прав на управление кластером"));
        // Cleared so the next check sees only the notification from the async helper.
        NotificationsKt.clearNotifications();
        async.makeAuthorization(server, null, refused);
        assertTrue(notified("Недостаточно прав на управление кластером"));
        async.makeInfoBaseAuthorization(server, CLUSTER, null);
        assertTrue(notified("Ошибка при аутентификации в инфобазу для кластера \"" + CLUSTER + "\". Отсутствует логин и пароль"));
        ServerConfig local = server();
        local.setUseLocalRas(true);
        local.setRasFilePath("missing/ras");
        InfoBaseInfoHelper loader = new InfoBaseInfoHelper(local, async);
        // The RAS path cannot be resolved, so the future completes with null.
        assertNull(loader.getInfoBaseInfo(CLUSTER, BUH).join()); // the loader stops, nothing is asked of the missing connection
        assertTrue(notified("Не удалось определить путь к ras"));
        // Cleared so the count below covers only the authorization call.
        NotificationsKt.clearNotifications();
        loader.makeAuthorization(CLUSTER, as("Администратор", "123"));
        // The loader with the failed connection reports exactly one notification for this call.
        assertEquals(1, NotificationsKt.getNotifications().size());
    }
}
