/*
 * Checks the toolbox above a cluster's connections grid through the UI: quick search with the
 * footer count, per-column search, saved advanced filters and overwriting them by name, hiding
 * columns, and exporting to CSV, XLSX and ODS. Settings are checked both in the grid and in the
 * saved config text. Exported files are taken from the session's resource registry and parsed: CSV
 * as text, XLSX with POI, and ODS as a zip. The last test exports the infobase grid instead.
 */
package com.brimemex.utils.pusk;

import com.brimemex.utils.pusk.views.components.ExportContextMenu;
import com.brimemex.utils.pusk.views.components.SettingsGridWithFilterContextMenu;
import com.brimemex.utils.pusk.views.components.grids.ConnectionsGrid;
import com.brimemex.utils.pusk.model.gridFilter.GridFilters;
import com.brimemex.utils.pusk.views.components.dialogs.MessageDialog;
import com.brimemex.utils.pusk.views.components.grids.filter.FilterDialog;
import com.brimemex.utils.pusk.views.components.grids.filter.FilterLayout;
import com.brimemex.utils.pusk.views.components.grids.filter.NumberValueField;
import com.brimemex.utils.pusk.views.components.grids.filter.TextValueField;
import com.brimemex.utils.pusk.views.model.InfoBaseConnectionFullInfo;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.PredicateEnum;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.listbox.MultiSelectListBox;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;
import com.brimemex.utils.pusk.views.components.grids.InfoBasesGrid;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import java.nio.charset.Charset;
import java.util.Set;

import static com.github.mvysny.kaributesting.v10.GridKt._size;
import static com.github.mvysny.kaributesting.v10.LocatorJ.*;
import static org.junit.jupiter.api.Assertions.*;

/** B8: the grid toolbox of InfoGridLayout, on the cluster's connections list */
class GridToolboxTest extends PuskTest {

    /**
     * Connects, opens the cluster's "Соединения" node and returns its grid, which lists four
     * connections.
     */
    private Grid<InfoBaseConnectionFullInfo> connections() throws Exception {
        connected();
        select(cl("Соединения"));
        return grid(ConnectionsGrid.class);
    }

    private String footer() {
        return _get(_get(ConnectionsGrid.class), Span.class, s -> s.withText("Всего: 4")).getText();
    }

    @Test // job 40
    void quickSearchFiltersRowsAndFooterCountsThem() throws Exception {
        Grid<InfoBaseConnectionFullInfo> grid = connections();
        // Searching for "pc-03" leaves one row, and the footer then shows both the total and the
        // filtered count.
        _setValue(_get(TextField.class, s -> s.withLabel("Поиск")), "pc-03");
        assertEquals(1, _size(grid));
        assertEquals("Всего: 4, отфильтровано: 1", _get(_get(ConnectionsGrid.class), Span.class,
                s -> s.withPredicate(sp -> sp.getText().startsWith("Всего"))).getText());
    }

    @Test // job 41
    void columnSearchIsSavedAndFiltersByColumn() throws Exception {
        Grid<InfoBaseConnectionFullInfo> grid = connections();
        // menuOf returns the context menu of the given type attached to the button.
        SettingsGridWithFilterContextMenu<?> settings = menuOf(_get(Button.class, s -> s.withText("Настроить таблицу")),
                SettingsGridWithFilterContextMenu.class);
        _setValue(_get(settings, Checkbox.class, s -> s.withLabel("Поиск по столбцам")), true);
        // Spaces are removed so the check does not depend on how the JSON is formatted.
        assertTrue(savedConfig().replace(" ", "").contains("\"columnSearch\":true"));
        // The column search field is found as the visible text field whose grandparent's text is
        // the "Компьютер" header.
        _setValue(_get(grid, TextField.class, s -> s.withPredicate(f -> f.isVisible() && f.getParent().get().getParent()
                .get().getElement().getTextRecursively().equals("Компьютер"))), "admin");
        assertEquals(1, _size(grid));
    }

