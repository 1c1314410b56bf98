/*
 * Plain holder of one display row, a name and its value, both public.
 */
package com.garnerel.audio.bean;

/**
 * 名称/值 一行信息
 */
public class NameValue {
    public String name;
    public String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
