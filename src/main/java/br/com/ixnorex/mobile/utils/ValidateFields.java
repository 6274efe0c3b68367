package br.com.ixnorex.mobile.utils;

import android.util.Patterns;

import org.jsoup.Jsoup;

public class ValidateFields {

    /**
     * The whole string must match, so "" fails and a null email throws.
     */
    public static boolean isEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The hotspot gateway answers blockedUrl with its portal page (the publisherId meta tag) while
     * it holds the phone back; once access is released the page itself comes through.
     */
    public static boolean isInternetReleased(String page) {
        // Any page without that meta tag counts as released, an empty page included.
        return Jsoup.parse(page).select("meta[name=publisherId]").first() == null;
    }
}
