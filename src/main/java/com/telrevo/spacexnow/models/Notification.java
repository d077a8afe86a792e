package com.telrevo.spacexnow.models;

/**
 * Plain data holder for one entry of the notification history. Field names match the columns of
 * the notifications table, and DatabaseHelper copies every field in and out by those names. That
 * table declares every column NOT NULL, so a notification being stored needs all fields set.
 */
public class Notification {
    private int id;
    private String type;
    private String service;
    private String scheme;
    private String url;
    private String message;
    /**
     * Unix seconds, kept as text.
     */
    private String date;
    private String logoURL;

    public Notification() {

    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getService() {
        return service;
    }

    public String getScheme() {
        return scheme;
    }

    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }
}
