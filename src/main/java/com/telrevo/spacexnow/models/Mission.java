/*
 * Holds one launch record as plain mutable fields: an int id and fourteen Strings, written through
 * setters and read through getters. DatabaseHelper builds each Mission empty, fills it column by
 * column from the upcoming or past table, and reads it back field by field when inserting. Each
 * field matches the table column of the same name.
 */
package com.telrevo.spacexnow.models;

public class Mission {
    private int id;
    private String title;
    private String customer;
    private String orbit;
    private String vehicle;
    private String booster_serial;
    private String booster;
    private String site;
    /**
     * Kept as text, so the database's "timestamp" sort compares these values as strings, not as
     * numbers.
     */
    private String timestamp;
    private String net_status;
    private String outcome;
    private String patch;
    private String patch_credit;
    private String landing_type;
    private String landing_outcome;

    /**
     * Leaves id at 0 and every String null. A row built from a Mission with any null String is
     * rejected by the NOT NULL columns when it is inserted.
     */
    public Mission() {

    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCustomer() {
        return customer;
    }

    public String getOrbit() {
        return orbit;
    }

    public String getVehicle() {
        return vehicle;
    }

    /**
     * The accessor names use camel case, but the field and the database column are both
     * booster_serial.
     */
    public String getBoosterSerial() {
        return booster_serial;
    }

    public String getBooster() {
        return booster;
    }

    public String getSite() {
        return site;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getNetStatus() {
        return net_status;
    }

    public String getOutcome() {
        return outcome;
    }

    public String getPatch() {
        return patch;
    }

    public String getPatch_credit() {
        return patch_credit;
    }

    public String getLanding_type() {
        return landing_type;
    }

    public String getLanding_outcome() {
        return landing_outcome;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public void setOrbit(String orbit) {
        this.orbit = orbit;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public void setBoosterSerial(String booster_serial) {
        this.booster_serial = booster_serial;
    }

    public void setBooster(String booster) {
        this.booster = booster;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setNetStatus(String net_status) {
        this.net_status = net_status;
    }

    public void setOutcome(String outcome) {
        this.outcome = outcome;
    }

    public void setPatch(String patch) {
        this.patch = patch;
    }

    public void setPatch_credit(String patch_credit) {
        this.patch_credit = patch_credit;
    }

    public void setLanding_type(String landing_type) {
        this.landing_type = landing_type;
    }

    public void setLanding_outcome(String landing_outcome) {
        this.landing_outcome = landing_outcome;
    }
}
