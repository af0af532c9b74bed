/*
 * Runs UI tests of the cluster's sessions, connections and locks grids, each starting from a fresh
 * connection to this test's copy of the sample agent. Rows are picked by id through row, which
 * filters every item the grid's data provider yields. Each picked row is then acted on through the
 * grid's context menu, found with menuOf, or through a toolbar button, and each MessageDialog is
 * answered by its button text. Results are checked by notification, by the grid's row count and,
 * for connections, by reading the agent through ServerServiceHelper.
 */
package com.brimemex.utils.pusk;

import com._1c.v8.ibis.admin.ISessionInfo;
import com.brimemex.utils.pusk.views.components.dialogs.AuthorizationDialog;
import com.brimemex.utils.pusk.views.components.dialogs.MessageDialog;
import com.brimemex.utils.pusk.views.components.dialogs.TerminateSessionDialog;
import com.brimemex.utils.pusk.views.components.grids.ConnectionsGrid;
import com.brimemex.utils.pusk.views.components.grids.LocksGrid;
import com.brimemex.utils.pusk.views.components.grids.SessionsGrid;
import com.brimemex.utils.pusk.views.model.InfoBaseConnectionFullInfo;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import static com.github.mvysny.kaributesting.v10.GridKt.*;
import static com.github.mvysny.kaributesting.v10.LocatorJ.*;
import static org.junit.jupiter.api.Assertions.*;

/** B5: sessions, connections and locks grids */
class SessionsConnectionsLocksTest extends PuskTest {

    /**
     * Filters every item the data provider gives, not just rendered rows, and throws
     * NoSuchElementException when none matches.
     */
    private static <T> T row(Grid<T> grid, Predicate<T> which) {
        return _findAll(grid).stream().filter(which).findFirst().orElseThrow();
    }

    @Test // job 27
    void sessionsGridTerminatesAndInterrupts() throws Exception {
        connected();
        select(cl("Сеансы"));
        Grid<ISessionInfo> grid = grid(SessionsGrid.class);
        // The cluster starts with five sessions; session 1 has its server call interrupted and
        // session 5 is ended, which leaves four rows.
        assertEquals(5, _size(grid));
        // menuOf takes the grid's context menu from the attach listener that added it; menu opens
        // that menu on the row and clicks the caption.
        menu(menuOf(grid), row(grid, s -> s.getSessionId() == 1), "Прервать текущий серверный вызов");
        click(_get(MessageDialog.class), "Прервать");
        assertTrue(notified("Серверный вызов успешно прерван"));
        menu(menuOf(grid), row(grid, s -> s.getSessionId() == 5), "Завершить сеанс");
        click(_get(TerminateSessionDialog.class), "Удалить");
        assertTrue(notified("Сеанс успешно удален"));
        assertEquals(4, _size(grid));
    }

    /**
     * Connects and opens the cluster-wide connections grid, which starts with four rows.
     */
    private Grid<InfoBaseConnectionFullInfo> connections() throws Exception {
        connected();
        select(cl("Соединения"));
        return grid(ConnectionsGrid.class);
    }

    @Test // job 28
    void disconnectSelectedConnection() throws Exception {
        Grid<InfoBaseConnectionFullInfo> grid = connections();
        assertEquals(4, _size(grid));
        Button disconnect = _get(Button.class, s -> s.withText("Удалить выбранные соединения"));
        // The disconnect button stays disabled until a row is selected.
        assertFalse(disconnect.isEnabled());
        // Removing connection 13 brings up no login dialog: the confirmation alone leads straight
        // to the success notification.
        grid.select(row(grid, c -> c.getInfoBaseConnectionShort().getConnId() == 13));
        _click(disconnect);
        click(_get(MessageDialog.class), "Удалить");
        assertTrue(notified("Соединение успешно удалено"));
        assertEquals(3, _size(grid));
    }

    @Test // job 28: a connection of an infobase with users asks for its login, from the cluster-wide list too
    void disconnectAsksForInfobaseLogin() throws Exception {
        Grid<InfoBaseConnectionFullInfo> grid = connections();
        // Connection 11 is removed through the row's context menu rather than the toolbar button,
        // and its removal stops at a login dialog.
        menu(menuOf(grid), row(grid, c -> c.getInfoBaseConnectionShort().getConnId() == 11), "Удалить");
        click(_get(MessageDialog.class), "Удалить");
        assertTrue(_get(AuthorizationDialog.class).getHeaderH3().getText().startsWith("Аутентификация в информационной базе"));
        login("Администратор", "123");
        assertTrue(notified("Соединение успешно удалено"));
        // The count comes from the agent, so it goes from four connections to three.
        assertEquals(3, helper.getConnectionsShort(config(), CLUSTER).size());
    }

    @Test // job 28: the infobase's details asked for after its login reach the rows already shown
    void infobaseConnectionDetailsShowAfterLogin() throws Exception {
        connected();
        // Opening buh's own connections node asks for buh's login straight away.
        select(cl("Информационные базы", "buh", "Соединения"));
        Grid<InfoBaseConnectionFullInfo> grid = grid(ConnectionsGrid.class);
        AtomicBoolean refreshed = new AtomicBoolean();
        // The listener records whether the data provider was refreshed when the login completed.
        grid.getDataProvider().addDataProviderListener(e -> refreshed.set(true));
        login("Администратор", "123");
        assertTrue(refreshed.get());
        // The DB connection column is found by its key and turned into a position in the formatted
        // row; once buh's details arrive, the first row must show 2345 there.
        assertEquals("2345", _getFormattedRow(grid, 0).get(grid.getColumns().indexOf(grid.getColumnByKey("Соединение с СУБД"))));
    }

    @Test // job 29
    void locksGridJoinsSessions() throws Exception {
        connected();
        select(cl("Информационные базы", "buh", "Блокировки"));
        Grid<?> grid = grid(LocksGrid.class);
        // buh has two locks. The first row must contain buh, PC-01, Тонкий клиент (thin client)
        // and 1560, values the lock row can only show once joined with its session.
        assertEquals(2, _size(grid));
        List<String> row = _getFormattedRow(grid, 0);
        assertTrue(row.containsAll(List.of("buh", "PC-01", "Тонкий клиент", "1560")), row.toString());
    }
}
