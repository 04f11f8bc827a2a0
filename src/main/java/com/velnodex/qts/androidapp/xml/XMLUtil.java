package com.velnodex.qts.androidapp.xml;

/**
 * Escaping for texts written into XMLElement (which writes them as given) and unescaping for
 * texts read from the survey XML.
 */
public final class XMLUtil {

    private static final String[] ENTITIES = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};
    private static final char[] CHARACTERS = {'&', '<', '>', '"', '\''};

    private XMLUtil() {
    }

    /**
     * Replaces &amp; &lt; &gt; &quot; and ' by their XML entities. Null stays null.
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = indexOf(c);
            if (index >= 0) {
                sb.append(ENTITIES[index]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns the five entities written by encode back into their characters, in one pass (so
     * "&amp;lt;" becomes "&lt;"); any other text is left as it is. Null stays null.
     */
    public static String decode(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            boolean replaced = false;
            if (c == '&') {
                for (int j = 0; j < ENTITIES.length; j++) {
                    if (text.startsWith(ENTITIES[j], i)) {
                        sb.append(CHARACTERS[j]);
                        i += ENTITIES[j].length();
                        replaced = true;
                        break;
                    }
                }
            }
            if (!replaced) {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static int indexOf(char c) {
        for (int i = 0; i < CHARACTERS.length; i++) {
            if (CHARACTERS[i] == c) {
                return i;
            }
        }
        return -1;
    }
}
