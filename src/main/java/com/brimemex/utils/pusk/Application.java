/*
 * Starts the Spring Boot web application, or with a "check" argument only validates log settings
 * from a configuration file without starting Spring. main scans the arguments once, then takes one
 * of the two paths. In check mode, checkLogFilePath reads the file, prints where output will go,
 * or throws when the log directory is malformed. After a normal startup, Spring calls run, which
 * prints a version banner and warns when the imported configuration file is absent.
 */
package com.brimemex.utils.pusk;

import com.brimemex.utils.pusk.exceptions.InvalidLogFilePathException;
import com.brimemex.utils.pusk.utils.RegExp;
import com.brimemex.utils.pusk.utils.Utils;
import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.Push;
import com.vaadin.flow.server.PWA;
import com.vaadin.flow.theme.Theme;

import java.io.File;
import org.apache.commons.lang3.StringUtils;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@Theme(value = "utils")
@PWA(name = "PUSK", shortName = "PUSK", offlinePath = "offline.html", offlineResources = {"./logo/logo full.png"})
@Push
@EnableAsync
public class Application extends SpringBootServletInitializer implements AppShellConfigurator, CommandLineRunner {
    @Value("${application.version}") public String version;
    @Value("${application.build}") public String buildNumber;
    @Value("${application.build.timestamp}") public String buildTimestamp;
    @Value("${user.name}") public String userName;
    // The empty default after the colon keeps this non-null when no import is configured, so run
    // can test it with isEmpty.
    @Value("${spring.config.import:}") public String filePath;

    private static final Logger LOGGER = LoggerFactory.getLogger(Application.class);

    private static final String SEPARATOR = "   |   ";
    private static final String NOT_FOUND_FILE = "Не найден файл с параметрами '%s'. Будут использованы параметры по умолчанию.";
    private static final String NOT_FOUND_LIBRARIES = "ВНИМАНИЕ! В папке 'lib' отсутствуют библиотеки, необходимые для работы ПУСК.\n" +
            "Подробнее о подключении и использовании библиотек - см.документацию...";
    public static void main(String[] args) throws InvalidLogFilePathException {
        boolean isCheckMode = false;
        String configFilePath = "";
        // A later spring.config.import argument overrides an earlier one, and "check" matches in
        // any letter case.
        for (String arg : args) {
            if(arg.equalsIgnoreCase("check")) isCheckMode = true;
            // Example: "--spring.config.import=optional:file:./app.properties" keeps the text
            // after "=" and strips both prefixes, giving "./app.properties". With no "=", indexOf
            // gives -1, so the whole argument is kept.
            if (arg.contains("spring.config.import")) configFilePath = arg.substring(arg.indexOf("=")+1).replaceFirst("^optional:", "").replaceFirst("^file:", "");
        }
        // Check mode never starts Spring, and its exception propagates out of main.
        if(isCheckMode) checkLogFilePath(configFilePath);
        else runApplication(args);
    }

    private static void runApplication(String[] args) {
        try {
            SpringApplication.run(Application.class, args);
        } catch (BeanCreationException e) {
            // A missing class behind bean creation prints the missing-libraries notice. The
            // exception is logged, not rethrown, so main then returns normally.
            if(e.getRootCause() != null && e.getRootCause() instanceof ClassNotFoundException) System.out.println(NOT_FOUND_LIBRARIES);
            LOGGER.error("Ошибка запуска приложения", e);
        }
    }

    private static void checkLogFilePath(String configFilePath) throws InvalidLogFilePathException {
        // These defaults are reported when the file is absent or lacks the logging parameters.
        String logFilePath = "../log";
        String logFileName = "./info";
        if(new File(configFilePath).exists()) {
            String fileContent = Utils.readFile(configFilePath);
            boolean isSyslog = RegExp.getParamValue(fileContent, "send.log.to.syslog=(.+?)(?:\\r|\\n)").equalsIgnoreCase("true");
            // With syslog enabled, the path checks and the final message are skipped.
            if(isSyslog) {
                System.out.println("Вывод информации будет осуществляться в syslog");
                return;
            }

            // defaultIfEmpty keeps the default when the parameter lookup yields an empty value.
            logFilePath = StringUtils.defaultIfEmpty(RegExp.getParamValue(fileContent, "logging.file.path=(.+?)(?:\\r|\\n)"), logFilePath);
            logFileName = StringUtils.defaultIfEmpty(RegExp.getParamValue(fileContent, "logging.file.name=(.+?)(?:\\r|\\n)"), logFileName);
            String errorMessage = null;
            // Only the first failing check is reported: quotes, then a single backslash with no
            // doubled one, then general validity. Example: "C:\logs" fails as unescaped, while
            // "C:\\logs" goes on to isValidPath.
            if(logFilePath.contains("\"")) errorMessage = String.format("ОШИБКА: Путь к каталогу %s содержит кавычки. Кавычек быть не должно (см.документацию)", logFilePath);
            else if(logFilePath.contains("\\") && !logFilePath.contains("\\\\")) errorMessage =
                    String.format("ОШИБКА: Путь к каталогу %s содержит неэкранированные символы. Корректное использование специальных символов описано в документации", logFilePath);
            else if (!Utils.isValidPath(logFilePath)) errorMessage =
                    String.format("ОШИБКА: Путь к каталогу %s не является корректным. Проверьте указанный в параметрах путь!", logFilePath);
            if(errorMessage!=null) throw new InvalidLogFilePathException(errorMessage);

        } else if (!configFilePath.isEmpty()) {
            String message = String.format(NOT_FOUND_FILE, configFilePath);
            System.out.println(message);
        }
        // ".log" is appended to the name, so the default "./info" is shown as "./info.log".
        System.out.println(String.format("Вывод информации в лог-файл будет осуществляться в каталог %s в файл с именем %s", logFilePath, logFileName + ".log"));
    }

    // Spring calls this once the application context has started.
    @Override
    public void run(String... args) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        System.out.println("Started at " + simpleDateFormat.format(new Date()) + SEPARATOR + "v." + version + "." + buildNumber + SEPARATOR + "built at " + buildTimestamp + " by " + userName + ".");
        LOGGER.info("PUSK v." + version + "." + buildNumber + " built at " + buildTimestamp + " by " + userName + ".");
        if(filePath.isEmpty()) return;
        // replace removes every "optional:", while "file:" is removed only as a leading prefix.
        // Example: "optional:file:conf/app.properties" becomes "conf/app.properties".
        filePath = filePath.replace("optional:", "").replaceFirst("^file:", "");
        File file = new File(filePath);
        boolean isFileExist = file.exists();
        if(!isFileExist) {
            // The absolute path resolves a relative name against the working directory, which
            // shows where the file was expected.
            String message = String.format(NOT_FOUND_FILE, file.getAbsolutePath());
            System.out.println(message);
            LOGGER.error(message);
        }
    }
}
