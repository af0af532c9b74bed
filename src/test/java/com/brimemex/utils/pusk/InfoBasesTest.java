/*
 * Runs UI tests of the infobase list, the infobase form, the tree's context-menu actions and group
 * processing, each starting from a fresh connection to this test's own copy of the sample agent.
 * The grid shows short info first and fills each row's full info in the background, so tests call
 * await, which runs the queued UI tasks, until no row still shows its loading text. Most changes
 * are checked twice: by the notification the UI shows and by reading the agent's state back
 * through ServerServiceHelper with config(), the ServerConfig held by the tree node. Infobase buh
 * has users and asks for an infobase login, while zup has none, so several actions are tested down
 * both paths.
 */
package com.brimemex.utils.pusk;

import com._1c.v8.ibis.admin.AgentAdminException;
import com._1c.v8.ibis.admin.IAgentAdminConnection;
import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com._1c.v8.ibis.admin.ISessionInfo;
import com.brimemex.utils.pusk.views.ServerTreeView;
import com.brimemex.utils.pusk.views.components.content.InfoBaseInfo;
import com.brimemex.utils.pusk.views.components.dialogs.AuthorizationDialog;
import com.brimemex.utils.pusk.views.components.dialogs.DeleteInfoBaseDialog;
import com.brimemex.utils.pusk.views.components.dialogs.DraggableDialog;
import com.brimemex.utils.pusk.views.components.dialogs.InfoBasesUpdateDialog;
import com.brimemex.utils.pusk.views.components.dialogs.MessageDialog;
import com.brimemex.utils.pusk.views.components.dialogs.TerminateSessionDialog;
import com.brimemex.utils.pusk.views.components.forms.InfoBaseForm;
import com.brimemex.utils.pusk.views.components.grids.InfoBasesGrid;
import com.brimemex.utils.pusk.views.helpers.AsyncServerServiceHelper;
import com.brimemex.utils.pusk.views.model.InfoBaseInfoWrapper;
import com.brimemex.utils.pusk.views.model.treeItem.InfoBaseTreeItem;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.textfield.TextField;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

import java.util.Set;

import static com.github.mvysny.kaributesting.v10.GridKt.*;
import static com.github.mvysny.kaributesting.v10.LocatorJ.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

/** B4: infobases */
class InfoBasesTest extends PuskTest {

    /**
     * The Grid inside InfoBasesGrid; the lookup by the raw Grid class is what needs the unchecked
     * cast.
     */
    @SuppressWarnings("unchecked")
    private Grid<InfoBaseInfoWrapper> ibGrid() {
        return _get(_get(InfoBasesGrid.class), Grid.class);
    }

    /** The status text or checkbox value of the "sessions denied" cell */
    private String state(int row) {
        // The cell is a Span holding a status text until full info is known, and a Checkbox after
        // that. The method returns the text, or the box's value as a string, for example "false"
        // for zup.
        Component cell = _getCellComponent(ibGrid(), row, "Блокировка начала сеансов");
        return cell instanceof Span ? ((Span) cell).getText() : String.valueOf(((Checkbox) cell).getValue());
    }

    /**
     * With serverLogin set, a server login is stored for the session first, so the list loads down
     * that path.
     */
    private void loadedList(boolean serverLogin) throws Exception {
        if (serverLogin) rememberServerLogin();
        connected();
        select(cl("Информационные базы"));
        // Both rows are polled because each row's full info arrives on its own; await stops after
        // 100 tries of 50 ms, about five seconds.
        await(() -> !state(0).startsWith("Информация") && !state(1).startsWith("Информация"));
    }

    @Test // job 19: zup has no users, buh needs an infobase login
    void infobaseListLoadsFullInfoInBackground() throws Exception {
        // Row 0 is buh, which stays at the authorization-required text, and row 1 is zup, whose
        // checkbox loads unticked.
        loadedList(false);
        assertEquals("buh", _getFormatted(ibGrid(), 0, "Имя инфобазы"));
        assertEquals("Требуется авторизация", state(0));
        assertEquals("false", state(1));
    }

