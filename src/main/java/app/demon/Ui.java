/*
 * Factory helpers that build the app's dark-themed views in code. dp scales by the shared factor
 * k, so text and touch targets grow together, while dpFixed leaves decorative sizes such as corner
 * radii unscaled. Buttons, icon buttons and chips all get a ripple over a rounded background from
 * pressable, plus their click listener.
 */
package app.demon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    /**
     * The shared palette used by all of these builders.
     */
    static final int BG = Color.parseColor("#0F1419"), CARD = Color.parseColor("#1B232C"),
                     BTN = Color.parseColor("#2A3440"), TEXT = Color.parseColor("#E8EAED"),
                     DIM = Color.parseColor("#9AA5B1"), ACCENT = Color.parseColor("#FF6A4D");

    /** Size factor for text and touch targets. */
    static float k = 1f;

    private Ui() {}

    static int dp(Context c, float v) {
        // Example: k 1.25, 44 dp and density 2 give round(110.0) = 110 px.
        return Math.round(k * v * c.getResources().getDisplayMetrics().density);
    }

    /** Decorative sizes never grow. */
    static int dpFixed(Context c, float v) {
        // The same as dp but ignoring k.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable round(int bg, float r, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(bg);
        // The corner radius uses dpFixed, so rounding does not grow with k.
        d.setCornerRadius(dpFixed(c, r));
        return d;
    }

    static View pressable(View v, int bg, float r, Context c) {
        // With no mask given, the ripple is bounded by the rounded content layer.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.parseColor("#44FFFFFF")),
                round(bg, r, c), null));
        // Layouts and image views are not clickable by default.
        v.setClickable(true);
        return v;
    }

    static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // Sizes are sp scaled by k; for example, 15 sp at k 1.2 is 18 sp.
        t.setTextSize(k * sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    static LinearLayout.LayoutParams lp(int w, int h, float wt) {
        return new LinearLayout.LayoutParams(w, h, wt);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float wt, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, wt);
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    static TextView button(Context c, CharSequence label, int bg, int fg, View.OnClickListener click) {
        TextView b = text(c, label, 15, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // A minimum of 44 dp, scaled by k, keeps the touch target large.
        b.setMinHeight(dp(c, 44));
        pressable(b, bg, 10, c);
        b.setOnClickListener(click);
        return b;
    }

    /** A tinted icon. */
    static ImageView icon(Context c, int drawable, int color) {
        ImageView v = new ImageView(c);
        v.setImageResource(drawable);
        // SRC_IN repaints every non-transparent pixel with the color and keeps the image's alpha.
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return v;
    }

    /** A tinted icon button; `size` is in dp. */
    static LinearLayout iconButton(Context c, int drawable, int size, View.OnClickListener click) {
        LinearLayout b = new LinearLayout(c);
        b.setGravity(Gravity.CENTER);
        b.addView(icon(c, drawable, TEXT), new LinearLayout.LayoutParams(dp(c, size), dp(c, size)));
        // A 22 dp radius is half the 44 dp minimum, so the ripple is round at the minimum size.
        pressable(b, Color.TRANSPARENT, 22, c);
        b.setOnClickListener(click);
        // The minimum size keeps a 44 dp touch area even when the icon itself is smaller.
        b.setMinimumWidth(dp(c, 44));
        b.setMinimumHeight(dp(c, 44));
        return b;
    }

    static TextView chip(Context c, CharSequence label, boolean on, View.OnClickListener click) {
        // A selected chip has bold black text on ACCENT; an unselected one has plain TEXT on BTN.
        TextView t = text(c, label, 14, on ? Color.BLACK : TEXT, on);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        t.setMinHeight(dp(c, 40));
        pressable(t, on ? ACCENT : BTN, 20, c);
        t.setOnClickListener(click);
        return t;
    }
}
