/*
 * Collects the devices read from repository files and resolves a device's full capability set by
 * walking fall_back ids through this same collection.
 */
package com.elvomex.wurfl.digester;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * All devices of a repository file, keyed by device id so that lookups by id stay fast.
 */
public class Devices {
    private Map<String, Device> devices = new LinkedHashMap<String, Device>();

    public Collection<Device> getDevices() {
        return devices.values();
    }

    public Device getDeviceById(String id) {
        return devices.get(id);
    }

    public void addDevice(Device device) {
        // A device with an id already present replaces the earlier one.
        devices.put(device.getId(), device);
    }

    public int count() {
        return devices.size();
    }

    /**
     * The capabilities of the device resolved through its fall_back chain: a device's own values win over its
     * ancestors'. The walk stops at an id that is not in the repository, or at one already visited.
     */
    public Map<String, String> getAllCapabilitiesById(String id) {
        Map<String, String> capas = new HashMap<String, String>();
        Set<String> visited = new HashSet<String>();
        Device device = getDeviceById(id);
        // visited.add is false for an id seen before, so a fall_back loop such as a to b to a ends
        // after b instead of running forever.
        while (device != null && visited.add(device.getId())) {
            for (Group g : device.getGroups()) {
                for (Capability c : g.getCapabilities()) {
                    // The first value seen wins: for apple_iphone_ver1 to generic_xhtml to
                    // generic, model_name comes from the iPhone and uaprof from generic; within
                    // one device an earlier group beats a later one.
                    if (!capas.containsKey(c.getName())) {
                        capas.put(c.getName(), c.getValue());
                    }
                }
            }
            device = getDeviceById(device.getFallBack());
        }
        return capas;
    }

    @Override
    public String toString() {
        return "Devices[" + devices.size() + " devices]";
    }
}
