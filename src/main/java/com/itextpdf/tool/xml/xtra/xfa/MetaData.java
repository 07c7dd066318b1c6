package com.itextpdf.tool.xml.xtra.xfa;

/**
 * Document information the flattener writes into its output.
 */
public class MetaData {

    private String author;
    private String creator;
    private String keywords;
    private String language;
    private String subject;
    private String title;

    public String getAuthor() {
        return author;
    }

    public MetaData setAuthor(String author) {
        this.author = author;
        return this;
    }

    public String getCreator() {
        return creator;
    }

    public MetaData setCreator(String creator) {
        this.creator = creator;
        return this;
    }

    public String getKeywords() {
        return keywords;
    }

    public MetaData setKeywords(String keywords) {
        this.keywords = keywords;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public MetaData setLanguage(String language) {
        this.language = language;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public MetaData setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public MetaData setTitle(String title) {
        this.title = title;
        return this;
    }
}
