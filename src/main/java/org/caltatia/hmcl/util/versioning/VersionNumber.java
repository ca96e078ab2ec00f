package org.caltatia.hmcl.util.versioning;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Orders version strings such as "1.0.0", "1.0.1" and "1.2-SNAPSHOT".
 *
 * <p>A version is split into numbers and words at '.', '-', '+', '_' and wherever digits meet
 * letters. Numbers compare by value and words case-insensitively; a number ranks above a word, so a
 * qualifier ranks below the release it qualifies ("1.2-SNAPSHOT" &lt; "1.2" &lt; "1.2.1"). Missing
 * trailing numbers count as 0 ("1.0" equals "1.0.0").
 */
public final class VersionNumber {
    private VersionNumber() {
    }

    /** Negative, zero or positive as {@code a} is older than, equal to or newer than {@code b}. */
    public static int compare(String a, String b) {
        List<String> left = split(a);
        List<String> right = split(b);
        for (int i = 0; i < Math.max(left.size(), right.size()); i++) {
            int c = compareItem(i < left.size() ? left.get(i) : null, i < right.size() ? right.get(i) : null);
            if (c != 0) return c;
        }
        return 0;
    }

    /** A missing item is 0 against a number and ranks above a word. */
    private static int compareItem(String x, String y) {
        // A missing item compares as "0" against a number, so "1.0" equals "1.0.0". Against a word
        // it ranks above, so "1.2" is newer than "1.2-snapshot".
        if (x == null) return y == null ? 0 : isNumber(y) ? compareNumbers("0", y) : 1;
        // Here x is not null, so the swapped call takes the branch above and the sign is flipped.
        if (y == null) return -compareItem(y, x);
        boolean xn = isNumber(x);
        boolean yn = isNumber(y);
        if (xn && yn) return compareNumbers(x, y);
        // A number ranks above a word.
        if (xn != yn) return xn ? 1 : -1;
        // split lower-cased both words, which makes this ordering case-insensitive.
        return x.compareTo(y);
    }

    /** Compares digit strings of any length by value. */
    private static int compareNumbers(String x, String y) {
        x = stripZeros(x);
        y = stripZeros(y);
        // With leading zeros gone, a longer digit string is larger, and equal lengths compare by
        // characters. So values beyond long compare too, e.g. "010" beats "9".
        return x.length() != y.length() ? Integer.compare(x.length(), y.length()) : x.compareTo(y);
    }

    private static String stripZeros(String digits) {
        // Stops before the last character, so "000" becomes "0", not "".
        int i = 0;
        while (i < digits.length() - 1 && digits.charAt(i) == '0') i++;
        return digits.substring(i);
    }

    private static boolean isNumber(String item) {
        // split never yields an empty item, so charAt(0) always exists.
        return Character.isDigit(item.charAt(0));
    }

    private static List<String> split(String version) {
        List<String> items = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        for (char c : version.trim().toLowerCase(Locale.ROOT).toCharArray()) {
            boolean separator = c == '.' || c == '-' || c == '+' || c == '_' || Character.isWhitespace(c);
            // A digit after letters or a letter after digits starts a new item: "1.2rc1" splits to
            // 1, 2, rc, 1.
            boolean kindChanges = item.length() > 0 && Character.isDigit(c) != Character.isDigit(item.charAt(0));
            if ((separator || kindChanges) && item.length() > 0) {
                items.add(item.toString());
                item.setLength(0);
            }
            if (!separator) item.append(c);
        }
        if (item.length() > 0) items.add(item.toString());
        return items;
    }
}
