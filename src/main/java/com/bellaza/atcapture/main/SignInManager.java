/*
 * The sign-in session: a MeDao kept in the preferences as Gson JSON under one key.
 */
package com.bellaza.atcapture.main;

import com.bellaza.atcapture.dao.MeDao;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.google.gson.Gson;

/**
 * The session of the signed-in user.
 */
public final class SignInManager {

    private SignInManager() {
    }

    public static final String PREF = "_at_sign_in_data";

    /** @return The signed-in account, or {@code null} when signed out or the data cannot be read. */
    public static MeDao getSignInData() {
        String json = Pref.prefs.get(PREF, null);
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, MeDao.class);
        } catch (Exception e) {
            SweetAlert.log(e);
            return null;
        }
    }

    /** @return Whether a session exists. */
    public static boolean isLoggedIn() {
        return getSignInData() != null;
    }

    /** @return The workspace id of the signed-in user, for the CID header. */
    public static String getSignUserClientId() {
        MeDao me = getSignInData();
        return me == null ? null : me.getClientId();
    }

    /** @return The id of the signed-in user, for the UID header. */
    public static String getSignUserId() {
        MeDao me = getSignInData();
        return me == null ? null : me.getId();
    }
}
