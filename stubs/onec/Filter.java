/*
 * Part of the 1C stand-in: an OData $filter, parsed once and tested on rows. Comparisons eq, ne,
 * gt, ge, lt, le of a field with a literal ('text' with '' for an apostrophe, guid'…',
 * datetime'…', numbers, true, false, null), joined by and, or, not and parentheses; and binds
 * tighter than or.
 */
package onec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Only a field compared with a literal is parsed here; the functions that 1C's standard OData
 * interface accepts in $filter, such as substringof or startswith, end in a 400 in this stub.
 */
final class Filter {
    private static final Pattern TOKEN = Pattern.compile("\\s*(guid'[^']*'|datetime'[^']*'|'(?:[^']|'')*'|\\(|\\)|[^\\s()']+)");
    private final List<String> tokens = new ArrayList<>();
    private final Predicate<JSONObject> predicate;
    private int next;

    Filter(String text) throws Exception {
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (matcher.lookingAt()) { tokens.add(matcher.group(1)); end = matcher.end(); matcher.region(end, text.length()); }
        if (!text.substring(end).trim().isEmpty()) throw OneCServer.error(400, "Ошибка разбора $filter: " + text.substring(end));
        predicate = or();
        if (next != tokens.size()) throw OneCServer.error(400, "Ошибка разбора $filter у " + tokens.get(next));
    }

    boolean test(JSONObject row) { return predicate.test(row); }

    private String take() throws Exception {
        if (next >= tokens.size()) throw OneCServer.error(400, "Неполное условие $filter");
        return tokens.get(next++);
    }

    private boolean peek(String word) { return next < tokens.size() && tokens.get(next).equalsIgnoreCase(word); }

    private Predicate<JSONObject> or() throws Exception {
        Predicate<JSONObject> result = and();
        while (peek("or")) { next++; result = result.or(and()); }
        return result;
    }

    private Predicate<JSONObject> and() throws Exception {
        Predicate<JSONObject> result = unary();
        while (peek("and")) { next++; result = result.and(unary()); }
        return result;
    }

    private Predicate<JSONObject> unary() throws Exception {
        if (peek("not")) { next++; return unary().negate(); }
        if (peek("(")) {
            next++; Predicate<JSONObject> inner = or();
            if (!take().equals(")")) throw OneCServer.error(400, "Ожидалась ) в $filter");
            return inner;
        }
        String field = take(), operator = take().toLowerCase();
        Object literal = literal(take());
        switch (operator) {
            case "eq": return row -> compare(row.opt(field), literal) == 0;
            case "ne": return row -> compare(row.opt(field), literal) != 0;
            case "gt": return row -> compare(row.opt(field), literal) > 0;
            case "ge": return row -> compare(row.opt(field), literal) >= 0;
            case "lt": return row -> compare(row.opt(field), literal) < 0;
            case "le": return row -> compare(row.opt(field), literal) <= 0;
            default: throw OneCServer.error(400, "Неизвестная операция $filter: " + operator);
        }
    }

    private static Object literal(String token) throws Exception {
        if (token.startsWith("'")) return token.substring(1, token.length() - 1).replace("''", "'");
        if (token.startsWith("guid'") || token.startsWith("datetime'")) return token.substring(token.indexOf('\'') + 1, token.length() - 1);
        if (token.equals("true") || token.equals("false")) return Boolean.valueOf(token);
        if (token.equals("null")) return null;
        try { return new BigDecimal(token); }
        catch (NumberFormatException error) { throw OneCServer.error(400, "Неизвестное значение в $filter: " + token); }
    }

    /** Numbers by value, booleans false first, anything else as text; a missing value is least. */
    static int compare(Object left, Object right) {
        if (left == null || left == JSONObject.NULL) return right == null || right == JSONObject.NULL ? 0 : -1;
        if (right == null || right == JSONObject.NULL) return 1;
        if (left instanceof Number && right instanceof Number) return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        if (left instanceof Boolean && right instanceof Boolean) return Boolean.compare((Boolean) left, (Boolean) right);
        return left.toString().compareTo(right.toString());
    }
}
