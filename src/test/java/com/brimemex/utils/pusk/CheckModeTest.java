/*
 * Runs Application.main in check mode on a properties file written to a temporary directory, then
 * asserts on the captured standard output or on the InvalidLogFilePathException it throws.
 */
package com.brimemex.utils.pusk;

import com.brimemex.utils.pusk.exceptions.InvalidLogFilePathException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** B0 job 2: Application.main in check mode validates the log settings of a properties file, without Spring */
@ExtendWith(OutputCaptureExtension.class)
class CheckModeTest {
    @TempDir Path dir;

    private void check(String properties) throws Exception {
        Path file = dir.resolve("pusk.properties");
        Files.writeString(file, properties);
        // The optional: prefix lets a missing file pass the import, which the absent-file test
        // relies on.
        Application.main(new String[]{"CHECK", "--spring.config.import=optional:" + file});
    }

    @Test // job 2
    void printsWhereTheLogGoes(CapturedOutput out) throws Exception {
        // The printed message appends .log to the file name.
        check("logging.file.path=/var/log/pusk\nlogging.file.name=pusk\n");
        assertTrue(out.getOut().contains("Вывод информации в лог-файл будет осуществляться в каталог /var/log/pusk в файл с именем pusk.log"));
    }

    @Test
    void syslogSkipsThePathChecks(CapturedOutput out) throws Exception {
        // With syslog enabled, the quoted path is not rejected.
        check("send.log.to.syslog=true\nlogging.file.path=\"bad\"\n");
        assertTrue(out.getOut().contains("Вывод информации будет осуществляться в syslog"));
    }

    @Test
    void quotesAndSingleBackslashesAreRefused(CapturedOutput out) throws Exception {
        assertTrue(assertThrows(InvalidLogFilePathException.class, () -> check("logging.file.path=\"/var/log\"\n"))
                .getMessage().contains("содержит кавычки"));
        // The Java literal writes C:\log to the file, a lone backslash, which is refused.
        assertTrue(assertThrows(InvalidLogFilePathException.class, () -> check("logging.file.path=C:\\log\n"))
                .getMessage().contains("неэкранированные символы"));
        // Doubled in the file as C:\\log, the path is accepted and printed unchanged.
        check("logging.file.path=C:\\\\log\nlogging.file.name=info\n");
        assertTrue(out.getOut().contains("в каталог C:\\\\log в файл"));
    }

    @Test
    void missingFileFallsBackToDefaults(CapturedOutput out) throws Exception {
        // A lowercase mode name is accepted too.
        Application.main(new String[]{"check", "--spring.config.import=optional:" + dir.resolve("absent.properties")});
        assertTrue(out.getOut().contains("Не найден файл с параметрами '" + dir.resolve("absent.properties")));
        // With no file, the defaults print as ../log and ./info.log.
        assertTrue(out.getOut().contains("в каталог ../log в файл с именем ./info.log"));
    }

    @Test // a file that sets no log location keeps the defaults
    void fileWithoutLogSettingsKeepsDefaults(CapturedOutput out) throws Exception {
        check("server.port=8080\n");
        // The captured output serves as the failure message.
        assertTrue(out.getOut().contains("в каталог ../log в файл с именем ./info.log"), out.getOut());
    }
}
