/*
 * Resolves color state lists by resource ID. API 23 and later ask the Context directly. Older
 * releases check a per-Context cache, then inflate the XML and cache the result, then fall back to
 * ContextCompat. Each cached entry keeps a copy of the Configuration it was built under, and a
 * lookup drops it once that no longer matches.
 */
package appcompat.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class ColorStateListCache {
    /**
     * One scratch TypedValue per thread, reused by isColorResource so lookups need no allocation
     * and threads never share one.
     */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();
    /**
     * Weak keys let a Context be collected along with its cached lists; each Context maps resource
     * IDs to entries.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListCache.CacheEntry>> colorCache = new WeakHashMap<>(0);
    /**
     * Guards colorCache and the SparseArrays inside it, because neither of them synchronizes
     * itself.
     */
    private static final Object cacheLock = new Object();

    private static class CacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        CacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }

    private static void addColorStateList(Context context, int resId, ColorStateList colorStateList) {
        synchronized (cacheLock) {
            SparseArray<ColorStateListCache.CacheEntry> entries = colorCache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                colorCache.put(context, entries);
            }

            // The Configuration is copied so the stored snapshot does not follow later changes to
            // the live object.
            entries.append(resId, new ColorStateListCache.CacheEntry(colorStateList, new Configuration(context.getResources().getConfiguration())));
        }
    }

    /**
     * Returns null when the Context has no entries, the ID is absent, or the stored Configuration
     * differs from the current one; in the last case the entry is removed first.
     */
    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (cacheLock) {
            SparseArray<ColorStateListCache.CacheEntry> entries = colorCache.get(context);
            if(entries!=null &&  entries.size()>0) {
                ColorStateListCache.CacheEntry entry = entries.get(resId);
                if(entry != null) {
                    if (entry.configuration.equals(context.getResources().getConfiguration())) return entry.colorStateList;
                    entries.remove(resId);
                }
            }
        }

        return null;
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        // API 23 and later resolve themed color state lists natively, so the cache is bypassed
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return context.getColorStateList(resId);
        else {
            ColorStateList cachedcsl = getCachedColorStateList(context, resId);
            if(cachedcsl != null) return cachedcsl;
            else {
                // Null means either the resource is a plain color value or XML inflation threw;
                // both go to ContextCompat, and nothing is cached for them.
                ColorStateList inflatedcsl = inflateColorStateList(context, resId);
                if(inflatedcsl != null) { //Inflated succesfully, cache:
                    addColorStateList(context, resId, inflatedcsl);
                    return inflatedcsl;
                }
                else return android.support.v4.content.ContextCompat.getColorStateList(context, resId); //inflation failed, fall back to the compat lookup.
            }
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    private static ColorStateList inflateColorStateList(Context context, int resId) {
        // Plain color values are not XML files, so parsing is skipped and the null result sends
        // the caller to ContextCompat.
        if (isColorResource(context, resId)) return null;
        else {
            Resources r = context.getResources();
            XmlResourceParser parser = r.getXml(resId);

            ColorStateList result;
            try {
                result = android.support.v4.content.res.ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
            }
            catch (Exception e) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
                result = null;
            }
            finally {
                parser.close();
            }

            return result;
        }
    }

    //True if the resource resolves to a plain color value rather than an XML file
    private static boolean isColorResource(Context context, int resId) {
        Resources r = context.getResources();
        TypedValue value = getTypedValue();
        // resolveRefs is true, so an alias to another color resource is followed to its final
        // value before the type check.
        r.getValue(resId, value, true);
        // TypedValue color types run from TYPE_FIRST_COLOR_INT to TYPE_LAST_COLOR_INT, covering
        // #argb8, #rgb8, #argb4 and #rgb4.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Creates this thread's TypedValue on first use and returns that same object afterward.
     */
    private static TypedValue getTypedValue() {
        TypedValue tv = typedValueCache.get();
        if(tv == null) {
            tv = new TypedValue();
            typedValueCache.set(tv);
        }

        return tv;
    }
}
