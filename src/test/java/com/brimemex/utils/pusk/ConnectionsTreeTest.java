/*
 * Drives the connections tree through the Vaadin UI in Karibu tests. It covers adding a server,
 * logging into its cluster, remembered credentials, disconnecting, editing, deleting, refreshing,
 * and the statistics shown for a server node. Servers enter either through the add dialog or
 * straight through serverService followed by reload(). Tree nodes are then reached by their path
 * of names. Assertions read the tree data, the saved config text, notifications, open dialogs and
 * the content component that is shown.
 */
package com.brimemex.utils.pusk;

import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ClusterConfig;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.content.MainInfo;
import com.brimemex.utils.pusk.views.components.content.Statistics;
import com.brimemex.utils.pusk.views.components.dialogs.AuthorizationDialog;
import com.brimemex.utils.pusk.views.components.dialogs.DraggableDialog;
import com.brimemex.utils.pusk.views.components.dialogs.MessageDialog;
import com.brimemex.utils.pusk.views.model.treeItem.ServerTreeItem;
import com.brimemex.utils.pusk.views.utils.AuthorizationDataUtil;
import com.github.mvysny.fakeservlet.FakeRequest;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinServletRequest;
import jakarta.servlet.http.Cookie;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static com.github.mvysny.kaributesting.v10.LocatorJ.*;
import static org.junit.jupiter.api.Assertions.*;

/** B2: the connections tree (ServerTreeView + ContextMenuDynamicContent) */
class ConnectionsTreeTest extends PuskTest {

    /**
     * Opens the add dialog from the tree's "Добавить" button and checks that the port field is
     * prefilled with 1545. It then fills host and port and presses save. The dialog is returned so
     * a caller can check whether it stayed open after validation.
     */
    private DraggableDialog addConnectionDialog(String host, Integer rasPort) {
        click(tree(), "Добавить");
        DraggableDialog dialog = dialog(DraggableDialog.class, "Добавление нового подключения");
        assertEquals(1545, _get(dialog, IntegerField.class, s -> s.withLabel("Порт")).getValue());
        _setValue(_get(dialog, TextField.class, s -> s.withLabel("Адрес сервера ras")), host);
        _setValue(_get(dialog, IntegerField.class, s -> s.withLabel("Порт")), rasPort);
        click(dialog, "Сохранить");
        return dialog;
    }

    @Test // job 6
    void addConnectionSavesItAndConnects() throws Exception {
        addConnectionDialog("localhost", port);
        assertTrue(notified("Подключение успешно сохранено"));
        assertTrue(savedConfig().contains("localhost:" + port));
        // Saving also connects at once, so the cluster login dialog appears, with the cluster's
        // name in its header.
        assertEquals("Аутентификация в кластер Локальный кластер", _get(AuthorizationDialog.class).getHeaderH3().getText());
    }

    @Test // job 6 checks
    void connectionFormRejectsEmptyHostAndDuplicates() throws Exception {
        // An empty host fails validation, so the dialog stays open and a notification is shown.
        DraggableDialog dialog = addConnectionDialog("", port);
        assertTrue(dialog.isOpened());
        assertTrue(notified("Проверьте корректность введенных данных"));
        // With the same host:port already stored, a second add through the dialog is refused and
        // the stored count stays at one.
        serverService.addNewServer(server());
        addConnectionDialog("localhost", port);
        assertTrue(notified("Данное подключение уже добавлено"));
        assertEquals(1, serverService.getServers().size());
    }

    @Test // jobs 7 and 13
    void connectAsksForClusterLoginAndFillsTree() throws Exception {
        serverService.addNewServer(server());
        // The server was stored through the service, not the view, so the view is reloaded before
        // the tree is used.
        reload();
        select("localhost:" + port);
        AuthorizationDialog login = _get(AuthorizationDialog.class);
        assertEquals("Аутентификация в кластер Локальный кластер", login.getHeaderH3().getText());
        // A wrong password keeps the dialog open; only the correct one closes it and loads the
        // cluster.
        login("cladmin", "wrong");
        assertTrue(login.isOpened());
        login("cladmin", "cladmin");
        assertFalse(login.isOpened());
        // The path of names from the server node down to the cluster; the expected list fixes the
        // order of the cluster's child nodes.
        String cluster[] = {"localhost:" + port, "Кластеры", "Локальный кластер"};
        assertEquals(java.util.List.of("Информационные базы", "Рабочие процессы", "Рабочие серверы",
                "Требования назначения функциональности", "Сервисы кластера", "Сеансы", "Соединения",
                "Менеджеры кластера", "Блокировки"), tree().getTreeData().getChildren(node(cluster)).stream().map(i -> i.getName()).toList());
        assertNotNull(node("localhost:" + port, "Кластеры", "Локальный кластер", "Информационные базы", "zup", "Сеансы"));
    }

