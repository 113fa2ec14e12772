package jec.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Helpers for recipient strings, item ids and folder names in URLs.
 */
public class RecipientUtils {
    /**
     * These are upper-case digits, so escapes come out as %2F, never %2f.
     */
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Percent-encodes (UTF-8) every character of a folder name that is not unreserved, '/' or an
     * existing %XX escape: "Deleted Items" gives "Deleted%20Items", "Sent%20Items" stays as it is.
     */
    public static String encodeFolderName(String folder) {
        if (folder == null) return null;
        byte[] b = folder.getBytes(StandardCharsets.UTF_8);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // The mask turns the signed byte into 0 to 255, so c >> 4 and c & 15 index HEX in
            // range.
            int c = b[i] & 0xFF;
            // Bytes of 128 and above belong to multi-byte UTF-8 characters and are always escaped.
            // A '%' is kept only when two hex digits follow it, and i + 2 < b.length keeps that
            // lookahead inside the array.
            if (c < 128 && (Character.isLetterOrDigit((char) c) || "-._~/".indexOf(c) >= 0)
                    || c == '%' && i + 2 < b.length && isHex(b[i + 1]) && isHex(b[i + 2])) {
                sb.append((char) c);
            } else {
                // For example, a space (0x20) gives %20, and é, whose UTF-8 bytes are C3 A9, gives
                // %C3%A9.
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** Same as encodeFolderName. */
    public static String encodeName(String name) {
        return encodeFolderName(name);
    }

    /** null gives ""; the PropPatch methods do the XML escaping. */
    public static String encodeValue(String value) {
        return value == null ? "" : value;
    }

    /** null gives ""; the PropPatch methods do the XML escaping. */
    public static String encodeSubject(String subject) {
        return subject == null ? "" : subject;
    }

    /**
     * The id as an item name, not yet percent-encoded (ExchangeUtil.encodeUrlPath does that):
     * decoded when it holds %XX escapes, and '/' mapped to "xF8FF" as ExchangeDTO.setUniqueIdForUrl does.
     */
    public static String encodeUniqueId(String id) {
        if (id == null) return null;
        String s = decode(id);
        return s.indexOf("/") > 0 ? s.replaceAll("/", "xF8FF") : s;
    }

    /**
     * A caller's id (maybe a URL or a file name) as a plain id: no path part, no .eml/.EML suffix, decoded.
     */
    public static String cleanUniqueId(String id) {
        if (id == null) return null;
        String s = id.substring(id.lastIndexOf('/') + 1);
        // The suffix check ignores case, so .Eml is removed as well.
        if (s.toLowerCase().endsWith(".eml")) s = s.substring(0, s.length() - 4);
        return decode(s);
    }

    /**
     * [0] = email address, [1] = display name (either may be null), from "Name" &lt;a@b&gt;,
     * Name &lt;a@b&gt; or a bare a@b.
     */
    public static String[] parseNameAndEmail(String s) {
        String[] result = new String[2];
        if (s == null) return result;
        s = s.trim();
        // The last '<' and '>' are used, so a '<' inside the display name does not split it.
        int lt = s.lastIndexOf('<');
        int gt = s.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            result[0] = s.substring(lt + 1, gt).trim();
            String name = s.substring(0, lt).trim();
            // The length > 1 test keeps a name that is a single quote mark from reaching
            // substring(1, 0), which would throw.
            if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1).trim();
            }
            if (name.length() > 0) result[1] = name;
        } else if (s.length() > 0) {
            result[0] = s;
        }
        return result;
    }

    /**
     * parseNameAndEmail of the first recipient of a comma or semicolon separated To string
     * (separators inside quotes do not count).
     */
    public static String[] parseRecipients(String toField) {
        if (toField == null) return parseNameAndEmail(null);
        boolean quoted = false;
        int end = toField.length();
        for (int i = 0; i < toField.length(); i++) {
            char c = toField.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == ',' || c == ';')) {
                end = i;
                break;
            }
        }
        return parseNameAndEmail(toField.substring(0, end));
    }

    public static String[] toStringArray(Collection strings) {
        if (strings == null) return null;
        // Every element must be a String or toArray throws ArrayStoreException. The order follows
        // the collection's iterator.
        return (String[]) strings.toArray(new String[strings.size()]);
    }

    private static boolean isHex(byte b) {
        // Both cases pass, because the character is upper-cased before the lookup.
        return HEX.indexOf(Character.toUpperCase((char) (b & 0xFF))) >= 0;
    }

    /** Decodes %XX escapes (UTF-8), leaving '+' alone; on a malformed escape the input is returned. */
    private static String decode(String s) {
        if (s.indexOf('%') < 0) return s;
        try {
            // '+' is first turned into %2B, because URLDecoder reads a bare '+' as a space. This
            // way it comes back as '+'.
            return URLDecoder.decode(s.replaceAll("\\+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
