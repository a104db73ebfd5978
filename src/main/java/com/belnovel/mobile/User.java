package com.belnovel.mobile;

import java.io.Serializable;

/**
 * The signed-in user: organization ID, Belnovel user ID and the access token of the Belnovel API.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 0L;

    private final String organizationID;
    private final String belnovelUserID;
    private final String accessToken;

    public User(String organizationID, String belnovelUserID, String accessToken) {
        this.organizationID = organizationID;
        this.belnovelUserID = belnovelUserID == null ? "" : belnovelUserID;
        this.accessToken = accessToken;
    }

    public String getOrganizationID() {
        return organizationID;
    }

    public String getBelnovelUserID() {
        return belnovelUserID;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
