/*
 * compatible is true only when nothing is generating or speaking and the languages match. language
 * picks ru or en by counting Cyrillic against Latin characters, and a tie returns the fallback.
 */
package ai.solvolix.mobile;

final class SpeechPolicy {
    static boolean compatible(String current, String selected, boolean generating, boolean speaking) {
        return !generating && !speaking && current.equals(selected);
    }
    static String language(String text, String fallback) {
        int cyrillic = 0, latin = 0;
        for (char c : text.toCharArray()) {
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.CYRILLIC) cyrillic++;
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.LATIN) latin++;
        }
        if (cyrillic == latin) return fallback;
        return cyrillic > latin ? "ru" : "en";
    }
}
