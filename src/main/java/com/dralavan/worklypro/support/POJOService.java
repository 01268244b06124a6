/*
 * Mutable record for one service listing, mixing posting details, its area, pictures, chat and
 * bidding state, and a distance value. Several constructors each fill a different subset of
 * fields, and anything a constructor does not set keeps its Java default (null, 0 or 0.0), so
 * readers must expect missing values depending on which constructor built the object.
 */
package com.dralavan.worklypro.support;

public class POJOService {
    public String title;
    public String descr;
    public String phone;
    public String website;
    public POJOArea pojoArea;
    public String allPicsCSV;

    public String username;
    public String active;
    public String agentName;
    public String dtCreated;
    public double dis;

    public String dtUpdated;
    public String lastChatDate;
    public String lastChat;

    /**
     * No constructor sets firstname; it is only filled by direct field assignment.
     */
    public String firstname;
    public String bidWord;
    public int bidAmt;
    public String bidding;
    public String profilePathFile;
    public int repostMin;

    /**
     * Fills the contact, bidding, area, picture, repost and date fields but leaves username,
     * title, descr, agentName, dis and the bid fields unset.
     */
    public POJOService(String active, String phone, String website, String bidding,
                       POJOArea pojoArea, String allPicsCSV, int repostMin, String dtCreated, String dtUpdated,
                       String lastChatDate, String lastChat) {
        this.active = active;
        this.phone = phone;
        this.website = website;
        this.bidding = bidding;
        this.pojoArea = pojoArea;
        this.allPicsCSV = allPicsCSV;
        this.repostMin = repostMin;
        this.dtCreated = dtCreated;
        this.dtUpdated = dtUpdated;
        this.lastChatDate = lastChatDate;
        this.lastChat = lastChat;
    }

    /**
     * Minimal form with only the active flag, contact details, area and pictures.
     */
    public POJOService(String active, String phone, String website, POJOArea pojoArea, String allPicsCSV
    ) {
        this.active = active;
        this.phone = phone;
        this.website = website;
        this.pojoArea = pojoArea;
        this.allPicsCSV = allPicsCSV;
    }

    /**
     * Fills just the agent name, title and description; every other field stays at its default.
     */
    public POJOService(String agentName, String title, String descr) {
        this.agentName = agentName;
        this.title = title;
        this.descr = descr;
    }

    /**
     * Leaves every field at its default for callers that assign fields directly.
     */
    public POJOService() {
    }

    /**
     * Full form that sets every field except firstname.
     */
    public POJOService(String username, String active, String agentName, String title, String descr, String phone, String website,
                       String bidding, POJOArea pojoArea, String allPicsCSV, int repostMin, String dtCreated, String dtUpdated, String lastChatDate, String lastChat,
                       double dis, int bidAmt, String bidWord, String profilePathFile) {
        this.username = username;
        this.active = active;
        this.title = title;
        this.agentName = agentName;
        this.descr = descr;
        this.phone = phone;
        this.website = website;
        this.bidding = bidding;
        this.pojoArea = pojoArea;
        this.allPicsCSV = allPicsCSV;
        this.repostMin = repostMin;
        this.dtCreated = dtCreated;
        this.dtUpdated = dtUpdated;
        this.lastChatDate = lastChatDate;
        this.lastChat = lastChat;
        this.dis = dis;
        this.bidAmt = bidAmt;
        this.bidWord = bidWord;
        this.profilePathFile = profilePathFile;
    }
}
