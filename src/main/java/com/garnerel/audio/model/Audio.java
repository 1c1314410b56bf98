package com.garnerel.audio.model;

import android.text.TextUtils;

import org.litepal.crud.LitePalSupport;

/**
 * A test sound listed by the server and kept in the local database. The default entry stands for
 * the bundled raw/test sound and has "default" as its download url.
 */
public class Audio extends LitePalSupport {
    public String name;
    public String baseUrl;
    public String cdnUrl;
    public String filePath;
    private boolean isDefault;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setCdnUrl(String cdnUrl) {
        this.cdnUrl = cdnUrl;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    // a sound can be downloaded when it has a file path and a host
    public boolean isValid() {
        return !TextUtils.isEmpty(filePath) && !(TextUtils.isEmpty(cdnUrl) && TextUtils.isEmpty(baseUrl));
    }

    // the cdn host is preferred to the base host
    public String getDownloadUrl() {
        if (isDefault) {
            return "default";
        }
        return (TextUtils.isEmpty(cdnUrl) ? baseUrl : cdnUrl) + filePath;
    }
}
