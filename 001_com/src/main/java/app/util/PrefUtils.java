/*
 * Reads and writes key-value settings in two SharedPreferences stores: a private named file
 * returned by getPrefs and the default preferences. put accepts any object and chooses the editor
 * method by its runtime type. Every write, remove and clear is committed synchronously before
 * returning.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

import org.apache.log4j.Logger;

@SuppressWarnings("ALL")
public final class PrefUtils {
    /**
     * Selector values for get(Context, int); any other value makes it return null.
     */
    public static final int PREF_DEFAULT = 0x01;
    public static final int PREF_FILE = 0x02;

    private static final Logger logger = Logger.getLogger(PrefUtils.class);

    public static SharedPreferences get(Context context, int pref) {
        switch (pref) {
            case PREF_DEFAULT:
                // The SharedPreferences overload of get returns its argument unchanged, so this
                // yields the default store.
                return get(PreferenceManager.getDefaultSharedPreferences(context));
            case PREF_FILE:
                return get(context);
        }
        return null;
    }

    /**
     * Writes and removes that take only a Context always target the named file, never the default
     * store.
     */
    public static void put(Context context, final String key, Object value) {
        putValue(getEditor(context), key, value);
    }

    public static void remove(Context context, final String key) {
        getEditor(context).remove(key).commit();
    }

    public static void put(SharedPreferences pref, String key, Object value) {
        putValue(pref.edit(), key, value);
    }

    public static void remove(SharedPreferences pref, String key) {
        pref.edit().remove(key).commit();
    }

    public static SharedPreferences get(SharedPreferences pref) {
        return pref;
    }

    public static SharedPreferences get(Context context) {
        return getPrefs(context);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("smartcity.pref", Context.MODE_PRIVATE);
    }

    /**
     * A Set is assumed to hold only String elements; any other type, including null or Double,
     * writes nothing, though the commit still runs.
     */
    @SuppressWarnings("unchecked")
    private static void putValue(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) value).booleanValue());
        } else if (value instanceof Float) {
            editor.putFloat(key, ((Float) value).floatValue());
        } else if (value instanceof Integer) {
            editor.putInt(key, ((Integer) value).intValue());
        } else if (value instanceof Long) {
            editor.putLong(key, ((Long) value).longValue());
        } else if (value instanceof String) {
            editor.putString(key, ((String) value));
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        }
        // commit writes to disk on the calling thread, and its success result is ignored.
        editor.commit();
    }

    /**
     * Wipes both stores, the named file and the default preferences.
     */
    public static void clear(Context context) {
        context.getSharedPreferences("smartcity.pref", Context.MODE_PRIVATE).edit().clear().commit();
        def(context).edit().clear().commit();
    }

    public static SharedPreferences def(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

}
