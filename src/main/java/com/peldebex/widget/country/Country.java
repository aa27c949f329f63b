/*
 * A value type that pairs an int calling code with a name. parse and toString convert to and from
 * the comma form, and fromString does the same as parse.
 */
package com.peldebex.widget.country;

/**
 * A country with its phone calling code. toString() gives "code,name", the form parse reads back
 * and the form of each line of R.array.widget_countries.
 */
public class Country {
    public final int code;
    public final String name;

    public Country(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getPhoneCode() {
        return code;
    }

    /**
     * Returns null for null or text not in the "code,name" form.
     */
    public static Country parse(String text) {
        if (text == null) return null;
        int comma = text.indexOf(',');
        // A comma at index 0 means the code is empty, and -1 means there is no comma; both are
        // rejected.
        if (comma <= 0) return null;
        try {
            // Only the first comma splits the text, so a name may itself contain commas. The code
            // is trimmed but the name is kept as written, so " 49,Germany" gives 49 and "Germany".
            return new Country(Integer.parseInt(text.substring(0, comma).trim()), text.substring(comma + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Country fromString(String text) {
        return parse(text);
    }

    @Override
    public String toString() {
        return code + "," + name;
    }
}
