/*
 * Runs UI tests, through Karibu and the Spring context that PuskTest prepares, for the application
 * start, the header's logo, about and settings buttons, and the settings dialog. The start is
 * checked from captured console output after the parameters file is pointed at a path that does
 * not exist. Each header test finds an icon by an attribute, clicks it and inspects what opens.
 * Settings are checked two ways: by a save whose values are read back after the service's cached
 * commonConfig is cleared, and by a refused save whose cancel must undo the theme already applied
 * as a preview.
 */
package com.brimemex.utils.pusk;

import com.brimemex.utils.pusk.model.Size;
import com.brimemex.utils.pusk.views.components.content.MainInfo;
import com.brimemex.utils.pusk.views.components.content.Statistics;
import com.brimemex.utils.pusk.views.components.dialogs.AboutDialog;
import com.brimemex.utils.pusk.views.components.dialogs.MessageDialog;
import com.brimemex.utils.pusk.views.components.dialogs.SettingsDialog;
import com.brimemex.utils.pusk.views.components.html.AboutInfoHtml;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.textfield.TextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.util.ReflectionTestUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.github.mvysny.kaributesting.v10.ButtonKt._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ.*;
import static org.junit.jupiter.api.Assertions.*;

/** B0 job 1 and B1: start, header, start page, about, settings */
@ExtendWith(OutputCaptureExtension.class)
class HeaderTest extends PuskTest {
    /**
     * The Application bean itself; its run() is called directly, after reflection has replaced its
     * private filePath field.
     */
    @Autowired Application application;

    @Test // job 1
    void normalStartPrintsVersionAndMissingParametersFile(CapturedOutput output) {
        // No such file exists in the working directory, so the start must report that the
        // parameters file is not found, giving its path resolved to an absolute one.
        ReflectionTestUtils.setField(application, "filePath", "optional:no-such.properties");
        application.run();
        // With (?s) the .* parts span lines, so the banner may sit anywhere in the output: start
        // timestamp, version 1.0.1 and build details, each joined by three spaces, a bar and three
        // spaces; the output itself is the failure message.
        assertTrue(output.getOut().matches("(?s).*Started at \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d   \\|   v\\.1\\.0\\.1   \\|   built at .+ by .+\\..*"), output.getOut());
        assertTrue(output.getOut().contains("Не найден файл с параметрами '" + Path.of("no-such.properties").toAbsolutePath()));
    }

    @Test // job 3
    void logoLeadsBackToStartPage() throws Exception {
        connected();
        // at() with no names is just this test's server node; fetching Statistics proves the
        // content changed before the logo is clicked.
        select(at());
        _get(Statistics.class);
        // The logo is found by its alt text; clicking it must bring back MainInfo, recognised by
        // the text of its link.
        _click(_get(Image.class, s -> s.withAttribute("alt", "Acme Systems")));
        assertEquals("company.example", _get(_get(MainInfo.class), Anchor.class).getText());
    }

    @Test // job 4 (Karibu binds @Id("system_info") from the front end's about-info template)
    void aboutShowsVersion() throws Exception {
        // The about button is the icon whose icon attribute is custom-icon:info; the version Span
        // is read through the private systemInfo field by reflection.
        _click(_get(Icon.class, s -> s.withAttribute("icon", "custom-icon:info")));
        AboutDialog about = _get(AboutDialog.class);
        Span version = (Span) ReflectionTestUtils.getField(_get(about, AboutInfoHtml.class), "systemInfo");
        assertEquals("Версия: 1.0.1", version.getText());
    }

    /**
     * Opens the settings dialog through the header's cog icon; both settings tests start here.
     */
    private SettingsDialog settings() {
        _click(_get(Icon.class, s -> s.withAttribute("icon", "vaadin:cog")));
        return _get(SettingsDialog.class);
    }

    @Test // job 5
    @SuppressWarnings("unchecked")
    void settingsSaveThemeAndSize() throws Exception {
        SettingsDialog dialog = settings();
        // The dark theme reaches the UI's theme list at once, before anything is saved.
        click(dialog, "Темная тема");
        assertTrue(UI.getCurrent().getElement().getThemeList().contains("dark"));
        _setValue(_get(dialog, ComboBox.class, s -> s.withLabel("Вариант интерфейса")), Size.NORMAL);
        click(dialog, "Сохранить");
        // _get fails unless exactly one dialog asks whether to reload the page now, so this line
        // also asserts that the save went through.
        _get(MessageDialog.class, s -> s.withPredicate(d -> d.getElement().getTextRecursively()
                .contains("Для применения новых параметров перезагрузить страницу сейчас?")));
        // Clearing the cached config means the values below do not simply come from the object
        // that is left in memory.
        ReflectionTestUtils.setField(serverService, "commonConfig", null);
        assertTrue(serverService.getCommonConfig().getStyleSettings().isDarkTheme());
        assertEquals(Size.NORMAL, serverService.getCommonConfig().getStyleSettings().getSize());
    }

    @Test // job 5 checks: a missing folder is refused, an unsaved theme is reverted
    void settingsRefuseMissingFolderAndRevertTheme() throws Exception {
        SettingsDialog dialog = settings();
        // A folder that does not exist must fail validation; the theme is toggled as well so the
        // later cancel can be checked.
        _setValue(_get(dialog, TextField.class, s -> s.withLabel("Каталог расположения файлов 1С для 64-битной системы")), "/no/such/dir");
        click(dialog, "Темная тема");
        click(dialog, "Сохранить");
        assertTrue(notified("Проверьте корректность введенных данных"));
        // configDir is this test's own temporary folder, so no config.json there means the refused
        // save wrote nothing.
        assertFalse(Files.exists(configDir.resolve("config.json")));
        click(dialog, "Отмена");
        // Cancel after a refused save must take back the previewed dark theme.
        assertFalse(UI.getCurrent().getElement().getThemeList().contains("dark"));
    }
}
