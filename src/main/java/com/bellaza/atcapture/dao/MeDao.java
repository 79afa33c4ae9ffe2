/*
 * The signed-in account as the program keeps it: Gson reads and writes it as JSON.
 */
package com.bellaza.atcapture.dao;

/**
 * The signed-in account.
 */
public class MeDao {

    private String id;
    private String email;
    private String clientId;
    private String plan;

    /** @return The user's id. */
    public String getId() {
        return id;
    }

    /** @return The account's email address. */
    public String getEmail() {
        return email;
    }

    /** @return The id of the user's workspace. */
    public String getClientId() {
        return clientId;
    }

    /** @return The name of the account's plan. */
    public String getPlan() {
        return plan;
    }
}
