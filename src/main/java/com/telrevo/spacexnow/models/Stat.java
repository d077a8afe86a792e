package com.telrevo.spacexnow.models;

/**
 * Plain data holder for one launch statistic, a name and its value as text. The id decides the
 * display order.
 */
public class Stat {
    private int id;
    private String name;
    private String value;

    public Stat() {

    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
