package app.demon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

/** An EditText that hides the system cursor and draws its own steady
 *  bar, in the text color, at the insertion point while focused. */
public class FixedCursorEditText extends EditText {
    private final Paint bar = new Paint();

    public FixedCursorEditText(Context c) {
        super(c);
        // Otherwise the blinking system cursor would show next to the drawn bar.
        setCursorVisible(false);
        bar.setColor(getCurrentTextColor());
    }

    /**
     * Keeps the bar in the text color after a change.
     */
    @Override public void setTextColor(int c) { super.setTextColor(c); bar.setColor(c); }

    @Override protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Redraws so the bar follows the insertion point.
        invalidate();
    }

    @Override protected void onFocusChanged(boolean f, int d, Rect p) {
        super.onFocusChanged(f, d, p);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout l = getLayout();
        int sel = getSelectionStart();
        // No bar for a range selection or when unfocused.
        if (l == null || !isFocused() || sel < 0 || sel != getSelectionEnd()) return;
        int line = l.getLineForOffset(sel);
        // Layout coordinates are shifted into view coordinates by the padding, including compound
        // drawables, and by the offset that the vertical gravity gives the text.
        float x = l.getPrimaryHorizontal(sel) + getCompoundPaddingLeft();
        float top = l.getLineTop(line) + getTotalPaddingTop();
        float bottom = l.getLineBottom(line) + getTotalPaddingTop();
        // Two dp, at least 2 px: density 3 gives 6 px.
        float width = Math.max(2f, 2f * getResources().getDisplayMetrics().density);
        canvas.drawRect(x, top, x + width, bottom, bar);
    }
}
