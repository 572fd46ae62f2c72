package de.ralvono.android.aoe.adl.wundhaus.utils;

public class PdfCleanUp {
    public static final String cleanupForFont(String value) {
        if (value != null) {
            return value.replaceAll("[^\\u0000-\\u03ff]", "");
        } else {
            return "";
        }
    }
}
