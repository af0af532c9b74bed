/*
 * Checks how ServerService keeps server connections in config.json inside a folder that is set by
 * reflection. When the file is missing, reading gives an empty server map and does not create the
 * file. A truncated JSON text raises ConfigFileReadException. A server saved by one instance is
 * read back by a fresh instance under the key host:port, so the data must travel through the file
 * and not through memory.
 */
package com.brimemex.utils.pusk;

import com.brimemex.utils.pusk.exceptions.ConfigFileReadException;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.services.ServerService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.test.util.ReflectionTestUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** config.json: ServerService reads it once, writes it on every change */
class ConfigFileTest {
    @TempDir Path dir;

    /**
     * Each call builds a new ServerService and sets its private "catalog" field by reflection,
     * since no Spring context injects it here; two calls in one test share only the folder.
     */
    private ServerService service(Path folder) {
        ServerService service = new ServerService(LoggerFactory.getLogger(ServerService.class));
        ReflectionTestUtils.setField(service, "catalog", folder.toString());
        return service;
    }

    @Test
    void missingFileGivesEmptyConfig() throws Exception {
        // The "config" subfolder does not exist, and the second assertion shows that a plain read
        // leaves it without a config.json.
        assertTrue(service(dir.resolve("config")).getServers().isEmpty());
        assertFalse(Files.exists(dir.resolve("config/config.json")));
    }

    @Test
    void badJsonIsAReadError() throws Exception {
        // An array that is opened but never closed makes parsing fail; the assertion pins the
        // exception's message text.
        Files.writeString(dir.resolve("config.json"), "{\"servers\": [");
        assertEquals("Ошибка преобразования конфиг файла из json",
                assertThrows(ConfigFileReadException.class, () -> service(dir).getCommonConfig()).getMessage());
    }

    @Test
    void savedServerIsReadBack() throws Exception {
        ServerConfig server = new ServerConfig();
        server.setRasHost("ras1");
        server.setRasPort(1545);
        server.setDescription("Описание");
        service(dir).addNewServer(server);
        // The map key joins rasHost and rasPort, here "ras1:1545".
        ServerConfig read = service(dir).getServers().get("ras1:1545");
        assertEquals("Описание", read.getDescription());
    }
}