    @Test // job 13: an empty cluster node asks again
    void cancelledClusterLoginIsAskedAgainOnClusterClick() throws Exception {
        serverService.addNewServer(server());
        reload();
        select("localhost:" + port);
        // Cancelling the login leaves the cluster node empty; selecting that node later opens the
        // login again.
        _click(_get(AuthorizationDialog.class).getCancelBtn());
        select("localhost:" + port, "Кластеры", "Локальный кластер");
        login("cladmin", "cladmin");
        assertNotNull(node("localhost:" + port, "Кластеры", "Локальный кластер", "Информационные базы", "buh"));
    }

    @Test // job 7: logins remembered in the browser come back in a new session, empty passwords too; the cookies hide them
    void rememberedLoginsComeBackInNewSession() throws Exception {
        serverService.addNewServer(server());
        String key = "localhost:" + port;
        // Credentials are stored at three levels: server, cluster and infobase. Two of them have
        // empty passwords, which must still be restored.
        AuthorizationDataUtil.addServerData(key, new AuthorizationCredentials("admin", ""));
        AuthorizationDataUtil.addClusterData(key, CLUSTER, new AuthorizationCredentials("cladmin", "cladmin"));
        AuthorizationDataUtil.addInfoBaseData(key, CLUSTER, BUH, new AuthorizationCredentials("Администратор", ""));
        // The credentials reach the browser as queued JavaScript calls that set document.cookie.
        // The test collects those calls and rebuilds each Cookie from the call's first two
        // parameters, name and value.
        List<Cookie> cookies = UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations().stream()
                .map(js -> js.getInvocation()).filter(js -> js.getExpression().contains("document.cookie"))
                .map(js -> js.getParameters())
                .map(p -> new Cookie((String) p.get(0), (String) p.get(1))).toList();
        assertEquals(3, cookies.size());
        // No cookie value may hold a plain login or percent-encoded Cyrillic text such as the
        // encoded "Администратор".
        cookies.forEach(c -> assertFalse(c.getValue().contains("admin") || c.getValue().contains("%D0"), c.getValue()));
        // A new UI and session start here, and the collected cookies are placed on the new request
        // so AuthorizationDataUtil can read them back.
        closeUi();
        freshConfigAndUi();
        FakeRequest request = (FakeRequest) ((VaadinServletRequest) VaadinRequest.getCurrent()).getRequest();
        cookies.forEach(request::addCookie);
        request.addCookie(new Cookie("csrfToken", "e54fd44d-960b-488a-8044-b9f7a8e08ff0"));
        assertEquals("admin", AuthorizationDataUtil.getServerData(key).getLogin());
        ClusterConfig cluster = AuthorizationDataUtil.getClusterData(key).get(0);
        // Infobase credentials come back nested inside the cluster's ClusterConfig, in a map keyed
        // by the infobase.
        assertEquals("Администратор", cluster.getCredentialsInfoBaseCashe().get(BUH).getLogin());
        reload();
        select(key);
        // With all credentials restored, selecting the server connects without any login dialog.
        assertTrue(_find(AuthorizationDialog.class).isEmpty());
        assertNotNull(node(cl("Информационные базы", "buh")));
    }

    @Test // job 8
    void disconnectClearsSubtreeAndContent() throws Exception {
        connected();
        // The server item is kept before disconnecting, so its agent connection and children can
        // be checked on the same object afterwards.
        ServerTreeItem server = (ServerTreeItem) node("localhost:" + port);
        menu("Отключиться", "localhost:" + port);
        assertNull(server.getServerConfig().getAgentConnection());
        assertTrue(tree().getTreeData().getChildren(server).isEmpty());
        // _get fails unless exactly one MainInfo is present, so this shows the content area went
        // back to the main info view.
        _get(MainInfo.class);
    }

