/*
 * Maps small integer ids to locales in a fixed insertion order, English as 0 and simplified
 * Chinese as 1. getCurrentLanguage returns the stored id or a default taken from the phone's
 * locale; applyLanguage stores a known id and switches the given Resources to that language's
 * locale.
 */
package com.oe.platform.android.language;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.oe.platform.android.util.UiUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The languages the app can show, and the one the user picked (kept in the preferences file
 * "config"); until a pick, the phone's language if it is one of them.
 */
public final class LanguageManager {

    /**
     * Ordered by id, which is also the key the language has in the languages map and the value
     * stored in preferences.
     */
    public static class Language implements Comparable<Language> {
        public final int id;
        public final String name;
        final Locale locale;

        Language(int id, String name, Locale locale) {
            this.id = id;
            this.name = name;
            this.locale = locale;
        }

        @Override
        public int compareTo(Language other) {
            return Integer.compare(id, other.id);
        }
    }

    /**
     * A LinkedHashMap keeps the order of the static block, so iteration lists English first.
     */
    public static final Map<Integer, Language> languages = new LinkedHashMap<>();

    static {
        languages.put(0, new Language(0, "English", Locale.ENGLISH));
        languages.put(1, new Language(1, "简体中文", Locale.SIMPLIFIED_CHINESE));
    }

    private LanguageManager() {
    }

    public static int getCurrentLanguage() {
        // Any Chinese phone language, whatever its region, defaults to 1; every other language
        // defaults to 0. A stored pick always overrides this.
        int def = Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()) ? 1 : 0;
        return UiUtils.getIntPref("config", "language", def);
    }

    /** Keeps the pick and shows the resources in that language. */
    public static void applyLanguage(int id, Resources res) {
        Language language = languages.get(id);
        // An unknown id is ignored entirely: nothing is stored and the resources keep their
        // locale.
        if (language == null) {
            return;
        }
        UiUtils.putIntPref("config", "language", id);
        Configuration config = res.getConfiguration();
        config.setLocale(language.locale);
        // Only the Resources passed in are switched; the id is stored before this, so the next
        // getCurrentLanguage returns it.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
