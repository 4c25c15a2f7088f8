/*
 * Parses JSON text by recursive descent over one string with a shared cursor. Objects become
 * LinkedHashMaps, which keep key order, and every number becomes a Double. parse skips leading
 * whitespace and reads one value; any text after it is ignored. The static obj, arr, str, num and
 * bool helpers read a key from a parsed node. They fall back to an empty collection or the
 * caller's default when the node is not a map or the value has another type.
 */
package pro.gravit.launcher.gui.pc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Minimal JSON parser producing Map/List/String/Double/Boolean/null. */
public final class PcJson {
    private final String text;
    /**
     * Index of the next unread character; each reader starts with it on its opening character and
     * leaves it just past its value.
     */
    private int position;

    private PcJson(String text) {
        this.text = text;
    }

    /**
     * Malformed input surfaces as IllegalArgumentException, NumberFormatException or
     * StringIndexOutOfBoundsException, depending on where reading stops.
     */
    public static Object parse(String text) {
        PcJson json = new PcJson(text);
        json.ws();
        return json.value();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Object node, String key) {
        // A missing key, a non-map node or a non-object value all give an empty immutable map, so
        // chained calls such as obj(obj(root, a), b) never see null.
        Object value = node instanceof Map<?, ?> m ? m.get(key) : null;
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    @SuppressWarnings("unchecked")
    public static List<Object> arr(Object node, String key) {
        Object value = node instanceof Map<?, ?> m ? m.get(key) : null;
        return value instanceof List<?> list ? (List<Object>) list : List.of();
    }

    public static String str(Object node, String key, String def) {
        Object value = node instanceof Map<?, ?> m ? m.get(key) : null;
        // Any non-null value is turned into text, so a number comes back in its Double form, for
        // example 3 becomes "3.0"; a JSON null gives def.
        return value == null ? def : String.valueOf(value);
    }

    public static double num(Object node, String key, double def) {
        Object value = node instanceof Map<?, ?> m ? m.get(key) : null;
        // Only a Double matches, which is what number() yields; a numeric string gives def.
        return value instanceof Double d ? d : def;
    }

    public static boolean bool(Object node, String key, boolean def) {
        Object value = node instanceof Map<?, ?> m ? m.get(key) : null;
        return value instanceof Boolean b ? b : def;
    }

    private void ws() {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) position++;
    }

    private Object value() {
        if (position >= text.length()) throw new IllegalArgumentException("JSON: unexpected end");
        char ch = text.charAt(position);
        switch (ch) {
            case '{' -> {
                return object();
            }
            case '[' -> {
                return array();
            }
            case '"' -> {
                return string();
            }
            // true, false and null are told apart by their first letter alone and skipped by their
            // lengths of 4, 5 and 4.
            case 't' -> {
                position += 4;
                return Boolean.TRUE;
            }
            case 'f' -> {
                position += 5;
                return Boolean.FALSE;
            }
            case 'n' -> {
                position += 4;
                return null;
            }
            // Anything else, including a leading '-', is read as a number.
            default -> {
                return number();
            }
        }
    }

    private Map<String, Object> object() {
        Map<String, Object> map = new LinkedHashMap<>();
        position++;
        ws();
        // ws ran first, so "{ }" with inner spaces is also taken as empty.
        if (text.charAt(position) == '}') {
            position++;
            return map;
        }
        while (true) {
            ws();
            String key = string();
            ws();
            // The separator is skipped without being checked, as is the comma below.
            position++; // ':'
            ws();
            map.put(key, value());
            ws();
            // The character after each member is consumed: '}' ends the object, and any other
            // character leads to the next key.
            char ch = text.charAt(position++);
            if (ch == '}') break;
        }
        return map;
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        position++;
        ws();
        if (text.charAt(position) == ']') {
            position++;
            return list;
        }
        while (true) {
            ws();
            list.add(value());
            ws();
            // As in object(): ']' ends the list, and any other character leads to the next
            // element.
            char ch = text.charAt(position++);
            if (ch == ']') break;
        }
        return list;
    }

    private String string() {
        StringBuilder builder = new StringBuilder();
        position++; // opening quote
        while (true) {
            // Reads up to the closing quote; text that ends before one throws
            // StringIndexOutOfBoundsException.
            char ch = text.charAt(position++);
            if (ch == '"') break;
            if (ch == '\\') {
                char esc = text.charAt(position++);
                switch (esc) {
                    case 'n' -> builder.append('\n');
                    case 't' -> builder.append('\t');
                    case 'r' -> builder.append('\r');
                    case 'b' -> builder.append('\b');
                    case 'f' -> builder.append('\f');
                    case 'u' -> {
                        builder.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        position += 4;
                    }
                    // Any other escaped character, such as a quote, a backslash or a slash, is
                    // appended as itself.
                    default -> builder.append(esc);
                }
            } else builder.append(ch);
        }
        return builder.toString();
    }

    private Double number() {
        int start = position;
        while (position < text.length()) {
            char ch = text.charAt(position);
            // Collects the longest run of digits, signs, dots and exponent letters and leaves
            // validation to Double.parseDouble. Example: in "12.5e2," the run stops at the comma
            // and gives 1250.0.
            if ((ch >= '0' && ch <= '9') || ch == '-' || ch == '+' || ch == '.' || ch == 'e' || ch == 'E') position++;
            else break;
        }
        return Double.parseDouble(text.substring(start, position));
    }
}
