package net.brareria.plugin.util;

import net.brareria.proxy.libs.gson.JsonArray;
import net.brareria.proxy.libs.gson.JsonElement;
import net.brareria.proxy.libs.gson.JsonObject;

/**
 * Readers for payload fields that tell a missing field from one of the wrong shape.
 */
public final class Json {
    private Json() {}

    /** A payload field of the wrong shape. */
    public static final class ShapeException extends Exception {
        private static final long serialVersionUID = 1L;

        public ShapeException(String message) {
            super(message);
        }
    }

    /** The array under {@code key}; null when absent or JSON null. */
    public static JsonArray array(JsonObject o, String key) throws ShapeException {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonArray()) throw new ShapeException(key + " must be an array");
        return e.getAsJsonArray();
    }

    /** The string under {@code key}; null when absent or JSON null. */
    public static String string(JsonObject o, String key) throws ShapeException {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) throw new ShapeException(key + " must be a string");
        return e.getAsString();
    }

    /** The boolean under {@code key}; null when absent or JSON null. */
    public static Boolean bool(JsonObject o, String key) throws ShapeException {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) throw new ShapeException(key + " must be true or false");
        return e.getAsBoolean();
    }

    /** The whole number under {@code key}; {@code fallback} when absent or JSON null. */
    public static long number(JsonObject o, String key, long fallback) throws ShapeException {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return fallback;
        try {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsBigDecimal().longValueExact();
        } catch (ArithmeticException ignored) {
            // not whole
        }
        throw new ShapeException(key + " must be a whole number");
    }

    /** The object under {@code key}; null when absent or JSON null. */
    public static JsonObject object(JsonObject o, String key) throws ShapeException {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonObject()) throw new ShapeException(key + " must be an object");
        return e.getAsJsonObject();
    }
}
