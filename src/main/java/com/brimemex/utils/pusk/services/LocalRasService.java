/*
 * Starts and stops a local RAS process for a ServerConfig, so the agent can be reached through a
 * RAS on this machine. runLocalRAS validates the port and executable path, then launches "ras
 * cluster -p <rasPort> host:agentPort". It stores the Process in the config and polls the merged
 * output for up to ten seconds for the startup line. After that, a daemon thread keeps draining
 * the output. disconnectLocalRAS reads the stored Process, stops its children and the process
 * itself, and clears the field.
 */
package com.brimemex.utils.pusk.services;

import com.brimemex.utils.pusk.exceptions.IncorrectDataException;
import com.brimemex.utils.pusk.exceptions.UnknownException;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class LocalRasService {
    private final Logger LOGGER;
    /**
     * Milliseconds, compared against System.currentTimeMillis in the startup loop.
     */
    private static final long RAS_START_TIMEOUT = 10_000;

    /**
     * Safe to call repeatedly: a null or already-exited process only produces a debug log. An
     * exited process is not cleared from the config.
     */
    public void disconnectLocalRAS(ServerConfig serverConfig) {
        if (serverConfig.getLocalRASProcess() == null) {
            LOGGER.debug("Local RAS is null for " + serverConfig.getServerKey());
            return;
        }
        if (serverConfig.getLocalRASProcess().isAlive()) {
            // Direct children are signalled first, because destroying the parent does not by
            // itself reach them.
            serverConfig.getLocalRASProcess().children().forEach(child -> child.destroy());
            destroyProcess(serverConfig.getLocalRASProcess());
            serverConfig.setLocalRASProcess(null);
            LOGGER.debug("Local RAS has been shut down on " + serverConfig.getServerKey());
        } else {
            LOGGER.debug("Local RAS was already shut down on " + serverConfig.getServerKey());
        }
    }

    /**
     * Requests a normal termination, waits up to 3 seconds, then forces termination. An interrupt
     * during the wait also forces termination and restores the thread's interrupt flag.
     */
    private void destroyProcess(Process process) {
        LOGGER.debug("Terminating ras process");
        process.destroy();
        try {
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException ex) {
            LOGGER.error("Error terminating ras process: the operation has timed out", ex);
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    public boolean runLocalRAS(ServerConfig serverConfig) throws UnknownException {
        // A zero port is treated as unconfigured.
        if (serverConfig.getRasPort() == 0) {
            LOGGER.error("Unable to run RAS process; either version or port is incorrect");
            throw new IncorrectDataException("Неверно заполнены или версия, или порт");
        }
        String localRasPath = serverConfig.getRasFilePath();
        if (localRasPath == null || !new File(localRasPath).exists()) {
            LOGGER.error("Failed to determine ras location");
            throw new IncorrectDataException("Не удалось определить путь к ras");
        }
        // Example: path /opt/ras, rasPort 1545, host srv, agentPort 1540 give [/opt/ras, cluster,
        // -p, 1545, srv:1540].
        String[] cmdArray = new String[5];
        cmdArray[0] = localRasPath;
        cmdArray[1] = "cluster";
        cmdArray[2] = "-p";
        cmdArray[3] = Integer.toString(serverConfig.getRasPort());
        cmdArray[4] = serverConfig.getAgentHost() + ":" + serverConfig.getAgentPort();
        Process rasProcess = null;
        try {
            // Merging stderr into stdout lets the single stream below capture error output during
            // startup too.
            rasProcess = new ProcessBuilder(cmdArray).redirectErrorStream(true).start();
        } catch (IOException ex) {
            LOGGER.error("Error starting ras: " + localRasPath, ex);
            throw new UnknownException(ex.getMessage());
        }
        // Stored before startup is confirmed, so the process stays reachable for
        // disconnectLocalRAS even when the timeout exception below is thrown.
        serverConfig.setLocalRASProcess(rasProcess);
        InputStream rasStdOut = rasProcess.getInputStream();
        byte[] buffer = new byte[128];
        String output = "";
        boolean started = false;
        long startTime = System.currentTimeMillis();
        // Poll RAS output until it reports startup or the timeout expires
        while (System.currentTimeMillis() < startTime + RAS_START_TIMEOUT) {
            try {
                // Reading only when bytes are available keeps read from blocking, so the loop
                // keeps checking the deadline.
                if (rasStdOut.available() > 0) {
                    String s = new String(buffer, 0, rasStdOut.read(buffer));
                    LOGGER.debug("RAS stdout: " + s.trim());
                    output += s;
                    // The check runs on the accumulated output, so a marker split across two reads
                    // of at most 128 bytes still matches.
                    if (output.contains("Remote Administration Server started")) {
                        LOGGER.debug("RAS started in: " + (System.currentTimeMillis() - startTime) + " ms");
                        started = true;
                        break;
                    }
                }
            } catch (IOException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
            // With 100 ms pauses, the loop makes at most about 100 polls in the 10-second window.
            Utils.sleep(100);
        }
        if (!started) {
            LOGGER.error("Error starting RAS: the operation has timed out");
            throw new UnknownException("Не удалось запустить ras для службы 1С (превышено время ожидания запуска)");
        }
        // Keep draining RAS output so that the process does not block on a full pipe
        Thread outputReader = new Thread(() -> {
            try {
                rasStdOut.transferTo(OutputStream.nullOutputStream());
            } catch (IOException ignored) {
            }
        });
        // A daemon thread does not keep the JVM running at shutdown.
        outputReader.setDaemon(true);
        outputReader.start();
        LOGGER.debug("Local RAS is running = " + serverConfig.getLocalRASProcess().isAlive());
        // Reports whether the process is still alive once startup has been seen.
        return serverConfig.getLocalRASProcess().isAlive();
    }

    public LocalRasService(final Logger LOGGER) {
        this.LOGGER = LOGGER;
    }
}
