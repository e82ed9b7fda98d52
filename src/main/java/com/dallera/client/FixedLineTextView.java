/*
 * A single-line, end-ellipsized TextView that shrinks its text one pixel at a time during
 * measurement until nothing is ellipsized. originalTextSize keeps the pixel size from before
 * shrinking, and setText restores it so each new text starts at full size.
 */
package com.dallera.client;

import android.content.Context;
import android.content.res.Resources;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FixedLineTextView extends TextView {
   protected Float originalTextSize;

   public FixedLineTextView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public FixedLineTextView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      setSingleLine();
      setEllipsize(TextUtils.TruncateAt.END);
   }

   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      Layout layout = getLayout();
      if (layout != null) {
         int lineCount = layout.getLineCount();
         // Only the last line is checked; with setSingleLine that line holds all the text.
         if (lineCount > 0 && layout.getEllipsisCount(lineCount - 1) > 0) {
            float size = getTextSize();
            if (this.originalTextSize == null) {
               this.originalTextSize = size;
            }
            // The overridden setTextSize would overwrite originalTextSize with the reduced size,
            // so it is saved first and put back after.
            Float savedSize = this.originalTextSize;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 1.0f);
            this.originalTextSize = savedSize;
            // Measuring again re-enters onMeasure and repeats the step; 40px text that fits at
            // 36px takes four passes.
            measure(widthMeasureSpec, heightMeasureSpec);
         }
      }
   }

   public void setText(CharSequence text, TextView.BufferType type) {
      if (this.originalTextSize != null) {
         setTextSize(TypedValue.COMPLEX_UNIT_PX, this.originalTextSize);
      }
      super.setText(text, type);
      requestLayout();
   }

   public void setTextSize(int unit, float size) {
      super.setTextSize(unit, size);
      Context context = getContext();
      // Converted to pixels from the given unit, so setText can reapply it with COMPLEX_UNIT_PX.
      this.originalTextSize = TypedValue.applyDimension(
              unit, size, (context == null ? Resources.getSystem() : context.getResources()).getDisplayMetrics());
   }
}
