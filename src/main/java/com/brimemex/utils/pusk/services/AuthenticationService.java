/*
 * Logs in to a server agent, then to each configured cluster and to the infobases under it, all
 * through the agent connection held by the server config. makeAuthorization sets the order: the
 * agent login runs first, then each cluster's login, then one addAuthentication call for each
 * stored infobase credential of that cluster. The agent and cluster logins first try the given
 * credentials. If those are null or fail, they retry once with an empty login and password before
 * throwing. The caller tolerates only the agent failure; a cluster or infobase failure propagates
 * and stops all remaining clusters.
 */
package com.brimemex.utils.pusk.services;

import com._1c.v8.ibis.admin.AgentAdminException;
import com.brimemex.utils.pusk.exceptions.AgentAuthenticationException;
import com.brimemex.utils.pusk.exceptions.ClusterAuthenticationException;
import com.brimemex.utils.pusk.exceptions.InfoBaseAuthenticationException;
import com.brimemex.utils.pusk.exceptions.UnknownException;
import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ClusterConfig;
import com.brimemex.utils.pusk.model.ServerConfig;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AuthenticationService {

    /**
     * Final, so the Lombok-generated constructor takes it as its only argument.
     */
    private final Logger LOGGER;

    /**
     * With an empty cluster list only the agent login runs; within a cluster, its infobase
     * credentials are added only after its own login returns normally.
     */
    public void makeAuthorization(ServerConfig serverConfig,
                                  AuthorizationCredentials serverCred,
                                  List<ClusterConfig> clusterConfigs) throws UnknownException {

        /* Аутентификация на сервере: без нее работа с кластерами и инфобазами возможна */
        try {
            // Only AgentAuthenticationException is caught here, so an UnknownException from the
            // fallback still escapes and skips all clusters.
            makeAgentAuthorization(serverConfig, serverCred);
        } catch (AgentAuthenticationException e) {
            LOGGER.warn("Continuing without server authentication: " + serverConfig.getServerKey());
        }

        /* Аутентификация в кластерах и информационных базах */
        for (ClusterConfig clusterConfig : clusterConfigs) {

            /* Аутентификация в кластере */
            makeClusterAuthorization(serverConfig,
                    clusterConfig.getClusterId(),
                    clusterConfig.getCredentialsClustersCashe());
            /* Параметры аутентификации в ИБ */
            for (Map.Entry<UUID, AuthorizationCredentials> cred : clusterConfig.getCredentialsInfoBaseCashe().entrySet()) {

                /* Аутентификация в информационной базе */
                makeInfoBaseAuthorization(serverConfig,
                        clusterConfig.getClusterId(),
                        cred.getValue());
            }
        }

    }


    /**
     * Success is signalled only by returning normally, meaning one of the two attempts worked;
     * failure is always an exception.
     */
    public void makeAgentAuthorization(ServerConfig serverConfig, AuthorizationCredentials serviceCreds) throws UnknownException {

        LOGGER.debug("Authenticating to server:" + serverConfig.getServerKey());

        // Stays false when no credentials were passed or the first attempt threw anything, and
        // that is what triggers the empty-credentials attempt below.
        boolean authorization = false;
        if (serviceCreds != null) {
            try {
                serverConfig.getAgentConnection()
                        .authenticateAgent(serviceCreds.getLogin(),
                                serviceCreds.getPassword());
                authorization = true;
                LOGGER.info("Successful server login for: " + serviceCreds.getLogin());
            } catch (Exception e) {
                LOGGER.error("Server login failed for:" + serviceCreds.getLogin(), e);
            }
        }

        if (!authorization) {
            // Reassigning the parameter lets the fallback reuse the same getter calls with empty
            // values.
            serviceCreds = new AuthorizationCredentials("", "");

            try {
                serverConfig.getAgentConnection()
                        .authenticateAgent(serviceCreds.getLogin(),
                                serviceCreds.getPassword());
                LOGGER.info("Successful anonymous login to server " + serverConfig.getServerKey());

            } catch (AgentAdminException e) {
                LOGGER.error("Anonymous login to server failed", e);
                // An AgentAdminException is mapped to the rights exception that makeAuthorization
                // catches and continues past.
                throw new AgentAuthenticationException("Недостаточно прав на управление сервером");

            } catch (Exception e) {
                LOGGER.error("Anonymous authentication failed", e);
                // Any other exception becomes UnknownException with the cause's message appended,
                // and makeAuthorization does not catch it.
                throw new UnknownException("Ошибка при аутентификации к серверу с пустым логином. " + e.getMessage());
            }
        }
    }

    /**
     * Same two-step scheme as the agent login but scoped to one cluster id; neither exception
     * thrown here is caught by makeAuthorization.
     */
    public void makeClusterAuthorization(ServerConfig serverConfig,
                                         UUID clusterId,
                                         AuthorizationCredentials credentials) throws UnknownException {

        LOGGER.debug("Authenticating to cluster " + clusterId);
        boolean authorization = false;

        if (credentials != null) {
            try {
                serverConfig.getAgentConnection()
                        .authenticate(clusterId,
                                credentials.getLogin(),
                                credentials.getPassword());
                // Set only after authenticate returns, so a rejected stored login falls through to
                // the empty-credentials attempt.
                authorization = true;
                LOGGER.info("Successful cluster login for " + credentials.getLogin());
            } catch (Exception e) {
                LOGGER.error("Login failed, cluster id = " + clusterId + ". Login: " + credentials.getLogin() + ".", e);
            }

        }

        if (!authorization) {
            // For example, if the stored cluster login is rejected, this second authenticate call
            // alone decides whether an exception is thrown.
            credentials = new AuthorizationCredentials("", "");

            try {
                serverConfig.getAgentConnection()
                        .authenticate(clusterId,
                                credentials.getLogin(),
                                credentials.getPassword());
                LOGGER.info("Successful anonymous login to cluster");
            } catch (AgentAdminException e) {
                LOGGER.error("Anonymous login to cluster failed", e);
                throw new ClusterAuthenticationException("Недостаточно прав на управление кластером");
            } catch (Exception e) {
                LOGGER.error("Anonymous authentication failed", e);
                throw new UnknownException("Ошибка при аутентификации в кластере \"" + clusterId + "\"  с пустым логином. " + e.getMessage());
            }

        }


    }

    /**
     * There is no fallback here: missing credentials fail immediately instead of trying an empty
     * login.
     */
    public void makeInfoBaseAuthorization(ServerConfig serverConfig,
                                          UUID clusterId,
                                          AuthorizationCredentials credentials) throws UnknownException {

        if (credentials == null) {
            throw new InfoBaseAuthenticationException("Ошибка при аутентификации в инфобазу для кластера \"" + clusterId + "\". Отсутствует логин и пароль");
        }

        try {
            serverConfig.getAgentConnection()
                    .addAuthentication(clusterId,
                            credentials.getLogin(),
                            credentials.getPassword());
        } catch (Exception e) {
            // Every failure, including an AgentAdminException, is wrapped as UnknownException with
            // the cause's localized message.
            throw new UnknownException("Ошибка при аутентификации в инфобаз\u0079 для кластера \"" + clusterId + "\". " + e.getLocalizedMessage());
        }
    }

}
