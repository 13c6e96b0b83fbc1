/*
 * Builds a full-screen settings panel: a fixed header row with a back button and title, above a
 * scrolling column that refresh() fills with the quality, trim, share-size, update and info
 * sections. Each setting chip reads its selected state from Store while the column is built, and
 * its click writes the new value to Store and then calls refresh(), which rebuilds the whole
 * column so the highlight always follows the stored value. The col field is the only view that
 * refresh() changes; the header is built once in the constructor.
 */
package app.demon;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Full-screen settings: quality, trim, share size, updates, help and about.
 */
final class SettingsScreen extends LinearLayout {
    /**
     * Used as the Context for every view and string, and as the target for Store reads and writes.
     */
    private final MainActivity activity;
    /**
     * The ScrollView's only child; refresh() clears and refills it, so anything added here from
     * outside is lost on the next refresh.
     */
    private final LinearLayout col;

    SettingsScreen(MainActivity a) {
        super(a);
        activity = a;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Ui.BG);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 8), 0);
        // The back arrow goes through the activity's own back handling, so closing this screen
        // behaves the same as the system back gesture.
        head.addView(Ui.iconButton(a, R.drawable.ic_back_arrow, 24, v -> a.onBackPressed()),
                Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        head.addView(Ui.text(a, a.getString(R.string.settings), 22, Ui.TEXT, true),
                Ui.lp(0, WRAP_CONTENT, 1));
        addView(head, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView sv = new ScrollView(a);
        col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 24));
        sv.addView(col);
        // Height 0 with weight 1 makes the scroll area take all the space below the header instead
        // of sizing to its content.
        addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));

        // Fills the column once at construction; later fills happen after each chip click.
        refresh();
    }

    /**
     * Matched by index to the labels built in refresh(): SIZES to sn and TRIMS to tn. Adding a
     * value here without adding a label there makes refresh() throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] SIZES = {720, 1080};
    private static final int[] TRIMS = {0, 2, 3};

    void refresh() {
        // Clearing first keeps repeated refreshes from stacking duplicate sections.
        col.removeAllViews();

        col.addView(heading(R.string.set_quality));
        col.addView(note(R.string.set_quality_note));
        String[] sn = {a_string(R.string.q_720), a_string(R.string.q_1080)};
        LinearLayout sr = new LinearLayout(activity);
        for (int i = 0; i < SIZES.length; i++) {
            final int val = SIZES[i];
            // A chip is selected only when the stored quality equals its value, so a stored value
            // outside SIZES leaves both chips unselected.
            View c = Ui.chip(activity, sn[i], Store.quality(activity) == val,
                    v -> { Store.setQuality(activity, val); refresh(); });
            // Each chip has weight 1 and width 0, so the row is split evenly. The 0 or 3 margins
            // give inner edges 3dp and outer edges none, which leaves 6dp between neighbours.
            sr.addView(c, Ui.lpMargin(activity, 0, WRAP_CONTENT, 1,
                    i == 0 ? 0 : 3, 0, i == SIZES.length - 1 ? 0 : 3, 0));
        }
        col.addView(sr, gap(8));

        col.addView(heading(R.string.set_trim));
        col.addView(note(R.string.set_trim_note));
        String[] tn = {a_string(R.string.trim_0), a_string(R.string.trim_2), a_string(R.string.trim_3)};
        LinearLayout tr = new LinearLayout(activity);
        for (int i = 0; i < TRIMS.length; i++) {
            final int val = TRIMS[i];
            View c = Ui.chip(activity, tn[i], Store.trimSeconds(activity) == val,
                    v -> { Store.setTrimSeconds(activity, val); refresh(); });
            tr.addView(c, Ui.lpMargin(activity, 0, WRAP_CONTENT, 1,
                    i == 0 ? 0 : 3, 0, i == TRIMS.length - 1 ? 0 : 3, 0));
        }
        col.addView(tr, gap(8));

        col.addView(heading(R.string.set_share));
        col.addView(note(R.string.set_share_note));
        LinearLayout shr = new LinearLayout(activity);
        // Share size is one boolean shown as two chips with opposite selected states, so exactly
        // one of them is always highlighted.
        shr.addView(Ui.chip(activity, a_string(R.string.share_small),
                        Store.shareSmall(activity),
                        v -> { Store.setShareSmall(activity, true); refresh(); }),
                Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 0, 0, 3, 0));
        shr.addView(Ui.chip(activity, a_string(R.string.share_full),
                        !Store.shareSmall(activity),
                        v -> { Store.setShareSmall(activity, false); refresh(); }),
                Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 3, 0, 0, 0));
        col.addView(shr, gap(8));

        col.addView(heading(R.string.set_update_title));
        col.addView(note(R.string.set_update_note));
        // The label joins the update label and the version line with a middle dot. It is fixed
        // until the next refresh() and does not change on its own after the status check.
        col.addView(Ui.button(activity, UpdateCheck.label(activity)
                + " · " + UpdateCheck.versionLine(activity),
                        Ui.BTN, Ui.TEXT, v -> UpdateCheck.status(activity)),
                gap(8));

        // Info: help, licences/terms, about.
        col.addView(heading(R.string.help_title));
        LinearLayout hb = new LinearLayout(activity);
        hb.addView(Ui.button(activity, a_string(R.string.help), Ui.BTN, Ui.TEXT, v -> helpDialog()),
                Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 0, 0, 4, 0));
        hb.addView(Ui.button(activity, a_string(R.string.terms), Ui.BTN, Ui.TEXT,
                        v -> License.show(activity)),
                Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 4, 0, 4, 0));
        hb.addView(Ui.button(activity, a_string(R.string.about), Ui.BTN, Ui.TEXT, v -> {
                    String ver = "";
                    // If the version lookup throws, ver stays empty and the About dialog still
                    // opens.
                    try { ver = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionName; }
                    catch (Exception ig) { }
                    About.show(activity, "😈", a_string(R.string.app_name), ver,
                            a_string(R.string.about_tagline));
                }),
                Ui.lpMargin(activity, 0, WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(hb, gap(8));
    }

    private String a_string(int res) { return activity.getString(res); }

    /**
     * The help text sits in a ScrollView so long text can scroll, and it is selectable so the user
     * can copy it.
     */
    private void helpDialog() {
        TextView t = Ui.text(activity, a_string(R.string.help_text), 14, Ui.TEXT, false);
        t.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 12), Ui.dp(activity, 20), Ui.dp(activity, 12));
        t.setTextIsSelectable(true);
        ScrollView s = new ScrollView(activity);
        s.addView(t);
        // A null listener on the positive button only dismisses the dialog.
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.help)
                .setView(s)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    private TextView heading(int res) {
        TextView t = Ui.text(activity, a_string(res), 16, Ui.ACCENT, true);
        t.setPadding(0, Ui.dp(activity, 20), 0, 0);
        return t;
    }

    private TextView note(int res) {
        TextView t = Ui.text(activity, a_string(res), 13, Ui.DIM, false);
        t.setPadding(0, Ui.dp(activity, 4), 0, 0);
        return t;
    }

    /**
     * Returns a new params object on each call, so no two rows share one LayoutParams instance.
     */
    private LayoutParams gap(int topDp) {
        LayoutParams p = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = Ui.dp(activity, topDp);
        return p;
    }

    /**
     * Exposes the rebuilt column to callers; its children are replaced on every refresh().
     */
    View column() { return col; }

}
