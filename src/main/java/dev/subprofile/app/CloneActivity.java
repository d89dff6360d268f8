/*
 * Lists this user's launcher apps that can be copied into the sub room, lets the user filter them
 * by label, and turns a chosen app's APK paths into an intent from ProfileLink.bridgeIntent.
 * onCreate builds the sorted candidate list once, and every search filters that same list. Tapping
 * a row runs confirm, then install, then onInstallResult. The package being installed waits in
 * pending until the result arrives, and each successful package goes into cloned so later searches
 * keep it hidden. A separate button opens the sub room's store through the same bridge, using the
 * "launch" action.
 */
package dev.subprofile.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import kotlin.Unit;
import kotlin.text.StringsKt;

/**
 * 端末のアプリを選んで、サブの部屋に複製する画面。
 */
public final class CloneActivity extends BaseActivity {

    /**
     * One adapter instance is shared by onCreate, the search listener and onInstallResult, so each
     * of them changes the same visible rows.
     */
    final PickAdapter adapter = new PickAdapter();
    /**
     * Holds the packages copied during this activity's lifetime, in memory only; the search filter
     * skips them because the base list in onCreate is never shrunk.
     */
    final HashSet<String> cloned = new HashSet<>();
    /** 確認画面に渡した、複製中のパッケージ名。 */
    private String pending;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> installLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onInstallResult);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clone);

        ((MaterialToolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> finish());

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // 複製候補＝ProfileLink の一覧に無く、このアプリ自身でもないアプリ
        Set<String> registered = new HashSet<>();
        // Packages ProfileLink already reports are gathered into a set so each candidate check
        // below is a single lookup.
        for (AppEntry entry : ProfileLink.INSTANCE.getApps()) {
            registered.add(entry.getPkg());
        }
        LauncherApps apps = getSystemService(LauncherApps.class);
        // A null package asks for every launcher activity, limited to the profile this process
        // runs in.
        List<LauncherActivityInfo> all = apps.getActivityList(null, Process.myUserHandle());
        // 1つのパッケージから複数アイコンが出る場合は先頭だけ
        HashSet<String> seen = new HashSet<>();
        ArrayList<LauncherActivityInfo> unique = new ArrayList<>();
        for (LauncherActivityInfo ai : all) {
            // HashSet.add returns false for a package seen before, so an app with two launcher
            // icons yields only its first entry and one row.
            if (seen.add(ai.getApplicationInfo().packageName)) {
                unique.add(ai);
            }
        }
        ArrayList<LauncherActivityInfo> candidates = new ArrayList<>();
        for (LauncherActivityInfo ai : unique) {
            String pkg = ai.getApplicationInfo().packageName;
            // Drops this app itself and anything already registered; whatever passes both tests is
            // offered for copying.
            if (!Objects.equals(pkg, getPackageName()) && !registered.contains(pkg)) {
                candidates.add(ai);
            }
        }
        List<LauncherActivityInfo> items = new ArrayList<>(candidates);
        // Labels are lowercased with Locale.ROOT before comparing, so "alarm" sorts before
        // "Browser" whatever the device language.
        items.sort((a, b) -> a.getLabel().toString().toLowerCase(Locale.ROOT)
                .compareTo(b.getLabel().toString().toLowerCase(Locale.ROOT)));
        adapter.submit(items);

        TextView empty = findViewById(R.id.empty);
        // The empty message appears at start only when no candidates exist; the listener below
        // rewrites its text later.
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);

        // 検索💡
        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // A null editable counts as an empty query; otherwise the text is trimmed and
                // lowercased so it matches the lowercased labels.
                String q = s == null ? "" : StringsKt.trim(s.toString()).toString().toLowerCase(Locale.ROOT);
                ArrayList<LauncherActivityInfo> f = new ArrayList<>();
                // Filters the full sorted list rather than the adapter's current rows, so clearing
                // the query brings back rows hidden by an earlier search.
                for (LauncherActivityInfo ai : items) {
                    if (cloned.contains(ai.getApplicationInfo().packageName)) {
                        continue;   // 複製し終えたものは一覧から消す
                    }
                    // This is a plain substring match, so the query "map" matches a label "Maps";
                    // an empty query keeps every row that is not yet cloned.
                    if (q.length() == 0 || ai.getLabel().toString().toLowerCase(Locale.ROOT).indexOf(q) >= 0) {
                        f.add(ai);
                    }
                }
                adapter.submit(f);
                // With an empty query, an empty result means everything was copied; otherwise the
                // message quotes the query that matched nothing.
                empty.setText(q.length() == 0
                        ? "複製できるアプリは、もうありません。"
                        : "「" + q + "」に合うアプリは見つかりませんでした。");
                empty.setVisibility(f.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });

        // サブの部屋の Play ストア
        findViewById(R.id.playStore).setOnClickListener(v -> {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("サブの部屋の Play ストアを開きます")
                    .setMessage("サブの部屋の中にも、Play ストアがあります。そこで入れたアプリは、"
                            + "サブの部屋だけに入ります。\n\n"
                            + "・はじめての時は、Google アカウントでのログインが必要です（ふつうの側と同じアカウントでも、別のアカウントでも大丈夫です）\n"
                            + "・カバンの印が付いた Play ストアが開きます")
                    .setPositiveButton("開く", (d, w) -> {
                        // Passes the package to open as the "pkg" extra; a null intent is reported
                        // as no connection to the sub room.
                        Intent intent = ProfileLink.INSTANCE.bridgeIntent(this, "launch", e -> {
                            e.putExtra("pkg", "com.android.vending");
                            return Unit.INSTANCE;
                        });
                        if (intent == null) {
                            toast("サブの部屋につながっていません");
                            return;
                        }
                        // 戻ってくることを AppLock に知らせる
                        AppLock.setExpectReturn(true);
                        // Any Throwable from startActivity, such as a missing target activity,
                        // gets the same no-connection toast instead of crashing.
                        try {
                            startActivity(intent);
                        } catch (Throwable e) {
                            toast("サブの部屋につながっていません");
                        }
                    })
                    .setNegativeButton("やめる", null)
                    .show();
        });
    }

    private void confirm(LauncherActivityInfo pick) {
        // The ApplicationInfo is taken now so the dialog's button passes the exact paths of the
        // chosen entry to install.
        ApplicationInfo app = pick.getApplicationInfo();
        new MaterialAlertDialogBuilder(this)
                .setTitle("「" + pick.getLabel() + "」を複製しますか？")
                .setMessage("サブの部屋に、もう1つ入ります。\n\n"
                        + "・ログインやデータは、ふつうの側とは別々です\n"
                        + "・このあと Android の確認画面が出たら「インストール」を押してください\n"
                        + "・はじめての時は「この提供元のアプリを許可」という設定が出ることがあります。許可して、戻るボタンで戻ってください")
                .setPositiveButton("複製する", (d, w) -> install(app))
                .setNegativeButton("やめる", null)
                .show();
    }

    private void install(ApplicationInfo app) {
        // Sends the package name, the base APK path, the split APK paths and whether it is a
        // system app; with no splits, an empty array is sent instead of null.
        Intent intent = ProfileLink.INSTANCE.bridgeIntent(this, "install", e -> {
            e.putExtra("pkg", app.packageName);
            e.putExtra("base", app.sourceDir);
            e.putExtra("splits", app.splitSourceDirs == null
                    ? new String[0] : app.splitSourceDirs);
            e.putExtra("system", (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            return Unit.INSTANCE;
        });
        if (intent == null) {
            toast("サブの部屋につながっていません");
            return;
        }
        // pending is set only after a usable intent exists, just before launching, so
        // onInstallResult can tell which package the result belongs to.
        pending = app.packageName;
        // 確認画面から戻ってくることを AppLock に知らせる
        AppLock.setExpectReturn(true);
        installLauncher.launch(intent);
    }

    /** 複製できたアプリを一覧から外し、ガイドの「複製」を済みにする。 */
    private void onInstallResult(ActivityResult result) {
        // pending is cleared whatever the outcome, so a cancelled result never carries its package
        // into the next install.
        String pkg = pending;
        pending = null;
        if (result.getResultCode() == RESULT_OK && pkg != null) {
            toast("サブの部屋に複製しました");
            // Removing the row animates it away now; adding it to cloned stops the search filter
            // from bringing it back.
            adapter.remove(pkg);
            cloned.add(pkg);
            // Records the clone step as done in the guide's preferences.
            Guide.mark(this, Guide.CLONE);
        }
    }

    /**
     * An inner, non-static class, so rows can call confirm and the activity's getColor directly.
     */
    public final class PickAdapter extends RecyclerView.Adapter<PickAdapter.Holder> {
        private List<LauncherActivityInfo> items = new ArrayList<>();
        /**
         * Copies the incoming list so a later remove never changes the caller's list, which for
         * the search is the activity's base list.
         */
        public final void submit(List<? extends LauncherActivityInfo> list) { items = new ArrayList<>(list); notifyDataSetChanged(); }

        @Override public int getItemCount() { return items.size(); }

        @Override public Holder onCreateViewHolder(ViewGroup parent, int t) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_app, parent, false);
            return new Holder(v);
        }

        @Override public void onBindViewHolder(Holder h, int pos) {
            LauncherActivityInfo ai = items.get(pos);
            // A density of 0 asks LauncherApps for the icon at its default density.
            h.getIcon().setImageDrawable(ai.getIcon(0));
            h.getLabel().setText(ai.getLabel());
            h.getSub().setVisibility(View.GONE);
            h.getState().setText("複製");
            h.getState().setBackgroundResource(R.drawable.chip_sun);
            h.getState().setTextColor(getColor(R.color.ink));
            // Each row's click keeps its own LauncherActivityInfo, so the dialog names the tapped
            // app even after rows shift.
            h.itemView.setOnClickListener(v -> confirm(ai));
        }

        /** パッケージ名で一覧から1件外す。 */
        public final void remove(String pkg) {
            // Linear search for the first row with this package; at stays -1 when it is absent,
            // and then nothing changes.
            int at = -1;
            for (int i = 0; i < items.size(); i++) {
                if (Objects.equals(items.get(i).getApplicationInfo().packageName, pkg)) { at = i; break; }
            }
            if (at >= 0) {
                items.remove(at);
                notifyItemRemoved(at);
            }
        }

        /**
         * Looks up the four row views once per holder so binding doesn't search the layout again.
         */
        public final class Holder extends RecyclerView.ViewHolder {
            private final ImageView icon;
            private final TextView label, sub, state;
            public Holder(View v) {
                super(v);
                icon = v.findViewById(R.id.icon); label = v.findViewById(R.id.label);
                sub = v.findViewById(R.id.sub); state = v.findViewById(R.id.state);
            }

            public final ImageView getIcon() { return icon; }

            public final TextView getLabel() { return label; }

            public final TextView getState() { return state; }

            public final TextView getSub() { return sub; }
        }
    }
}
