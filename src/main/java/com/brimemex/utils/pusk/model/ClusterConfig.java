/*
 * Holds one cluster's UUID with the credentials cached for it: one AuthorizationCredentials for
 * the cluster itself and a map of further credentials keyed by UUID. The getter hands out the live
 * map, so callers add, replace or remove entries on this object directly. Nothing here validates
 * or expires the cached credentials.
 */
package com.brimemex.utils.pusk.model;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClusterConfig {
    private UUID        clusterId;
    private AuthorizationCredentials credentialsClustersCashe;
    /**
     * The one- and two-argument constructors start this as an empty HashMap. The three-argument
     * constructor and the setter store whatever map they are given, including null.
     */
    private Map<UUID, AuthorizationCredentials> credentialsInfoBaseCashe;

    public ClusterConfig(UUID clusterId, AuthorizationCredentials credentialsClustersCashe) {
        // Delegates to the one-argument constructor, so the id and an empty map are set before the
        // cluster credentials are stored.
        this(clusterId);
        this.credentialsClustersCashe = credentialsClustersCashe;
        this.credentialsInfoBaseCashe = new HashMap<>();
    }

    public ClusterConfig(UUID clusterId) {
        this.clusterId = clusterId;
        this.credentialsInfoBaseCashe = new HashMap<>();
    }

    public UUID getClusterId() {
        return this.clusterId;
    }

    public AuthorizationCredentials getCredentialsClustersCashe() {
        return this.credentialsClustersCashe;
    }

    public Map<UUID, AuthorizationCredentials> getCredentialsInfoBaseCashe() {
        return this.credentialsInfoBaseCashe;
    }

    public void setClusterId(final UUID clusterId) {
        this.clusterId = clusterId;
    }

    public void setCredentialsClustersCashe(final AuthorizationCredentials credentialsClustersCashe) {
        this.credentialsClustersCashe = credentialsClustersCashe;
    }

    public void setCredentialsInfoBaseCashe(final Map<UUID, AuthorizationCredentials> credentialsInfoBaseCashe) {
        this.credentialsInfoBaseCashe = credentialsInfoBaseCashe;
    }

    public ClusterConfig(final UUID clusterId, final AuthorizationCredentials credentialsClustersCashe, final Map<UUID, AuthorizationCredentials> credentialsInfoBaseCashe) {
        this.clusterId = clusterId;
        this.credentialsClustersCashe = credentialsClustersCashe;
        this.credentialsInfoBaseCashe = credentialsInfoBaseCashe;
    }
}
