package app.demon;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The main screen: the app to show, the session buttons and what was saved. */
public class MainActivity extends Activity {
    private static final int REQ_CAPTURE = 1, REQ_MIC = 2, REQ_NOTIFY = 3;

    private ScrollView mainView;
    private LinearLayout col;
    private SettingsScreen settings;
    private boolean record;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 24));
        mainView = new ScrollView(this);
        mainView.setBackgroundColor(Ui.BG);
        mainView.addView(col);
        setContentView(mainView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CaptureService.onChanged = this::refresh;
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CaptureService.onChanged = null;
    }

    @Override
    public void onBackPressed() {
        if (settings == null) {
            super.onBackPressed();
            return;
        }
        settings = null;
        setContentView(mainView);
        refresh();
    }

    /** Rebuilds the main screen. */
    void refresh() {
        col.removeAllViews();
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(this, getString(R.string.app_title), 22, Ui.TEXT, true), Ui.lp(0, WRAP_CONTENT, 1));
        head.addView(Ui.iconButton(this, R.drawable.ic_settings, 24, v -> {
            settings = new SettingsScreen(this);
            setContentView(settings);
        }), Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        col.addView(head);
        col.addView(Ui.text(this, getString(R.string.main_hint), 14, Ui.DIM, false));

        String pkg = Store.lastPkg(this);
        col.addView(Ui.button(this, pkg.isEmpty() ? getString(R.string.pick_none) : Apps.label(this, pkg),
                Ui.CARD, Ui.TEXT, v -> pick()), Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 16, 0, 0));

        Switch mic = new Switch(this);
        mic.setText(R.string.mic_switch);
        mic.setTextColor(Ui.TEXT);
        mic.setChecked(Store.mic(this));
        mic.setOnCheckedChangeListener((b, on) -> {
            Store.setMic(this, on);
            if (on && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            }
        });
        col.addView(mic, Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));

        if (CaptureService.live != null) {
            col.addView(Ui.text(this, getString(R.string.session_running), 16, Ui.ACCENT, true),
                    Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 16, 0, 0));
            col.addView(Ui.button(this, getString(R.string.end_session), Ui.BTN, Ui.TEXT,
                    v -> startService(new Intent(this, CaptureService.class)
                            .setAction(CaptureService.A_END))),
                    Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        } else {
            LinearLayout row = new LinearLayout(this);
            row.addView(Ui.button(this, getString(R.string.btn_shots), Ui.BTN, Ui.TEXT, v -> begin(false)),
                    Ui.lpMargin(this, 0, WRAP_CONTENT, 1, 0, 0, 4, 0));
            row.addView(Ui.button(this, getString(R.string.btn_record), Ui.ACCENT, Ui.BG, v -> begin(true)),
                    Ui.lpMargin(this, 0, WRAP_CONTENT, 1, 4, 0, 0, 0));
            col.addView(row, Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 16, 0, 0));
        }
        savedList();
    }

    private void savedList() {
        col.addView(Ui.text(this, getString(R.string.saved_title), 16, Ui.ACCENT, true),
                Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 24, 0, 0));
        Map<String, List<Store.Item>> groups = new LinkedHashMap<>();
        for (Store.Item it : Store.items(this)) {
            groups.computeIfAbsent(it.pkg, k -> new ArrayList<>()).add(it);
        }
        if (groups.isEmpty()) {
            col.addView(Ui.text(this, getString(R.string.saved_empty), 14, Ui.DIM, false));
        }
        DateFormat when = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        for (Map.Entry<String, List<Store.Item>> g : groups.entrySet()) {
            col.addView(Ui.text(this, Apps.label(this, g.getKey()), 15, Ui.TEXT, true),
                    Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 12, 0, 0));
            for (Store.Item it : g.getValue()) {
                TextView line = Ui.text(this, getString(R.string.item_line,
                        getString(it.video ? R.string.kind_video : R.string.kind_picture),
                        when.format(new Date(it.time)),
                        Formatter.formatShortFileSize(this, it.size)), 14, Ui.TEXT, false);
                line.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
                Ui.pressable(line, Ui.CARD, 8, this);
                line.setOnClickListener(v -> itemMenu(it));
                col.addView(line, Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 0));
            }
        }
    }

    /* --- picking the app --- */

    private void pick() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);
        FixedCursorEditText search = new FixedCursorEditText(this);
        search.setHint(R.string.pick_search);
        search.setSingleLine(true);
        search.setTextColor(Ui.TEXT);
        search.setHintTextColor(Ui.DIM);
        box.addView(search);
        LinearLayout chips = new LinearLayout(this);
        box.addView(chips, Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 8));
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this);
        sv.addView(rows);
        box.addView(sv, Ui.lp(MATCH_PARENT, Ui.dp(this, 360), 0));
        AlertDialog dlg = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.pick_title)
                .setView(box)
                .setNegativeButton(R.string.cancel, null)
                .show();
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            boolean mine = Store.onlyMine(this);
            chips.removeAllViews();
            chips.addView(Ui.chip(this, getString(R.string.pick_mine), mine,
                    v -> { Store.setOnlyMine(this, true); fill[0].run(); }),
                    Ui.lpMargin(this, 0, WRAP_CONTENT, 1, 0, 0, 3, 0));
            chips.addView(Ui.chip(this, getString(R.string.pick_all), !mine,
                    v -> { Store.setOnlyMine(this, false); fill[0].run(); }),
                    Ui.lpMargin(this, 0, WRAP_CONTENT, 1, 3, 0, 0, 0));
            rows.removeAllViews();
            rows.addView(pickRow(getString(R.string.pick_none), "", dlg));
            String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            int shown = 0;
            for (String[] app : launchable(mine)) {
                if (!q.isEmpty() && !app[0].toLowerCase(Locale.ROOT).contains(q)
                        && !app[1].toLowerCase(Locale.ROOT).contains(q)) continue;
                rows.addView(pickRow(app[0], app[1], dlg));
                shown++;
            }
            if (shown == 0) rows.addView(Ui.text(this, getString(R.string.pick_empty), 14, Ui.DIM, false));
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { fill[0].run(); }
        });
        fill[0].run();
    }

    private View pickRow(String label, String pkg, AlertDialog dlg) {
        TextView t = Ui.text(this, label, 15, Ui.TEXT, false);
        t.setPadding(Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12));
        Ui.pressable(t, Ui.CARD, 8, this);
        t.setOnClickListener(v -> {
            Store.setLastPkg(this, pkg);
            dlg.dismiss();
            refresh();
        });
        return t;
    }

    /** Launchable apps other than this one, as {label, package}, by label; mine: no system apps. */
    private List<String[]> launchable(boolean mine) {
        PackageManager pm = getPackageManager();
        Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Map<String, String[]> apps = new LinkedHashMap<>();
        for (ResolveInfo r : pm.queryIntentActivities(q, 0)) {
            ApplicationInfo ai = r.activityInfo.applicationInfo;
            if (ai.packageName.equals(getPackageName())) continue;
            if (mine && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            apps.put(ai.packageName, new String[]{Apps.label(this, ai.packageName), ai.packageName});
        }
        List<String[]> out = new ArrayList<>(apps.values());
        out.sort((a, b) -> a[0].compareToIgnoreCase(b[0]));
        return out;
    }

    /* --- sessions --- */

    private void begin(boolean rec) {
        record = rec;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
            return;
        }
        askCapture();
    }

    private void askCapture() {
        MediaProjectionManager m =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(m.createScreenCaptureIntent(), REQ_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        boolean ok = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (code == REQ_NOTIFY) {
            if (ok) askCapture();
            else toast(R.string.notif_blocked);
        } else if (code == REQ_MIC && !ok) {
            toast(R.string.mic_denied);
            Store.setMic(this, false);
            refresh();
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        if (code != REQ_CAPTURE) return;
        if (result != RESULT_OK || data == null) {
            toast(R.string.capture_denied);
            return;
        }
        String pkg = Store.lastPkg(this);
        startForegroundService(new Intent(this, CaptureService.class)
                .setAction(CaptureService.A_START)
                .putExtra(CaptureService.X_CODE, result)
                .putExtra(CaptureService.X_DATA, data)
                .putExtra(CaptureService.X_PKG, pkg)
                .putExtra(CaptureService.X_MIC, Store.mic(this))
                .putExtra(CaptureService.X_AUTO, record));
        Intent launch = pkg.isEmpty() ? null : getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch != null) startActivity(launch);
    }

    /* --- one saved file --- */

    private void itemMenu(Store.Item it) {
        String up = Store.uploadedPath(this, it);
        List<String> labels = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        labels.add(getString(R.string.m_view));
        acts.add(() -> Share.view(this, it));
        labels.add(getString(R.string.m_share));
        acts.add(() -> Share.share(this, it));
        labels.add(getString(R.string.m_save));
        acts.add(() -> Share.saveToGallery(this, it));
        if (!up.isEmpty()) {
            labels.add(getString(R.string.up_open));
            acts.add(() -> UploadUi.openPage(this, up));
            labels.add(getString(R.string.up_remove));
            acts.add(() -> UploadUi.remove(this, it, this::refresh));
        } else if (UploadUi.available(it)) {
            labels.add(getString(R.string.m_upload));
            acts.add(() -> UploadUi.start(this, it, this::refresh));
        }
        labels.add(getString(R.string.m_delete));
        acts.add(() -> new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setMessage(up.isEmpty() ? R.string.delete_ask : R.string.delete_ask_server)
                .setPositiveButton(R.string.delete, (d, w) -> delete(it, up))
                .setNegativeButton(R.string.cancel, null)
                .show());
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(Apps.label(this, it.pkg))
                .setItems(labels.toArray(new String[0]), (d, w) -> acts.get(w).run())
                .show();
    }

    /** Deletes the file; an uploaded one is taken off the page first. */
    private void delete(Store.Item it, String up) {
        Lib.BG.execute(() -> {
            if (!up.isEmpty()) {
                try {
                    Upload.remove(Cfg.demoUrl(), Cfg.demoKey(), it.pkg, it.file.getName());
                } catch (IOException e) {
                    Lib.MAIN.post(() -> Toast.makeText(this,
                            getString(R.string.up_failed, e.getMessage()), Toast.LENGTH_LONG).show());
                    return;
                }
                Store.clearUploaded(this, it);
            }
            it.file.delete();
            Lib.MAIN.post(this::refresh);
        });
    }

    private void toast(int res) {
        Toast.makeText(this, res, Toast.LENGTH_LONG).show();
    }
}
