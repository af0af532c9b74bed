package com.brimemex.utils.pusk;

import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.services.ServerService;
import com.brimemex.utils.pusk.views.ContentView;
import com.brimemex.utils.pusk.views.ServerTreeView;
import com.brimemex.utils.pusk.views.components.dialogs.AuthorizationDialog;
import com.brimemex.utils.pusk.views.components.dialogs.DraggableDialog;
import com.brimemex.utils.pusk.views.components.tree.ContextMenuDynamicContent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.treeItem.ServerTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.TreeItem;
import com.brimemex.utils.pusk.views.utils.AuthorizationDataUtil;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.NotificationsKt;
import com.github.mvysny.kaributesting.v10.Routes;
import com.github.mvysny.kaributesting.v10.spring.MockSpringServlet;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.concurrent.atomic.AtomicInteger;

import static com.github.mvysny.kaributesting.v10.LocatorJ.*;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Spring context + Karibu UI on ContentView. Every test gets its own config folder and its own copy of the stand-in's
 * sample agent (stubs/ibis-data.json, "localhost:1545" copied to ports 1546-1845), so state changes do not leak.
 * The stand-in reads its data file once per JVM: only subclasses of this class may open stand-in connections.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
public abstract class PuskTest {
    /**
     * Each test instance takes the next port. There are 300 prepared copies, 1546 to 1845, so the
     * 301st instance would get 1846, the shared TWO_CLUSTERS agent, and later instances would get
     * ports with no data.
     */
    private static final AtomicInteger PORTS = new AtomicInteger(1546);
    /** An agent with two clusters, shared by the tests that only read it */
    protected static final int TWO_CLUSTERS = 1846;
    private static final Routes ROUTES = new Routes().autoDiscoverViews("com.brimemex.utils.pusk");

    static {
        try {
            JsonObject all = JsonParser.parseString(Files.readString(Path.of("stubs/ibis-data.json"))).getAsJsonObject();
            JsonObject sample = all.getAsJsonObject("localhost:1545");
            // The upper bound 1846 is excluded, so the TWO_CLUSTERS entry is built separately
            // below.
            for (int p = 1546; p < 1846; p++) all.add("localhost:" + p, sample.deepCopy());
            // TWO_CLUSTERS: the sample agent with a copy of its cluster (other id and name, no administrators)
            JsonObject two = sample.deepCopy(), second = sample.getAsJsonArray("clusters").get(0).getAsJsonObject().deepCopy();
            second.addProperty("clusterId", "1c000000-0000-4000-8000-0000000000c2");
            second.addProperty("name", "Второй кластер");
            second.add("admins", new com.google.gson.JsonArray());
            two.getAsJsonArray("clusters").add(second);
            all.add("localhost:" + TWO_CLUSTERS, two);
            Path data = Files.createDirectories(Path.of("target")).resolve("test-ibis-data.json");
            Files.writeString(data, all.toString());
            // This must be set before any connection is opened, because the data file is read only
            // once per JVM. The static block runs before the first test creates the Spring
            // context.
            System.setProperty("pusk.ibis.data", data.toString());
        } catch (Exception e) {
            // A failure here fails class initialisation, so every subclass errors out instead of
            // running against missing data.
            throw new IllegalStateException(e);
        }
    }

    @Autowired protected ApplicationContext ctx;
    @Autowired protected ServerService serverService;
    @Autowired protected ServerServiceHelper helper;
    @TempDir protected Path configDir;
    /** This test's own copy of the sample agent */
    protected final int port = PORTS.getAndIncrement();

    @BeforeEach
    void freshConfigAndUi() {
        // Each test writes its config to its own temp folder.
        ReflectionTestUtils.setField(serverService, "catalog", configDir.toString());
        // The Spring context is shared between tests, so the cached config is cleared to make the
        // service read it from the new folder.
        ReflectionTestUtils.setField(serverService, "commonConfig", null);
        // Each test gets a fresh UI, torn down in closeUi.
        MockVaadin.setup(UI::new, new MockSpringServlet(ROUTES, ctx, UI::new));
    }

    @AfterEach
    void closeUi() {
        MockVaadin.tearDown();
    }

    /** Opens ContentView anew (Karibu opened it at setup, before the test saved its connections) */
    protected void reload() {
        UI.getCurrent().getPage().reload();
        // Fails at once if ContentView did not open after the reload.
        _get(ContentView.class);
    }

    protected ServerConfig server() {
        ServerConfig config = new ServerConfig();
        config.setRasHost("localhost");
        config.setRasPort(port);
        return config;
    }

    /** Saved connection to this test's agent, the UI opened on it, connected and logged in to the cluster */
    protected static final UUID CLUSTER = UUID.fromString("1c000000-0000-4000-8000-000000000001");
    protected static final UUID BUH = UUID.fromString("1c000000-0000-4000-8000-00000000000b");
    protected static final UUID ZUP = UUID.fromString("1c000000-0000-4000-8000-00000000000c");

    /** Tree path from this test's server node */
    protected String[] at(String... path) {
        // With port 1550, at("x") gives {"localhost:1550", "x"}.
        String[] full = new String[path.length + 1];
        full[0] = "localhost:" + port;
        System.arraycopy(path, 0, full, 1, path.length);
        return full;
    }

    /** Tree path below this test's cluster */
    protected String[] cl(String... path) {
        // cl("Сеансы") gives {"localhost:<port>", "Кластеры", "Локальный кластер", "Сеансы"}.
        String[] full = new String[path.length + 3];
        full[0] = "localhost:" + port;
        full[1] = "Кластеры";
        full[2] = "Локальный кластер";
        System.arraycopy(path, 0, full, 3, path.length);
        return full;
    }

