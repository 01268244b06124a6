/*
 * Holds the five fields of a stored account. It has no setters, so a change means a new User, as
 * registration and logout build.
 */
package com.dralavan.worklypro.support;

/**
 * The signed-in user as PrefMgr stores it; emailVerified is "Y" once the user has logged in.
 */
public class User {
    private String firstname;
    private String username;
    private String email;
    private String emailVerified;
    private String passwordHash;

    /**
     * Any field may be null; logout passes null for all five.
     */
    public User(String firstname, String username, String email, String emailVerified, String passwordHash) {
        this.firstname = firstname;
        this.username = username;
        this.email = email;
        this.emailVerified = emailVerified;
        this.passwordHash = passwordHash;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getEmailVerified() {
        return emailVerified;
    }

    public String getPasswordHash() {
        return passwordHash;
    }
}