    @Test // job 42
    @SuppressWarnings("unchecked")
    void savedAdvancedFilterIsAppliedAndStored() throws Exception {
        Grid<InfoBaseConnectionFullInfo> grid = connections();
        click("Фильтр");
        FilterDialog dialog = _get(FilterDialog.class);
        _setValue(_get(dialog, TextField.class, s -> s.withLabel("Имя фильтра")), "Клиенты PC");
        _setValue(_get(dialog, ComboBox.class, s -> s.withLabel("Колонка")), "Компьютер");
        _setValue(_get(dialog, ComboBox.class, s -> s.withLabel("Оператор")), PredicateEnum.CONTAIN);
        _setValue(_get(dialog, TextField.class, s -> s.withLabel("Значение")), "PC-");
        click(dialog, "Сохранить и применить");
        // Three of the four connections have "PC-" in the computer column.
        assertEquals(3, _size(grid));
        assertTrue(savedConfig().contains("Клиенты PC"));
    }

    /**
     * Fills only the name, column and operator; no value is entered, which suits FILLED
     * conditions.
     */
    private void saveFilter(String name, String column, PredicateEnum predicate) {
        click("Фильтр");
        FilterDialog dialog = _get(FilterDialog.class);
        _setValue(_get(dialog, TextField.class, s -> s.withLabel("Имя фильтра")), name);
        _setValue(_get(dialog, ComboBox.class, s -> s.withLabel("Колонка")), column);
        _setValue(_get(dialog, ComboBox.class, s -> s.withLabel("Оператор")), predicate);
        click(dialog, "Сохранить и применить");
    }

    @Test // job 42: a filled/not-filled number condition reopens with one value field; a rename overwrites the filter of that name
    @SuppressWarnings("unchecked")
    void savedFilterIsEditedAndOverwritesByName() throws Exception {
        connections();
        saveFilter("B", "Компьютер", PredicateEnum.FILLED);
        click(_get(FilterLayout.class), "Очистить");
        // The filter is cleared between the two saves, so filter A is built only on the
        // "Соединение" column.
        saveFilter("A", "Соединение", PredicateEnum.FILLED);
        click("Фильтр");
        FilterDialog dialog = _get(FilterDialog.class);
        assertEquals(1, _find(dialog, NumberValueField.class).size() + _find(dialog, TextValueField.class).size());
        // Reopening the dialog shows A's single condition, and renaming it to "B" makes the save
        // ask whether to overwrite the stored filter with that name.
        _setValue(_get(dialog, TextField.class, s -> s.withLabel("Имя фильтра")), "B");
        click(dialog, "Сохранить и применить");
        click(_get(MessageDialog.class), "Да");
        // After confirming, only one filter named "B" is stored, and it now holds A's column.
        assertEquals(List.of("B"), helper.getConfig().getConnectionFilters().stream().map(GridFilters::getName).toList());
        assertEquals("Соединение", helper.getConfig().getConnectionFilters().get(0).getFilters().get(0).getColumnKey());
    }

    @Test // job 43
    @SuppressWarnings("unchecked")
    void hiddenColumnIsSaved() throws Exception {
        Grid<InfoBaseConnectionFullInfo> grid = connections();
        SettingsGridWithFilterContextMenu<?> settings = menuOf(_get(Button.class, s -> s.withText("Настроить таблицу")),
                SettingsGridWithFilterContextMenu.class);
        MultiSelectListBox<String> columns = _get(settings, MultiSelectListBox.class);
        // Unchecking a column in the settings list hides it in the grid, and the config records
        // visible false for that key.
        columns.deselect("Компьютер");
        assertFalse(grid.getColumnByKey("Компьютер").isVisible());
        String saved = savedConfig().replace(" ", "").replace("\n", "");
        assertTrue(saved.matches(".*\"key\":\"Компьютер\",\"visible\":false.*"), saved);
    }