    @Test // job 19: each infobase's full info is asked for once, then the next infobase is loaded
    void fullInfoIsAskedOncePerInfobase() throws Exception {
        // The steps of connected() are done by hand so that the view's async helper can be swapped
        // after the reload and before the server node is selected.
        serverService.addNewServer(server());
        reload();
        ServerTreeView view = _get(ServerTreeView.class);
        // A Mockito mock that delegates to the real helper behaves the same but records calls;
        // verify below defaults to times(1), so it fails if either infobase was asked for twice.
        AsyncServerServiceHelper async = mock(AsyncServerServiceHelper.class,
                delegatesTo(ReflectionTestUtils.getField(view, "asyncServerServiceHelper")));
        ReflectionTestUtils.setField(view, "asyncServerServiceHelper", async);
        select("localhost:" + port);
        login("cladmin", "cladmin");
        select(cl("Информационные базы"));
        await(() -> !state(1).startsWith("Информация"));
        verify(async).getInfoBaseInfo(any(), eq(CLUSTER), eq(BUH));
        verify(async).getInfoBaseInfo(any(), eq(CLUSTER), eq(ZUP));
    }

    @Test // job 20
    void createInfobase() throws Exception {
        connected();
        select(cl());
        // Opens the tree's context menu on the infobases node and clicks the entry whose
        // aria-label is the add-infobase caption.
        menu("Добавить инфобазу", cl("Информационные базы"));
        InfoBaseForm form = _get(InfoBaseForm.class);
        _setValue(_get(form, TextField.class, s -> s.withLabel("Имя")), "trade");
        _setValue(_get(form, TextField.class, s -> s.withLabel("Сервер баз данных")), "localhost");
        _setValue(_get(form, ComboBox.class, s -> s.withLabel("Тип СУБД")), "PostgreSQL");
        _setValue(_get(form, TextField.class, s -> s.withLabel("База данных")), "trade");
        // The dialog is picked by its header among the open DraggableDialogs; a save with all four
        // fields filled must add a tree node named trade.
        click(dialog(DraggableDialog.class, "Добавление новой информационной базы"), "Сохранить");
        assertTrue(notified("Инфобаза успешно добавлена"));
        assertNotNull(node(cl("Информационные базы", "trade")));
    }

    @Test // job 20 checks: required fields, and 1C's own refusal is shown
    void createInfobaseChecks() throws Exception {
        connected();
        select(cl());
        menu("Добавить инфобазу", cl("Информационные базы"));
        DraggableDialog dialog = dialog(DraggableDialog.class, "Добавление новой информационной базы");
        // Saving the empty form must fail validation and keep the same dialog open, since it is
        // used again below.
        click(dialog, "Сохранить");
        assertTrue(notified("Проверьте корректность введенных данных"));
        InfoBaseForm form = _get(InfoBaseForm.class);
        _setValue(_get(form, TextField.class, s -> s.withLabel("Имя")), "buh");
        _setValue(_get(form, TextField.class, s -> s.withLabel("Сервер баз данных")), "localhost");
        _setValue(_get(form, ComboBox.class, s -> s.withLabel("Тип СУБД")), "PostgreSQL");
        // All fields are valid but the name buh is already taken, so the notification expected is
        // the duplicate-name message.
        _setValue(_get(form, TextField.class, s -> s.withLabel("База данных")), "buh2");
        click(dialog, "Сохранить");
        assertTrue(notified("Информационная база с именем «buh» уже существует"));
    }

    /**
     * Selects the infobase node, then switches the InfoBaseInfo tabs to the tab labelled with the
     * infobase's name, which holds its properties form.
     */
    private void openInfoTab(String ib) throws Exception {
        connected();
        select(cl("Информационные базы", ib));
        _get(_get(InfoBaseInfo.class), com.vaadin.flow.component.tabs.Tabs.class)
                .setSelectedTab(_get(_get(InfoBaseInfo.class), Tab.class, s -> s.withLabel(ib)));
    }

