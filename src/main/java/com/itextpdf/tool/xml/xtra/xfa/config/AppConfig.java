package com.itextpdf.tool.xml.xtra.xfa.config;

/**
 * What scripts see as app: the viewer that is said to show the form.
 */
public class AppConfig {

    private String viewerType = "Exchange";
    private String viewerVariation = "Full";
    private String viewerVersion = "11";
    private String platform = System.getProperty("os.name");
    private String language = "ENU";

    public String getViewerType() {
        return viewerType;
    }

    public AppConfig setViewerType(String viewerType) {
        this.viewerType = viewerType;
        return this;
    }

    public String getViewerVariation() {
        return viewerVariation;
    }

    public AppConfig setViewerVariation(String viewerVariation) {
        this.viewerVariation = viewerVariation;
        return this;
    }

    public String getViewerVersion() {
        return viewerVersion;
    }

    public AppConfig setViewerVersion(String viewerVersion) {
        this.viewerVersion = viewerVersion;
        return this;
    }

    public String getPlatform() {
        return platform;
    }

    public AppConfig setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public AppConfig setLanguage(String language) {
        this.language = language;
        return this;
    }
}