    /** The connected ServerConfig of this test's node */
    protected ServerConfig config() {
        // Only valid after connected(): the server node must exist, and it must be a
        // ServerTreeItem.
        return ((ServerTreeItem) node("localhost:" + port)).getServerConfig();
    }

    /** The central server login remembered in this session, as after a server login dialog */
    protected void rememberServerLogin() {
        // The login is stored by server address, the same "localhost:<port>" key the tree uses.
        AuthorizationDataUtil.addServerData("localhost:" + port, new AuthorizationCredentials("admin", "admin"));
    }

    protected TreeGrid<TreeItem> connected() throws Exception {
        // The order matters. The server is saved first, the reload makes the tree show it,
        // selecting the node opens the login dialog, and login fills it.
        serverService.addNewServer(server());
        reload();
        select("localhost:" + port);
        login("cladmin", "cladmin");
        return tree();
    }

    @SuppressWarnings("unchecked")
    protected TreeGrid<TreeItem> tree() {
        return _get(TreeGrid.class);
    }

    /** The tree node reached by names from a root */
    protected TreeItem node(String... path) {
        TreeGrid<TreeItem> tree = tree();
        List<TreeItem> level = tree.getTreeData().getRootItems();
        TreeItem found = null;
        for (String name : path) {
            // If names repeat on one level, the first match wins. A missing name fails with that
            // name in the message.
            found = level.stream().filter(i -> i.getName().equals(name)).findFirst().orElse(null);
            assertNotNull(found, "no tree node " + name);
            level = tree.getTreeData().getChildren(found);
        }
        return found;
    }

    protected void select(String... path) {
        TreeGrid<TreeItem> tree = tree();
        // Deselecting first leaves exactly one node selected.
        tree.deselectAll();
        tree.select(node(path));
    }

    @SuppressWarnings("unchecked")
    protected void menu(String caption, String... path) {
        // The tree's context menu is kept only in a private field of ServerTreeView, so it is read
        // by reflection.
        ContextMenuDynamicContent menus = (ContextMenuDynamicContent) ReflectionTestUtils.getField(
                _get(ServerTreeView.class), "contextMenuDynamicContent");
        menu((GridContextMenu<TreeItem>) menus.getContextMenu(), node(path), caption);
    }

    /** The Grid inside a grid view */
    @SuppressWarnings("unchecked")
    protected <T> Grid<T> grid(Class<? extends Component> view) {
        return _get(_get(view), Grid.class);
    }

    /** A context menu on a target: the views keep none, so it is taken from the attach listener it added to the target */
    protected <M> M menuOf(Component target, Class<M> type) throws IllegalAccessException {
        // Every field of every attach listener is checked. The first value of the requested type
        // is returned.
        for (Object listener : ComponentUtil.getListeners(target, AttachEvent.class))
            for (Field field : listener.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (type.isInstance(field.get(listener))) return type.cast(field.get(listener));
            }
        throw new AssertionError("no context menu");
    }

    @SuppressWarnings("unchecked")
    protected <T> GridContextMenu<T> menuOf(Grid<T> grid) throws IllegalAccessException {
        return menuOf(grid, GridContextMenu.class);
    }

    /** Opens a grid's context menu on the item and clicks the entry labelled so */
    protected <T> void menu(GridContextMenu<T> menu, T target, String caption) {
        // The menu is opened on the target so its items are built for that item. Entries are then
        // matched by aria-label, not by visible text.
        ContextMenuKt.setOpened(menu, true, target);
        ContextMenuKt._click(menu.getItems().stream().filter(i -> caption.equals(i.getElement().getAttribute("aria-label")))
                .findFirst().orElseThrow(() -> new AssertionError("no menu item " + caption)), target);
    }

    /** Fills the open AuthorizationDialog and presses OK */
    protected void login(String user, String password) {
        AuthorizationDialog dialog = _get(AuthorizationDialog.class);
        _setValue(_get(dialog, TextField.class, s -> s.withLabel("Имя пользователя")), user);
        _setValue(_get(dialog, PasswordField.class), password);
        _click(dialog.getOkBtn());
    }

    /** The open dialog with this header */
    protected <D extends DraggableDialog> D dialog(Class<D> type, String header) {
        // Several dialogs of one type can be open at once, so the header picks the right one.
        return _find(type).stream().filter(d -> d.getHeaderH3().getText().equals(header)).findFirst()
                .orElseThrow(() -> new AssertionError("no dialog " + header));
    }

    protected void click(Component in, String caption) {
        _click(_get(in, Button.class, s -> s.withText(caption)));
    }

    protected void click(String caption) {
        _click(_get(Button.class, s -> s.withText(caption)));
    }

    /** Whether a notification with this text is open */
    protected boolean notified(String text) {
        // The text is trimmed before comparing, so surrounding whitespace does not matter.
        return NotificationsKt.getNotifications().stream().anyMatch(n -> text.equals(com.github.mvysny.kaributools.NotificationsKt.getText(n).trim()));
    }

    /** Runs the UI tasks that background threads queued until the condition holds */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 100 rounds of 50 ms, about 5 s in all. If the condition already holds, there
        // is no wait. runUIQueue runs the UI tasks queued by background threads, which would not
        // run otherwise.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            MockVaadin.runUIQueue();
        }
        // One last check after the loop, so a timeout fails with a message.
        assertTrue(condition.getAsBoolean(), "condition not reached");
    }

    /** config.json as saved on disk */
    protected String savedConfig() throws Exception {
        return Files.readString(configDir.resolve("config.json"));
    }
}
