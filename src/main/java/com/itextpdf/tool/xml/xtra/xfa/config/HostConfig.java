/*
 * Holds the host details scripts read, each with a default, a getter and a setter that returns the
 * same object so several settings can be chained in one expression.
 */
package com.itextpdf.tool.xml.xtra.xfa.config;

/**
 * What scripts see as xfa.host: the application that is said to run the form.
 */
public class HostConfig {

    private String name = "XFA Flattener";
    private String appType = "Exchange";
    /**
     * Read from the running JVM's os.name system property when the object is built, so the default
     * differs between machines unless it is set.
     */
    private String platform = System.getProperty("os.name");
    private String version = "1.0";
    private String language = "en_US";

    public String getName() {
        return name;
    }

    /**
     * Returns this rather than void, so a caller can write new
     * HostConfig().setName(n).setVersion(v).
     */
    public HostConfig setName(String name) {
        this.name = name;
        return this;
    }

    public String getAppType() {
        return appType;
    }

    public HostConfig setAppType(String appType) {
        this.appType = appType;
        return this;
    }

    public String getPlatform() {
        return platform;
    }

    public HostConfig setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public HostConfig setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public HostConfig setLanguage(String language) {
        this.language = language;
        return this;
    }
}
