package com.dalretro.updater;

/**
 * The update server's answer to the update check.
 */
public class AppVersion {

    /**
     * The types are boxed, so a key missing from the answer stays null, and unboxing it then
     * throws.
     */
    private Integer version;
    private String appUrl;
    private Long fileSize;
    private String dsp;
    private String localFile;

    public Integer getVersion() {
        return version;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public String getDsp() {
        return dsp;
    }

    public String getLocalFile() {
        return localFile;
    }
}