    @Test // job 44
    void exportWritesTheVisibleRows() throws Exception {
        connections();
        _setValue(_get(TextField.class, s -> s.withLabel("Поиск")), "pc-03");
        ExportContextMenu<?> export = menuOf(_get(Button.class, s -> s.withText("Экспорт")), ExportContextMenu.class);
        // The menu is opened programmatically; the default file name is the list name followed by
        // date and time digits.
        ContextMenuKt.setOpened(export, true);
        assertTrue(_get(export, TextField.class, s -> s.withLabel("Имя файла")).getValue().matches("Соединения_\\d{8}_\\d{6}"));
        _setValue(_get(export, TextField.class, s -> s.withLabel("Имя файла")), "conn");
        click(export, "Сохранить");
        // The CSV is decoded with the default charset and split on CRLF. The quick search leaves a
        // header and one row, and the header is tab-separated.
        String[] lines = new String(exported("conn.csv"), Charset.defaultCharset()).split("\r\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].contains("Компьютер\t") && lines[1].contains("PC-03"), lines[1]);
        assertTrue(savedConfig().contains("exportSettings"));
    }

    /** The file that the export handed to the browser */
    private static byte[] exported(String name) {
        var registry = VaadinSession.getCurrent().getResourceRegistry();
        return DownloadKt.getResources(registry).values().stream().filter(r -> r.getName().equals(name)).findFirst()
                .map(r -> DownloadKt.downloadResource(registry.getTargetURI(r).toString())).orElseThrow();
    }

    /**
     * Opens the export menu in the given component and sets the file name and type. When columns
     * is null, the column choice is left as it is.
     */
    private ExportContextMenu<?> export(Component in, String fileName, String type, String columns) throws Exception {
        ExportContextMenu<?> export = menuOf(_get(in, Button.class, s -> s.withText("Экспорт")), ExportContextMenu.class);
        ContextMenuKt.setOpened(export, true);
        _setValue(_get(export, TextField.class, s -> s.withLabel("Имя файла")), fileName);
        _setValue(_get(export, ComboBox.class, s -> s.withLabel("Тип файла")), type);
        if (columns != null) _setValue(_get(export, RadioButtonGroup.class), columns);
        click(export, "Сохранить");
        return export;
    }

    @Test // job 44: XLSX and ODS, visible or all columns, a file name is required
    @SuppressWarnings("unchecked")
    void exportFormatsAndColumnChoice() throws Exception {
        Grid<InfoBaseConnectionFullInfo> grid = connections();
        menuOf(_get(Button.class, s -> s.withText("Настроить таблицу")), SettingsGridWithFilterContextMenu.class)
                .getListBox().deselect("Компьютер");
        // An empty file name is rejected with the validation notification.
        export(_get(ConnectionsGrid.class), "", "Электронная таблица Excel (*.xlsx)", null);
        assertTrue(notified("Проверьте корректность введенных данных"));
        export(_get(ConnectionsGrid.class), "visible", "Электронная таблица Excel (*.xlsx)", "Видимых колонок");
        try (var book = new XSSFWorkbook(new ByteArrayInputStream(exported("visible.xlsx")))) {
            var sheet = book.getSheet("Соединения");
            // A last row index of 4 means a header row plus four data rows. The hidden column is
            // absent from the header.
            assertEquals(4, sheet.getLastRowNum());
            assertTrue(java.util.stream.StreamSupport.stream(sheet.getRow(0).spliterator(), false)
                    .noneMatch(c -> c.getStringCellValue().startsWith("Компьютер")));
        }
        Locale locale = Locale.getDefault();
        try { // a JVM whose locale names no country, as with LANG=C.UTF-8
            Locale.setDefault(Locale.ENGLISH);
            export(_get(ConnectionsGrid.class), "all", "Электронная таблица OpenDocument (*.ods)", "Всех колонок");
        } finally {
            Locale.setDefault(locale);
        }
        // The ODS file is a zip archive, and its cell text sits in the content.xml entry.
        // Exporting all columns brings back the hidden "Компьютер" column.
        try (var ods = new ZipInputStream(new ByteArrayInputStream(exported("all.ods")))) {
            String content = "";
            for (var e = ods.getNextEntry(); e != null; e = ods.getNextEntry())
                if (e.getName().equals("content.xml")) content = new String(ods.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(content.contains("Компьютер") && content.contains("ADMIN-PC"), content);
        }
    }

    @Test // job 44: the infobase list always exports all its text columns, without the checkbox columns
    void infobaseExportSkipsComponentColumns() throws Exception {
        connected();
        select(cl("Информационные базы"));
        export(_get(InfoBasesGrid.class), "ib", "Текст Юникод (разделитель - запятые) (*.csv)", null);
        // Only the first CSV line is checked: the header has three text columns and no checkbox
        // columns.
        assertEquals("Имя инфобазы,Описание инфобазы,Имя базы данных", new String(exported("ib.csv"), Charset.defaultCharset()).split("\r\n")[0]);
    }
}