    @Test // job 21
    void editInfobaseProperties() throws Exception {
        openInfoTab("zup");
        InfoBaseForm form = _get(InfoBaseForm.class);
        // When an existing infobase is edited its name cannot be changed, so only the description
        // is edited.
        assertTrue(_get(form, TextField.class, s -> s.withLabel("Имя")).isReadOnly());
        _setValue(_get(form, TextField.class, s -> s.withLabel("Описание")), "ЗУП 3");
        click(form, "Сохранить");
        assertTrue(notified("Инфобаза успешно изменена"));
        // The new description is read from the agent, not from the form.
        assertEquals("ЗУП 3", helper.getInfoBaseInfo(config(), CLUSTER, ZUP).getDescr());
    }

    @Test // job 21: an infobase with users asks for a login and marks the tree node
    void infobaseWithUsersAsksForLogin() throws Exception {
        openInfoTab("buh");
        // Opening buh's properties tab brings up the infobase authentication dialog before the
        // form is shown.
        assertEquals("Аутентификация в информационной базе", _get(AuthorizationDialog.class).getHeaderH3().getText());
        login("Администратор", "123");
        assertEquals("buh", _get(_get(InfoBaseForm.class), TextField.class, s -> s.withLabel("Имя")).getValue());
        assertTrue(((InfoBaseTreeItem) node(cl("Информационные базы", "buh"))).isHasAccess());
    }

    @Test // job 21: cancelling an empty login goes back to the sessions tab
    void cancelledInfobaseLoginReturnsToSessions() throws Exception {
        openInfoTab("buh");
        _click(_get(AuthorizationDialog.class).getCancelBtn());
        assertTrue(_get(_get(InfoBaseInfo.class), Tab.class, s -> s.withLabel("Сеансы")).isSelected());
    }

    /**
     * Called after each action, so every check reads zup through the helper again rather than
     * keeping an object from before.
     */
    private IInfoBaseInfo zup() {
        return helper.getInfoBaseInfo(config(), CLUSTER, ZUP);
    }

    @Test // jobs 22 and 23 (zup's full info loads without a login)
    void lockScheduledJobsAndSessionsFromTree() throws Exception {
        // After the list has loaded, the cluster node is selected and the tree menu acts on zup;
        // unlocking must leave scheduled jobs allowed and locking must deny sessions.
        loadedList(true);
        select(cl());
        menu("Разблокировать регламентные задания", cl("Информационные базы", "zup"));
        assertFalse(zup().isScheduledJobsDenied());
        menu("Заблокировать сеансы", cl("Информационные базы", "zup"));
        assertTrue(zup().isSessionsDenied());
    }

    @Test // job 19 with the server login remembered
    void infobaseListLoadsAfterServerLogin() throws Exception {
        // A remembered server login does not stand in for buh's own infobase login.
        loadedList(true);
        assertEquals("Требуется авторизация", state(0));
        assertEquals("false", state(1));
    }

    @Test // job 24
    void groupProcessingUpdatesSelectedInfobases() throws Exception {
        loadedList(true);
        // With no row selected, group processing is refused before any dialog opens.
        click("Групповая обработка...");
        assertTrue(notified("Необходимо выбрать, хотя бы, один элемент"));
        // Row 1 is zup, whose full info loads without a login.
        ibGrid().select(_get(ibGrid(), 1));
        click("Групповая обработка...");
        InfoBasesUpdateDialog dialog = _get(InfoBasesUpdateDialog.class);
        click(dialog, "Выполнить");
        // Running with no block chosen is refused as well.
        assertTrue(notified("Для групповой обработки инфобаз необходимо выбрать хотя бы один блок"));
        _get(dialog, Checkbox.class, s -> s.withLabel("Блокировка начала сеансов")).setValue(true);
        // Every checkbox with an empty label is ticked too, alongside the sessions-lock block.
        for (Checkbox use : _find(dialog, Checkbox.class, s -> s.withLabel(""))) use.setValue(true);
        click(dialog, "Выполнить");
        // A confirmation must be answered Да (yes) before the batch runs.
        click(_get(MessageDialog.class), "Да");
        assertTrue(notified("Все объекты обработаны корректно"));
        assertTrue(zup().isSessionsDenied());
    }

