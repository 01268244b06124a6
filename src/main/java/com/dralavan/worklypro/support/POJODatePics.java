/*
 * Value holder linking a username and creation timestamp to pictures kept as one comma-separated
 * string.
 */
package com.dralavan.worklypro.support;

public class POJODatePics {
    public String username;
    public String dt_created;
    public String allPicsCSV;

    public POJODatePics(String username, String dt_created, String allPicsCSV) {
        this.username = username;
        this.dt_created = dt_created;
        this.allPicsCSV = allPicsCSV;
    }
}
