/*
 * Plain name/value holder filled while reading a repository file; Group keys it by its name, so
 * the name must be set before the capability is added.
 */
package com.elvomex.wurfl.digester;

/**
 * One capability of a device group, as read from a repository file.
 */
public class Capability {
    private String name = null;
    private String value = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "=" + value + "]";
    }
}