    @Test // job 25
    void deleteInfobase() throws Exception {
        connected();
        select(cl());
        // zup has no users, so deleting it needs no infobase login.
        menu("Удалить инфобазу", cl("Информационные базы", "zup"));
        click(_get(DeleteInfoBaseDialog.class), "Удалить");
        assertTrue(notified("Инфобаза успешно удалена"));
        // Only buh is left, both on the agent and among the children of the tree's infobases node.
        assertEquals(1, helper.getInfoBasesShort(config(), CLUSTER).size());
        assertEquals(1, tree().getTreeData().getChildren(node(cl("Информационные базы"))).size());
    }

    @Test // job 25: an infobase with users asks for its login first
    void deleteInfobaseWithUsersAsksForLogin() throws Exception {
        connected();
        select(cl());
        menu("Удалить инфобазу", cl("Информационные базы", "buh"));
        click(_get(DeleteInfoBaseDialog.class), "Удалить");
        // After the login the drop goes ahead: one infobase remains and _find sees no delete
        // dialog still open.
        login("Администратор", "123");
        assertEquals(1, helper.getInfoBasesShort(config(), CLUSTER).size());
        assertTrue(_find(DeleteInfoBaseDialog.class).isEmpty());
    }

    @Test // job 25: a drop that the agent refuses is reported and the infobase stays
    void refusedDeleteIsReported() throws Exception {
        connected();
        // A Mockito spy on the node's live agent connection throws on dropInfoBase for zup with
        // the last argument 0, and passes every other call to the real connection.
        IAgentAdminConnection refusing = Mockito.spy(config().getAgentConnection());
        Mockito.doThrow(new AgentAdminException("Удаление информационной базы запрещено")).when(refusing).dropInfoBase(CLUSTER, ZUP, 0);
        // The spy replaces the connection held by the node's ServerConfig, so the UI's delete goes
        // through it.
        config().setAgentConnection(refusing);
        select(cl());
        menu("Удалить инфобазу", cl("Информационные базы", "zup"));
        click(_get(DeleteInfoBaseDialog.class), "Удалить");
        assertTrue(notified("Удаление информационной базы запрещено"));
        // No success notification may appear next to the refusal.
        assertFalse(notified("Инфобаза успешно удалена из кластера"));
        assertEquals(2, helper.getInfoBasesShort(config(), CLUSTER).size());
        // The delete dialog stays open, and both infobases remain on the agent.
        assertTrue(_get(DeleteInfoBaseDialog.class).isOpened());
    }

    /**
     * Connects and opens the terminate-sessions dialog from buh's tree context menu.
     */
    private TerminateSessionDialog terminateBuhSessions() throws Exception {
        connected();
        select(cl());
        menu("Завершить сеансы", cl("Информационные базы", "buh"));
        return _get(TerminateSessionDialog.class);
    }

    @Test // job 26
    void terminateAllSessionsOfInfobase() throws Exception {
        click(terminateBuhSessions(), "Удалить");
        assertTrue(notified("Сеансы успешно удалены"));
        assertTrue(helper.getInfoBaseSessions(config(), CLUSTER, BUH).isEmpty());
        // Two sessions still exist in the cluster, so ending buh's sessions left other sessions in
        // place.
        assertEquals(2, helper.getSessions(config(), CLUSTER).size());
    }

    @Test // job 26: only the ticked application kinds are ended; none ticked is refused
    @SuppressWarnings("unchecked")
    void terminateSessionsByApplicationKind() throws Exception {
        TerminateSessionDialog dialog = terminateBuhSessions();
        // The dialog's single CheckboxGroup of application kinds; the lookup by the raw class
        // needs the unchecked cast.
        CheckboxGroup<com.brimemex.utils.pusk.model.AppName> kinds = _get(dialog, CheckboxGroup.class);
        kinds.setValue(Set.of());
        click(dialog, "Удалить");
        assertTrue(notified("Выберите вид приложения"));
        // With only THIN_CLIENT ticked, buh keeps exactly the sessions whose app ids are WebClient
        // and Designer.
        kinds.setValue(Set.of(com.brimemex.utils.pusk.model.AppName.THIN_CLIENT));
        click(dialog, "Удалить");
        assertEquals(Set.of("WebClient", "Designer"), helper.getInfoBaseSessions(config(), CLUSTER, BUH).stream()
                .map(ISessionInfo::getAppId).collect(java.util.stream.Collectors.toSet()));
    }
}