    @Test // jobs 7 and 8 with "Запускать автоматически": stubs/ras prints a short start line, as ras does
    void localRasStartsWithTheConnectionAndEndsWithIt() throws Exception {
        ServerConfig local = server();
        // Local RAS is enabled with the absolute path of the stubs/ras file, together with an
        // agent host and port.
        local.setUseLocalRas(true);
        local.setRasFilePath(new java.io.File("stubs/ras").getAbsolutePath());
        local.setAgentHost("localhost");
        local.setAgentPort(1540);
        serverService.addNewServer(local);
        reload();
        select("localhost:" + port);
        login("cladmin", "cladmin");
        // The process started for the connection is held by the config; disconnecting must end it.
        Process ras = config().getLocalRASProcess();
        assertTrue(ras.isAlive());
        assertNotNull(node(cl("Информационные базы", "buh")));
        menu("Отключиться", "localhost:" + port);
        assertFalse(ras.isAlive());
    }

    @Test // job 9
    void editConnectionSavesAndReconnects() throws Exception {
        connected();
        menu("Редактировать подключение", "localhost:" + port);
        DraggableDialog dialog = dialog(DraggableDialog.class, "Редактирование подключения");
        _setValue(_get(dialog, TextField.class, s -> s.withLabel("Описание")), "Тестовый");
        click(dialog, "Сохранить");
        assertTrue(savedConfig().contains("Тестовый"));
        // A non-null agent connection after saving shows that editing reconnected the server.
        assertNotNull(((ServerTreeItem) node("localhost:" + port)).getServerConfig().getAgentConnection());
    }

    @Test // job 10
    void deleteConnectionRemovesItFromTreeAndConfig() throws Exception {
        connected();
        menu("Удалить подключение", "localhost:" + port);
        // Deleting empties the tree's root items and also removes the key from the saved config.
        assertTrue(tree().getTreeData().getRootItems().isEmpty());
        assertFalse(savedConfig().contains("localhost:" + port));
    }

    @Test // job 11
    void serverNodeShowsStatistics() throws Exception {
        connected();
        select("localhost:" + port);
        String text = _get(Statistics.class).getElement().getTextRecursively();
        // Each tile is matched as a substring of the whole statistics text; that text is the
        // failure message, so a failure shows what was rendered.
        for (String tile : new String[]{"Кластеров: 1", "Инфобаз: 2", "Рабочих серверов: 1", "Сеансов: 5", "5 приложений"})
            assertTrue(text.contains(tile), text);
    }

    @Test // job 11: the licence chart counts the sessions of every cluster
    void statisticsCountLicencesOfAllClusters() throws Exception {
        ServerConfig config = server();
        // This server uses the TWO_CLUSTERS port instead of the default one.
        config.setRasPort(TWO_CLUSTERS);
        serverService.addNewServer(config);
        reload();
        select("localhost:" + TWO_CLUSTERS);
        login("cladmin", "cladmin");
        // The second select comes after the login, so the statistics read here are those shown
        // once the clusters are loaded. The expected text is the sum over both clusters.
        select("localhost:" + TWO_CLUSTERS);
        String text = _get(Statistics.class).getElement().getTextRecursively();
        assertTrue(text.contains("Сеансов: 10") && text.contains("Использовано лицензий 8"), text);
    }

    @Test // job 12
    void refreshAllRebuildsTheTree() throws Exception {
        connected();
        ServerTreeItem server = (ServerTreeItem) node("localhost:" + port);
        // A new infobase named "fresh" is registered on the server through the helper. The tree
        // does not know it yet, so only a refresh can make it appear.
        com._1c.v8.ibis.admin.IInfoBaseInfo ib = new com._1c.v8.ibis.admin.InfoBaseInfo(0);
        ib.setName("fresh");
        helper.addInfoBase(server.getServerConfig(), UUID.fromString("1c000000-0000-4000-8000-000000000001"), ib, 0);
        // With nothing selected, "Обновить" asks for confirmation in a MessageDialog before
        // rebuilding the whole tree.
        tree().deselectAll();
        click(tree(), "Обновить");
        click(_get(MessageDialog.class), "Обновить");
        assertNotNull(node("localhost:" + port, "Кластеры", "Локальный кластер", "Информационные базы", "fresh"));
    }

    @Test // job 12: "Обновить" refreshes the selected node's parent, here the server node itself
    void refreshWithServerNodeSelected() throws Exception {
        connected();
        tree().deselectAll();
        // With the server node selected, no confirmation is clicked. The infobase must still be
        // found after the refresh.
        select(at());
        click(tree(), "Обновить");
        assertNotNull(node(cl("Информационные базы", "buh")));
    }
}
