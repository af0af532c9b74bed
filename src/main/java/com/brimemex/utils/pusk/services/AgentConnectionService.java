/*
 * Opens and closes the agent administration connection kept inside a ServerConfig. connectToServer
 * returns early if a connection already exists. It starts a local server first when the config
 * asks for one, then connects through localhost or else through the configured host.
 * connectToAgent writes the connector, connection and agent version back into the config. On
 * failure the partly opened connection and the local server are torn down before a
 * ConnectionException is raised. disconnectFromAgent stops the local server and then closes the
 * connection.
 */
package com.brimemex.utils.pusk.services;

import com._1c.v8.ibis.admin.client.AgentAdminConnectorFactory;
import com._1c.v8.ibis.admin.client.IAgentAdminConnectorFactory;
import com.brimemex.utils.pusk.exceptions.ConnectionException;
import com.brimemex.utils.pusk.exceptions.NotFoundConnectionException;
import com.brimemex.utils.pusk.exceptions.UnknownException;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.utils.Utils;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AgentConnectionService {

    private final LocalRasService localRasService;
    private final Logger LOGGER;

    public void connectToServer(ServerConfig serverConfig) throws UnknownException {

        if (Utils.isConnected(serverConfig)){
            return; // Если соединение уже выполнено, выходим.
        }

        if (serverConfig.isUseLocalRas()) {
            localRasService.runLocalRAS(serverConfig);
        }

        // A locally started server is always reached on localhost, so rasHost is ignored then; the
        // port still comes from rasPort.
        final String currentRasHost = serverConfig.isUseLocalRas() ? "localhost" : serverConfig.getRasHost();

        try {
            // 20 is passed through as the timeout for createConnector.
            connectToAgent(serverConfig, currentRasHost, serverConfig.getRasPort(), 20);
        }catch (Exception excp){
            LOGGER.error("Error connecting to server " + serverConfig.getServerKey(), excp);
            // Errors from closing are swallowed so the original failure is what gets reported. The
            // field is cleared so the config no longer holds the failed connection.
            if (serverConfig.getAgentConnection() != null) {
                try { serverConfig.getAgentConnector().close(serverConfig.getAgentConnection()); } catch (Exception ignored) { }
                serverConfig.setAgentConnection(null);
            }
            if (serverConfig.isUseLocalRas()) {
                localRasService.disconnectLocalRAS(serverConfig);
            }
            throw new ConnectionException(excp.getMessage());
        }

    }

    public void disconnectFromAgent(ServerConfig serverConfig) throws ConnectionException {

        // Unlike connecting, this is not a no-op: calling it without a connection throws.
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }

        LOGGER.debug("Disconnecting from server " + serverConfig.getServerKey());

        if (serverConfig.isUseLocalRas()) {
            localRasService.disconnectLocalRAS(serverConfig);
        }

        try {
            serverConfig.getAgentConnector()
                    .close(serverConfig.getAgentConnection());
            // The connection is cleared only after close succeeds. If close throws, the config
            // keeps it and the error text is wrapped.
            serverConfig.setAgentConnection(null);
        } catch (Exception excp) {
            throw new ConnectionException("Error disconnecting from server " + serverConfig.getServerKey() + ": " + excp.getLocalizedMessage());
        }

        LOGGER.debug("Server " + serverConfig.getServerKey() + " is successfully disconnected");

    }


    void connectToAgent(ServerConfig serverConfig, String address, int port, long timeout) {
        LOGGER.debug("Connecting to server " + serverConfig.getServerKey());


        IAgentAdminConnectorFactory factory = new AgentAdminConnectorFactory();
        // The connector is stored on the config before connecting, because both teardown paths
        // close the connection through it.
        serverConfig.setAgentConnector(factory.createConnector(timeout));

        serverConfig.setAgentConnection(serverConfig.getAgentConnector()
                .connect(address, port));
        serverConfig.setAgentVersion(serverConfig.getAgentConnection().getAgentVersion());

        LOGGER.debug("Server " + serverConfig.getServerKey() + " is now connected");

    }

}
