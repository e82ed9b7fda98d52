/*
 * Checks that ColorStateListCache gives the Context's own colour state list at the runtime's API
 * level and can load a drawable. Once SDK_INT is forced to 22, it must inflate the list itself and
 * return the same object for the same Context. A wrapping Context must get its own list. A plain
 * colour resource must become a list whose default is that colour. A configuration change must
 * cause a fresh inflation.
 */
package appcompat.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v7.appcompat.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Colour state lists from the framework, or inflated and cached per Context below API 23. */
@RunWith(RobolectricTestRunner.class)
public class ColorStateListCacheTest {
    private static final int SELECTOR = R.color.abc_primary_text_material_light;
    private static final int PLAIN = R.color.material_grey_900;

    @Test
    public void frameworkListsFromApi23AndCachedInflationBelowIt() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getColorStateList(SELECTOR), ColorStateListCache.getColorStateList(context, SELECTOR));
        assertNotNull(ColorStateListCache.getDrawable(context, com.dallera.client.R.drawable.ic_playbtn));

        // Setting SDK_INT by reflection sends the cache down its own inflation path while the
        // Context's own call still answers. The two lists are then distinct objects, so they are
        // compared by their string form.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ColorStateList inflated = ColorStateListCache.getColorStateList(context, SELECTOR);
        assertEquals(context.getColorStateList(SELECTOR).toString(), inflated.toString());
        assertSame(inflated, ColorStateListCache.getColorStateList(context, SELECTOR));
        // A ContextWrapper is a different Context object, so the list inflated for the application
        // must not be handed to it.
        assertNotSame(inflated, ColorStateListCache.getColorStateList(new ContextWrapper(context), SELECTOR));
        // PLAIN is a single colour rather than a selector, so the inflated list has just that
        // colour as its default.
        assertEquals(context.getColor(PLAIN), ColorStateListCache.getColorStateList(context, PLAIN).getDefaultColor());

        // Adding the land qualifier changes the configuration, and a list cached before the change
        // must not be reused.
        RuntimeEnvironment.setQualifiers("+land");
        assertNotSame(inflated, ColorStateListCache.getColorStateList(context, SELECTOR));
    }
}
