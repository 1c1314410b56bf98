package com.garnerel.audio.model;

import org.litepal.crud.LitePalSupport;

/**
 * One named parameter of a known headset; its row carries device_id, the id of its Device row.
 */
public class DeviceParam extends LitePalSupport {
    private String name;
    private String value;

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
}
