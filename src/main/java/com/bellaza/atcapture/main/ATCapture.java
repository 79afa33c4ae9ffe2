/*
 * The program's entry class; here, only what the other parts ask of it.
 */
package com.bellaza.atcapture.main;

import com.bellaza.atcapture.dao.MeDao;

/**
 * The program.
 */
public final class ATCapture {

    private ATCapture() {
    }

    /** @return The plan of the signed-in account, {@code null} when signed out. */
    public static String planName() {
        MeDao me = SignInManager.getSignInData();
        return me == null ? null : me.getPlan();
    }
}
