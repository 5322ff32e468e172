package com.nornevik.lib.sharepreference;

/**
 * Base of the preference stores. Subclasses keep every value as a string (loadKey/saveKey);
 * the typed helpers convert, and a missing or unreadable value gives the default.
 * Nothing is written until commit().
 */
public abstract class AbstractSharePreference {

    /** The stored text of key, or null when there is none. */
    protected abstract String loadKey(String key);

    /** Stages value for key. */
    protected abstract void saveKey(String key, String value);

    /** Stages the removal of key. */
    protected abstract void removeKey(String key);

    /** Writes the staged changes; true on success. */
    public abstract boolean commit();

    protected int loadIntKey(String key, int defaultValue) {
        String value = loadKey(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    protected long loadLongKey(String key, long defaultValue) {
        String value = loadKey(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * "true" (any case) is true, any other stored text false.
     */
    protected boolean loadBooleanKey(String key, boolean defaultValue) {
        String value = loadKey(key);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    public String loadStringKey(String key, String defaultValue) {
        String value = loadKey(key);
        return value == null ? defaultValue : value;
    }

    protected void saveIntKey(String key, int value) {
        saveKey(key, String.valueOf(value));
    }

    protected void saveLongKey(String key, long value) {
        saveKey(key, String.valueOf(value));
    }

    protected void saveBooleanKey(String key, boolean value) {
        saveKey(key, String.valueOf(value));
    }

    public void saveStringKey(String key, String value) {
        saveKey(key, value);
    }
}
