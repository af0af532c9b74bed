/*
 * Builds a popup form, opened by clicking the target component, that exports the rows of an
 * InfoGridLayout to a tab- or comma-separated CSV, an XLSX or an ODS file. Each time the menu
 * opens, the file name is regenerated and the format and column choice are reloaded from the saved
 * ExportSettings. Pressing save first validates the form through the binder. It then renders the
 * whole file into a byte array, registers that array as a session stream resource and opens its
 * URI in the page. Finally it stores the chosen format and column mode back into the config. All
 * three writers share the same rules: component columns are skipped, headers come from
 * getHeaderString, and values are written as strings with null written as empty.
 */
package com.brimemex.utils.pusk.views.components;

import com.github.jferard.fastods.AnonymousOdsFileWriter;
import com.github.jferard.fastods.OdsDocument;
import com.github.jferard.fastods.OdsFactory;
import com.github.jferard.fastods.Table;
import com.github.jferard.fastods.TableRowImpl;
import com.brimemex.utils.pusk.model.Config;
import com.brimemex.utils.pusk.model.ExportColumnType;
import com.brimemex.utils.pusk.model.ExportSettings;
import com.brimemex.utils.pusk.views.components.grids.InfoGridLayout;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.ColumnPart;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;
import com.vaadin.flow.server.StreamRegistration;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.server.VaadinSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportContextMenu<T> extends ContextMenu {

    /**
     * Source of the grid columns, their ColumnPart descriptions and the items to export; it is
     * read fresh on every export.
     */
    private final InfoGridLayout<T> infoGridLayout;
    private TextField fileName = new TextField("Имя файла");
    private ComboBox<String> fileType = new ComboBox("Тип файла");
    private Button saveBtn = new Button("Сохранить");
    private Button cancelBtn = new Button("Отмена");
    private RadioButtonGroup<String> radioGroup = new RadioButtonGroup<>();
    /**
     * Validates the name and type fields before saving; FileSettings only supplies the getter and
     * setter pairs.
     */
    private BeanValidationBinder<FileSettings> binder;
    /**
     * The four format labels serve as the combo box items and as the keys switched on in
     * getFileName and getBytes, so a new format must be added in all three places.
     */
    private List<String> fileTypes;
    private String tableName;
    private final ServerServiceHelper serverServiceHelper;
    /**
     * The format labels below are also the values saved as the export type, so renaming one makes
     * older saved settings fail the binder's validator.
     */
    private static final String COMMA_CSV = "Текст Юникод (разделитель - запятые) (*.csv)";
    private static final String TAB_CSV = "Текст Юникод (разделитель - табуляция) (*.csv)";
    private static final String XLSX = "Электронная таблица Excel (*.xlsx)";
    private static final String ODS = "Электронная таблица OpenDocument (*.ods)";
    private static final String ALL_COLUMNS = "Всех колонок";
    private static final String VISIBLE_COLUMNS = "Видимых колонок";

    public ExportContextMenu(ServerServiceHelper serverServiceHelper, Component target,
                             String tableName, InfoGridLayout<T> infoGridLayout, boolean isConfigureColumns) {
        super(target);
        this.serverServiceHelper = serverServiceHelper;
        this.tableName = tableName;
        this.infoGridLayout = infoGridLayout;
        // Opens the menu on a plain click of the target, not only on right-click.
        this.setOpenOnClick(true);
        configureBinder();

        // Defaults are reapplied on every open, not once, so the timestamp in the file name is
        // current and values left over from a cancelled form are overwritten.
        addOpenedChangeListener(e -> {
            if (!e.isOpened()) {
                return;
            }
            setDefaultValue(serverServiceHelper, tableName);
        });

        fileTypes = Arrays.asList(TAB_CSV, COMMA_CSV, XLSX, ODS);
        fileType.setItems(fileTypes);
        radioGroup.setLabel("Сделать выгрузку");
        radioGroup.setItems(VISIBLE_COLUMNS, ALL_COLUMNS);
        radioGroup.setValue(VISIBLE_COLUMNS);

        if (!isConfigureColumns) {
            radioGroup.setVisible(false);
            radioGroup.setValue(ALL_COLUMNS);
        }

        saveBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

        fileName.setWidthFull();
        fileType.setWidthFull();
        configureBtns();
        HorizontalLayout btnLayout = new HorizontalLayout(cancelBtn, saveBtn);
        btnLayout.getStyle().set("padding", "8px 0px");
        btnLayout.setWidthFull();
        btnLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        VerticalLayout verticalLayout = new VerticalLayout(fileName, fileType, radioGroup, btnLayout);
        verticalLayout.setSpacing(false);
        verticalLayout.setPadding(false);
        verticalLayout.getStyle().set("padding", "0px 16px");
        verticalLayout.setWidth("450px");
        this.add(verticalLayout);
    }

    /**
     * Builds the default name from the table name and the current time: table "orders" gives
     * "orders_" followed by an eight-digit date, an underscore and a six-digit time. The saved
     * type is applied as is; an unknown one is rejected only by the binder when saving. Without
     * saved settings, the form falls back to tab-separated CSV with visible columns.
     */
    private void setDefaultValue(ServerServiceHelper serverServiceHelper, String tableName) {
        ExportSettings exportSettings = serverServiceHelper.getConfig().getExportSettings();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        fileName.setValue(tableName + "_" + simpleDateFormat.format(new Date()));
        if (exportSettings != null) {
            fileType.setValue(exportSettings.getType());
            radioGroup.setValue(ExportColumnType.ALL.equals(exportSettings.getExportColumnType())
                    ? ALL_COLUMNS : VISIBLE_COLUMNS);
        } else {
            fileType.setValue(TAB_CSV);
            radioGroup.setValue(VISIBLE_COLUMNS);
        }
    }

    /**
     * The type must be non-empty and one of fileTypes; the name only has to be non-empty, because
     * getFileName appends its extension later.
     */
    private void configureBinder() {
        binder = new BeanValidationBinder<>(FileSettings.class);
        binder.forField(fileName)
                .asRequired("Обязательное поле")
                .bind(FileSettings::getFileName, FileSettings::setFileName);

        binder.forField(fileType)
                .withValidator(i -> fileTypes.contains(i), "Неверное значение")
                .asRequired("Обязательное поле")
                .bind(FileSettings::getFileType, FileSettings::setFileType);
    }

    /**
     * Appends the extension that matches the chosen format, so both CSV variants end in .csv; any
     * value outside the four labels gets the fixed fallback name with no extension.
     */
    private String getFileName() {
        switch (fileType.getValue()) {
            case TAB_CSV, COMMA_CSV:
                return fileName.getValue() + ".csv";
            case XLSX:
                return fileName.getValue() + ".xlsx";
            case ODS:
                return fileName.getValue() + ".ods";
            default:
                return "Без имени";
        }
    }

    private void configureBtns() {
        saveBtn.addClickListener(e -> {
            // The check runs before any bytes are built, so an invalid form produces no download
            // and leaves the menu open with the saved settings untouched.
            binder.validate();
            if (!binder.isValid()) {
                ViewUtil.showErrorNotification("Проверьте корректность введенных данных");
                return;
            }
            // The file is rendered once here, and the stream factory below wraps the same array,
            // so every read of the resource serves identical content.
            byte[] bytes = getBytes();
            StreamResource streamResource =
                    new StreamResource(getFileName(), () -> new ByteArrayInputStream(bytes));
            // Registering the resource ties it to the current session and yields a URI the browser
            // can fetch; opening that URI starts the download named by getFileName.
            StreamRegistration registration = VaadinSession.getCurrent().getResourceRegistry().registerResource(streamResource);
            UI.getCurrent().getPage().open(registration.getResourceUri().toString());
            // Settings are saved only after validation passes, so the next open preselects this
            // format and column mode.
            saveExportSettings();
            close();
        });
        cancelBtn.addClickListener(e -> close());
    }

    /**
     * On first use, creates an ExportSettings object and attaches it to the config; it then
     * overwrites the type label and column mode and persists the config.
     */
    private void saveExportSettings() {
        Config config = serverServiceHelper.getConfig();
        ExportSettings exportSettings = config.getExportSettings();

        if (exportSettings == null) {
            exportSettings = new ExportSettings();
            config.setExportSettings(exportSettings);
        }

        exportSettings.setType(fileType.getValue());
        exportSettings.setExportColumnType(ALL_COLUMNS.equals(radioGroup.getValue()) ? ExportColumnType.ALL : ExportColumnType.VISIBLE);
        serverServiceHelper.saveConfig();
    }

    /**
     * Takes column keys in grid order, either all grid columns or only the visible ones. It then
     * drops every column whose ColumnPart is marked as a component. Every key must have an entry
     * in getColumnsParts, otherwise the lookup yields null and the filter fails.
     */
    private byte[] getBytes() {
        List<String> columns;
        if (ALL_COLUMNS.equals(radioGroup.getValue())) {
            columns = infoGridLayout.getGridColumns().stream()
                    .map(c -> c.getKey()).toList();
        } else {
            columns = infoGridLayout.getGridColumns().stream()
                    .filter(v -> v.isVisible())
                    .map(c -> c.getKey()).toList();
        }

        List<String> columnsWithoutComponents = columns.stream().filter(c -> {
            ColumnPart columnPart = infoGridLayout.getColumnsParts().get(c);
            return !columnPart.isComponent();
        }).toList();

        byte[] bytes;
        switch (fileType.getValue()) {
            // TDF separates fields with tabs and DEFAULT uses commas; both formats receive the
            // same column list.
            case TAB_CSV:
                bytes = getCSVByteArray(columnsWithoutComponents, CSVFormat.TDF);
                break;
            case COMMA_CSV:
                bytes = getCSVByteArray(columnsWithoutComponents, CSVFormat.DEFAULT);
                break;
            case XLSX:
                bytes = getExcelByteArray(new SXSSFWorkbook(), columnsWithoutComponents);
                break;
            case ODS:
                bytes = getODSByteArray(columnsWithoutComponents);
                break;
            // After validation the value is one of the four labels, so this branch only completes
            // the switch.
            default:
                bytes = new byte[0];
        }

        return bytes;
    }

    /**
     * Writes headers in row 0 and item i in row i + 1, with every value as a string cell, into a
     * table named after tableName, then saves the document to memory. Any exception shows an error
     * notification and yields an empty array.
     */
    private byte[] getODSByteArray(List<String> columns) {
        try {
            OdsFactory odsFactory = OdsFactory.create(java.util.logging.Logger.getLogger(OdsFactory.class.getName()), new Locale("ru", "RU"));
            AnonymousOdsFileWriter writer = odsFactory.createWriter();
            OdsDocument document = writer.document();
            Table table = document.addTable(tableName);

            TableRowImpl row = table.getRow(0);

            for (int i = 0; i < columns.size(); i++) {
                row.getOrCreateCell(i).setStringValue(getHeaderString(columns.get(i)));
            }

            List<T> items = infoGridLayout.getGridItems();

            for (int i = 0; i < items.size(); i++) {
                T item = items.get(i);
                row = table.getRow(i + 1);
                for (int j = 0; j < columns.size(); j++) {
                    String column = columns.get(j);
                    ColumnPart columnPart = infoGridLayout.getColumnsParts().get(column);
                    Object value = columnPart.getColumnProvider().apply(item);
                    if (value == null) {
                        row.getOrCreateCell(j).setStringValue("");
                    } else {
                        row.getOrCreateCell(j).setStringValue(String.valueOf(value));
                    }
                }
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();

            writer.save(output);

            return output.toByteArray();

        } catch (Exception e) {
            ViewUtil.showErrorNotification("Ошибка экспорта данных");
            return new byte[0];
        }
    }

    /**
     * Writes one header record and then one record per grid item through a UTF-8 writer into
     * memory; an IOException shows an error notification and returns an empty array.
     */
    private byte[] getCSVByteArray(List<String> columns, CSVFormat format) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
            CSVPrinter csvPrinter = new CSVPrinter(writer, format);
            csvPrinter.printRecord(columns.stream().map(c -> getHeaderString(c)).toArray());
            List<T> items = infoGridLayout.getGridItems();

            for (T item : items) {
                List<String> records = new ArrayList<>();
                columns.forEach(k -> {
                    ColumnPart columnPart = infoGridLayout.getColumnsParts().get(k);
                    Object value = columnPart.getColumnProvider().apply(item);
                    if (value == null) {
                        records.add("");
                    } else {
                        records.add(String.valueOf(value));
                    }
                });

                csvPrinter.printRecord(records);
            }
            // Flushing pushes the printer's and the encoder's buffered text into the byte stream;
            // without it the array read next could be empty or cut short.
            csvPrinter.flush();

            return output.toByteArray();
        } catch (IOException e) {
            ViewUtil.showErrorNotification("Ошибка экспорта данных");
            return new byte[0];
        }
    }

    /**
     * Looks up the column's ColumnPart and appends its tooltip type after a comma, so key "Price"
     * with tooltip type X becomes "Price, X"; without a tooltip type the key is returned
     * unchanged.
     */
    private String getHeaderString(String header) {
        ColumnPart columnPart = infoGridLayout.getColumnsParts().get(header);
        if (columnPart.getTooltipType() != null) {
            return header + ", " + columnPart.getTooltipType().toString();
        }
        return header;
    }

    /**
     * Fills a sheet named after tableName with headers in row 0 and item i in row i + 1, all as
     * string cells with null written as empty. The try-with-resources closes the book after
     * writing. On IOException a notification is shown and the buffer's current contents are still
     * returned.
     */
    public byte[] getExcelByteArray(Workbook book, List<String> columns) {
        Sheet sheet = book.createSheet(tableName);
        org.apache.poi.ss.usermodel.Row headerRow = sheet.createRow(0);

        for (int i = 0; i < columns.size(); i++) {
            Cell cell = headerRow.createCell(i);
            String header = columns.get(i);
            cell.setCellValue(getHeaderString(header));
        }

        List<T> items = infoGridLayout.getGridItems();

        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            org.apache.poi.ss.usermodel.Row row = sheet.createRow(i + 1);

            for (int j = 0; j < columns.size(); j++) {
                String column = columns.get(j);
                ColumnPart columnPart = infoGridLayout.getColumnsParts().get(column);
                Cell cell = row.createCell(j);
                Object value = columnPart.getColumnProvider().apply(item);
                if (value == null) {
                    cell.setCellValue("");
                } else {
                    cell.setCellValue(String.valueOf(value));
                }
            }
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (book) {
            book.write(bos);
        } catch (IOException e) {
            ViewUtil.showErrorNotification("Ошибка экспорта данных");
        }
        return bos.toByteArray();
    }

    /**
     * Bean type that gives the binder typed getter and setter pairs for the name and type fields.
     */
    private static class FileSettings {
        private String fileName;
        private String fileType;

        public void setFileName(final String fileName) {
            this.fileName = fileName;
        }

        public void setFileType(final String fileType) {
            this.fileType = fileType;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileType() {
            return fileType;
        }
    }

}
