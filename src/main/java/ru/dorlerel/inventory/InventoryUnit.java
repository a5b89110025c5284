/*
 * Reads a row's measurement-unit reference from ЕдиницаИзмерения or ЕдиницаИзмерения_Key and
 * normalises it into a UUID string plus a type name. It then writes the pair onto another row as
 * ЕдиницаИзмерения and ЕдиницаИзмерения_Type.
 */
package ru.dorlerel.inventory;

import java.util.UUID;

import org.json.JSONObject;

final class InventoryUnit {
    private InventoryUnit() {}

    /**
     * A missing key, a JSON null, the text "null" and the all-zero key all read as empty.
     */
    private static String value(JSONObject source, String name) {
        if (!source.has(name) || source.isNull(name)) return "";
        String result = source.optString(name).trim();
        return result.equalsIgnoreCase("null") || result.equals(Api.ZERO) ? "" : result;
    }

    /**
     * Fails when both fields are set but differ, with the comparison ignoring case. The result
     * comes back in UUID.toString form, and malformed text throws.
     */
    static String id(JSONObject row) throws Exception {
        String key = value(row, "ЕдиницаИзмерения"), technicalKey = value(row, "ЕдиницаИзмерения_Key");
        if (!key.isEmpty() && !technicalKey.isEmpty() && !key.equalsIgnoreCase(technicalKey)) {
            throw new Exception("В строке противоречивые ссылки на единицу измерения.");
        }
        if (key.isEmpty()) key = technicalKey;
        return key.isEmpty() ? "" : UUID.fromString(key).toString();
    }

    /**
     * Strips a leading "#" and "StandardODATA.", so "StandardODATA.Catalog_X" gives "Catalog_X".
     */
    static String type(JSONObject row) throws Exception {
        if (id(row).isEmpty()) return "";
        String value = value(row, "ЕдиницаИзмерения_Type").replaceFirst("^#", "")
                .replaceFirst("^StandardODATA\\.", "");
        if (value.equals("Undefined")) {
            throw new Exception("Не определён тип заданной единицы измерения.");
        }
        // The default applies only when the id came through ЕдиницаИзмерения_Key. An id given only
        // in ЕдиницаИзмерения with no type returns "".
        if (value.isEmpty() && !value(row, "ЕдиницаИзмерения_Key").isEmpty()) {
            return "Catalog_ЕдиницыИзмерения";
        }
        return value;
    }

    static boolean defined(JSONObject row) throws Exception { return !id(row).isEmpty(); }

    /**
     * Two rows without any unit count as the same. A type missing on either side is treated as
     * matching.
     */
    static boolean same(JSONObject left, JSONObject right) throws Exception {
        String leftId = id(left), rightId = id(right);
        if (!leftId.equals(rightId)) return false;
        if (leftId.isEmpty()) return true;
        String leftType = type(left), rightType = type(right);
        return leftType.isEmpty() || rightType.isEmpty() || leftType.equals(rightType);
    }

    static void copy(JSONObject target, JSONObject source) throws Exception {
        String id = id(source);
        if (id.isEmpty()) return;
        String type = type(source);
        if (type.isEmpty()) {
            throw new Exception("Сервер не указал тип единицы измерения товара.");
        }
        // Removes ЕдиницаИзмерения_Key so that target holds only the ЕдиницаИзмерения form, and
        // the type gets its prefix back.
        target.remove("ЕдиницаИзмерения_Key");
        target.put("ЕдиницаИзмерения", id).put("ЕдиницаИзмерения_Type", "StandardODATA." + type);
    }
}
