/*
 * Stand-in for the settings framework: typed reads and writes of Properties, with each ${x} in a
 * value replaced by the value of x.
 */
package com.renrilia.settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PropertiesConstants {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    private PropertiesConstants() {
    }

    /**
     * The value as it is stored, ${...} left in place.
     */
    public static String getRaw(Properties p, String name, String dft) {
        return p.getValue(name, dft, false);
    }

    public static String getString(Properties p, String name, String dft) {
        return getString(p, name, dft, false);
    }

    public static String getString(Properties p, String name, String dft, boolean noParent) {
        String raw = p.getValue(name, null, noParent);
        return raw == null ? dft : transform(p, raw, dft);
    }

    public static boolean getBoolean(Properties p, String name, boolean dft) {
        String value = getString(p, name, "");
        return value.isEmpty() ? dft : Boolean.parseBoolean(value);
    }

    public static void setString(Properties p, String name, String value) {
        p.setValue(name, value);
    }

    public static void setInt(Properties p, String name, int value) {
        p.setValue(name, String.valueOf(value));
    }

    /**
     * Replaces each ${x} in text by the value of x in p (empty when unknown); dft when the result
     * is empty.
     */
    public static String transform(Properties p, String text, String dft) {
        if (text == null)
            return dft;
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find())
            matcher.appendReplacement(out, Matcher.quoteReplacement(p.getValue(matcher.group(1), "", false)));
        matcher.appendTail(out);
        return out.length() == 0 ? dft : out.toString();
    }
}
