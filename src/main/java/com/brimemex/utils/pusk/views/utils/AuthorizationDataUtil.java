/*
 * Stores and reads login/password pairs for servers, clusters and infobases through CookieUtil,
 * with one entry per object whose value is the login and password joined by the separator. Entry
 * names nest: a cluster name extends the server name with the cluster id, and an infobase name
 * pairs the cluster id with the infobase id. getClusterData rebuilds ClusterConfig objects by
 * finding the cluster entries for a server and then the infobase entries of each cluster, so
 * infobase credentials are only read back when their cluster has an entry.
 */
package com.brimemex.utils.pusk.views.utils;

import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ClusterConfig;
import com.brimemex.utils.pusk.views.model.CookieNormalize;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AuthorizationDataUtil {

    /**
     * Joins login and password in a stored value; values are split with limit -1 so an empty
     * password still yields two parts, e.g. "admin!:!" gives ["admin", ""].
     */
    private static final String SEPARATOR = "!:!";
    private static final String SERVER_KEY = "server:";
    private static final String CLUSTER_KEY = "cluster:";
    private static final String INFOBASE_KEY = "infobase:";

    public static void addServerData(final String key, final AuthorizationCredentials credentials) {
        CookieUtil.add(SERVER_KEY + key, credentials.getLogin() + SEPARATOR + credentials.getPassword());
    }

    public static void addClusterData(final String serverKey, final UUID clusterId, final AuthorizationCredentials credentials) {
        CookieUtil.add(SERVER_KEY + serverKey + CLUSTER_KEY + clusterId.toString(), credentials.getLogin() + SEPARATOR + credentials.getPassword());
    }

    public static void addInfoBaseData(final String serverKey, final UUID clusterId, final UUID infobaseId, final AuthorizationCredentials credentials) {
        // Creates a cluster entry with empty credentials when none exists, because getClusterData
        // reaches infobase entries only through cluster entries.
        if (CookieUtil.getValue(SERVER_KEY + serverKey + CLUSTER_KEY + clusterId.toString()) == null) {
            addClusterData(serverKey, clusterId, new AuthorizationCredentials("", ""));
        }
        // Unlike cluster entry names, this name holds no server key, so two servers with the same
        // cluster id share these entries.
        CookieUtil.add(CLUSTER_KEY + clusterId + INFOBASE_KEY + infobaseId.toString(), credentials.getLogin() + SEPARATOR + credentials.getPassword());
    }

    public static AuthorizationCredentials getServerData(final String key) {
        String cookieValue = CookieUtil.getValue(SERVER_KEY + key);
        if (cookieValue == null) {
            return null;
        }
        // A value without the separator gives one part and empty credentials; a password
        // containing the separator gives three or more parts and null.
        String[] authData = cookieValue.split(SEPARATOR, -1);
        if (authData.length == 2) {
            return new AuthorizationCredentials(authData[0], authData[1]);
        } else {
            if (authData.length < 2) {
                return new AuthorizationCredentials("", "");
            } else return null;
        }
    }

    public static List<ClusterConfig> getClusterData(final String serverKey) {
        List<ClusterConfig> result = new ArrayList<>();
        List<CookieNormalize> cookieNormalizes = CookieUtil.getValuesStartWith(SERVER_KEY + serverKey + CLUSTER_KEY);
        if (cookieNormalizes.isEmpty()) {
            return new ArrayList<>();
        }
        for (CookieNormalize cookie : cookieNormalizes) {
            // Splitting the name by the full prefix leaves the id as element 1, e.g.
            // "server:s1cluster:<id>" split by "server:s1cluster:" gives ["", "<id>"].
            UUID clusterId = UUID.fromString(cookie.getName().split(SERVER_KEY + serverKey + CLUSTER_KEY)[1]);
            String[] authData = cookie.getValue().split(SEPARATOR, -1);
            ClusterConfig clusterConfig;
            if (authData.length < 2) {
                clusterConfig = new ClusterConfig(clusterId, new AuthorizationCredentials("", ""));
            } else {
                // With more than two parts only the first two are used, unlike getServerData and
                // the infobase loop below.
                clusterConfig = new ClusterConfig(clusterId, new AuthorizationCredentials(authData[0], authData[1]));
            }
            List<CookieNormalize> authInfoBaseData = CookieUtil.getValuesStartWith(CLUSTER_KEY + clusterId + INFOBASE_KEY);
            authInfoBaseData.forEach(infoBaseCookie -> {
                UUID infobaseId = UUID.fromString(infoBaseCookie.getName().split(CLUSTER_KEY + clusterId + INFOBASE_KEY)[1]);
                String[] data = infoBaseCookie.getValue().split(SEPARATOR, -1);
                // Infobase values that do not split into exactly two parts are skipped and leave
                // no credentials for that infobase.
                if (data.length == 2) {
                    clusterConfig.getCredentialsInfoBaseCashe().put(infobaseId, new AuthorizationCredentials(data[0], data[1]));
                }
            });
            result.add(clusterConfig);
        }
        return result;
    }

}
