/*
 * Holds one named capability group of a device; Device keys groups by this id, and Devices reads
 * the capabilities in order when resolving fall_back chains.
 */
package com.elvomex.wurfl.digester;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of capabilities of one device, keyed by capability name.
 */
public class Group {
    private String id = null;
    /**
     * Keeps insertion order; a second capability with the same name replaces the first in its old
     * slot.
     */
    private Map<String, Capability> capabilities = new LinkedHashMap<String, Capability>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Collection<Capability> getCapabilities() {
        return capabilities.values();
    }

    public Capability getCapability(String name) {
        return capabilities.get(name);
    }

    public void addCapability(Capability capability) {
        capabilities.put(capability.getName(), capability);
    }

    @Override
    public String toString() {
        return "Group[id=" + id + ", capabilities=" + capabilities.size() + "]";
    }
}
