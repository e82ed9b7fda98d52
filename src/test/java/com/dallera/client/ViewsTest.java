/*
 * Checks the list adapter's row view and FixedLineTextView. A row shows a channel's name, short
 * info and logo in black, and a channel with an empty logoFilePath in grey with the placeholder,
 * reusing a passed-in view. The text view shrinks its size one pixel at a time until the text fits
 * on one line, and starts again from the size it was given when its text changes.
 */
package com.dallera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;

/** The stream rows and the player's one-line name. */
public class ViewsTest extends AppTestBase {
    /**
     * The width is exactly 200 px and the height is unconstrained, so only the width decides
     * whether the text fits.
     */
    private static final int WIDTH = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);
    private static final int ANY_HEIGHT = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    private static int colour(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void rowsShowNameInfoAndLogoInBlackWhenActiveAndGreyWhenNot() {
        ListView list = list(startWithSavedDemo());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Demo Stream", text(row, R.id.itemName));
        assertEquals("Demonstration stream", text(row, R.id.itemShortInfo));
        assertTrue(((ImageView) row.findViewById(R.id.itemLogo)).getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.BLACK, colour(row, R.id.itemName));

        // A channel with an empty logoFilePath is drawn as inactive: grey texts and the
        // placeholder logo.
        Channel gone = new Channel();
        gone.name = "Gone";
        gone.logoFilePath = "";
        MainActivity.channels.add(gone);
        // The view passed in as convertView must be refilled and returned, not replaced by a new
        // one.
        assertSame(row, list.getAdapter().getView(1, row, list));
        assertEquals("Gone", text(row, R.id.itemName));
        assertEquals(Color.GRAY, colour(row, R.id.itemName));
        assertEquals(Color.GRAY, colour(row, R.id.itemShortInfo));
        ImageView logo = row.findViewById(R.id.itemLogo);
        assertEquals(R.drawable.ic_emptyplaceholder640, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aLongNameShrinksOnePixelAtATimeUntilItFitsAndANewTextStartsAfresh() {
        FixedLineTextView name = new FixedLineTextView(app(), null);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        name.setText("A stream name far too long for one line");
        name.measure(WIDTH, ANY_HEIGHT);
        // The fitted size is below the 40 px start and the line has no ellipsis, so the whole name
        // fits.
        float fitted = name.getTextSize();
        assertTrue(fitted < 40);
        assertEquals(0, name.getLayout().getEllipsisCount(0));

        // A plain single-line TextView one pixel larger must need an ellipsis, which shows the
        // shrinking stopped at the largest size that fits.
        TextView onePixelLarger = new TextView(app());
        onePixelLarger.setSingleLine();
        onePixelLarger.setEllipsize(TextUtils.TruncateAt.END);
        onePixelLarger.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitted + 1);
        onePixelLarger.setText(name.getText());
        onePixelLarger.measure(WIDTH, ANY_HEIGHT);
        assertTrue(onePixelLarger.getLayout().getEllipsisCount(0) > 0);

        // New text restores the original 40 px size even before it is measured again.
        name.setText("Short");
        assertEquals(40f, name.getTextSize(), 0f);
    }
}
