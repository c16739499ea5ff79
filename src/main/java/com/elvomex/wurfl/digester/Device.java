/*
 * Holds one repository device as read from a file; Devices keys it by id and follows fallBack from
 * one device to the next when resolving capabilities.
 */
package com.elvomex.wurfl.digester;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One device of a repository file: its id, the id it falls back to, its user agent and its groups.
 */
public class Device {
    private String id = null;
    private String fallBack = null;
    private String userAgent = null;
    /**
     * Insertion order is kept, which is the order Devices walks the groups in; adding a group
     * whose id is already present replaces it but keeps the old slot.
     */
    private Map<String, Group> groups = new LinkedHashMap<String, Group>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFallBack() {
        return fallBack;
    }

    public void setFallBack(String fallBack) {
        this.fallBack = fallBack;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public Collection<Group> getGroups() {
        // A live view of the map's values, not a copy.
        return groups.values();
    }

    public Group getGroup(String id) {
        return groups.get(id);
    }

    public void addGroup(Group group) {
        groups.put(group.getId(), group);
    }

    @Override
    public String toString() {
        return "Device[id=" + id + ", fallBack=" + fallBack + ", userAgent=" + userAgent + "]";
    }
}
