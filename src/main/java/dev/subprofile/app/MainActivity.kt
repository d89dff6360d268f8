/*
 * Drives the personal-side home screen of a work-profile cloning app. From whether the profile
 * exists, whether it is on and whether the bridge link is set up, it decides what the status card
 * says. Once connected, it lists the work-side apps with freeze, thaw, timed-thaw, shortcut, group
 * and removal actions. A service binder is obtained by launching a bridge intent and reading the
 * binder from its result, then stored in ProfileLink.service; service calls run on single
 * background threads and post their results to the main handler. refresh() is the central
 * dispatcher: onStart, the bind and provisioning results and failed list loads all lead back to
 * it.
 */
package dev.subprofile.app

import android.app.admin.DevicePolicyManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.PowerManager
import android.os.UserHandle
import android.os.UserManager
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.Executors

/**
 * Home screen on the personal side: profile status, cloned apps, groups and the setup guide.
 */
class MainActivity : BaseActivity() {

    /**
     * Single worker thread for calls into the work-side service, so bulk and per-app requests run
     * one after another and off the main thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler; background results are posted here before any view is touched.
     */
    private val ui = Handler(Looper.getMainLooper())

    /** Icons are fetched from the work side off the main thread, one at a time. */
    private val iconIo = Executors.newSingleThreadExecutor()
    /**
     * Icon cache keyed by package name, read and written only on the main thread. pinShortcut
     * reuses it for shortcut icons, and nothing here ever removes an entry.
     */
    private val icons = HashMap<String, android.graphics.Bitmap>()
    private lateinit var statusTitle: TextView
    private lateinit var statusDesc: TextView
    private lateinit var statusBtn: MaterialButton
    /**
     * Container for the app list, shown only when setStatus is called with showList set, which
     * happens in the connected state.
     */
    private lateinit var listArea: View
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    private val adapter = AppAdapter()

    /** A bind() call is in flight; guards against binding twice while waiting for the result. */
    private var connecting = false
    /** bind() failed — stop auto-retrying and ask the user to try again by hand. */
    private var connectFailed = false
    /**
     * The work side answers the bind request with a result Intent holding a Bundle under "binder",
     * whose entry "b" is the service binder. Success needs both RESULT_OK and a non-null binder.
     * Anything else sets connectFailed, so refresh() shows the retry card instead of binding again
     * in a loop.
     */
    private val bindLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { r ->
        connecting = false
        // The safe-call chain yields null for a missing data Intent, a missing bundle or a missing
        // binder alike.
        val binder = r.data?.getBundleExtra("binder")?.getBinder("b")
        if (r.resultCode == RESULT_OK && binder != null) {
            // Wraps the raw binder as the AIDL interface; ProfileLink.service is the shared handle
            // that every service call in this screen reads.
            ProfileLink.service = IProfileService.Stub.asInterface(binder)
            connectFailed = false
        } else {
            connectFailed = true
        }
        refresh()
    }
    /**
     * On success the profile may not exist yet, so the card shows a waiting message while
     * awaitProfile polls. On cancel or failure, refresh() shows whatever state now holds.
     */
    private val provisionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) {
            // The work profile is being set up; wait for it to appear.
            setStatus("サブの部屋を準備しています…", "少しだけ待ってください。", null) { }
            // Fifteen polls one second apart, so roughly fifteen seconds before it gives up and
            // refreshes anyway.
            awaitProfile(15)
        } else refresh()
    }
    /** Returns from an operation on the work side; the list is reloaded afterwards. */
    private val opLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { loadApps() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inside the work profile this app acts as the work side, so hand over to that screen.
        if (ProfileSetup.isProfileOwner(this)) {
            startActivity(Intent(this, WorkSideActivity::class.java))
            finish()
            return
        }
        // Views are bound only on the personal side. The early return above leaves the lateinit
        // fields unset, which holds because onStart returns before refresh() in that same case.
        setContentView(R.layout.activity_main)
        statusTitle = findViewById(R.id.statusTitle)
        statusDesc = findViewById(R.id.statusDesc)
        statusBtn = findViewById(R.id.statusBtn)
        listArea = findViewById(R.id.listArea)
        empty = findViewById(R.id.empty)
        list = findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        // Shows a one-time note after an update.
        Updater.greetAfterUpdate(this)

        val bar = findViewById<Toolbar>(R.id.toolbar)
        bar.inflateMenu(R.menu.main)
        // Returning true consumes every menu click, including ids not matched in the when.
        bar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_settings -> startActivity(Intent(this, SettingsActivity::class.java))
                R.id.menu_status -> showStatus()
                R.id.menu_help -> showHelp()
                R.id.menu_trouble -> showTrouble()
                R.id.menu_update -> Updater.check(this)
            }
            true
        }
        // Opens the clone screen.
        findViewById<View>(R.id.fab).setOnClickListener {
            startActivity(Intent(this, CloneActivity::class.java))
        }
        // Bulk freeze and thaw of every app, each done through a single service call in allFrozen.
        findViewById<View>(R.id.freezeAll).setOnClickListener { allFrozen(true) }
        findViewById<View>(R.id.thawAll).setOnClickListener { allFrozen(false) }
    }

    override fun onStart() {
        // Runs on every return to this screen, so the status is re-evaluated after settings, the
        // work side, the pin dialog or the setup wizard.
        super.onStart()
        // The work side has its own screen; a locked app waits for the unlock first.
        if (ProfileSetup.isProfileOwner(this)) return
        // Nothing is refreshed or loaded while the app lock is enabled and still engaged.
        if (AppLock.enabled(this) && AppLock.locked) return // unlock first
        refresh()
    }

    // ── state ───────────────────────────────────────────────────

    private fun refresh() {
        // Checks run in this order: no work user, profile turned off, then live/retry/connect when
        // a secret and bridge forwarder exist, and otherwise a broken-link card. For example, a
        // profile that is present and on, with a secret and bridge, no live service and
        // connectFailed false, goes on to connect().
        val u = ProfileLink.workUser(this)
        // Without a profile, any stale service handle is dropped before creation is offered.
        if (u == null) { ProfileLink.service = null; showNone(); return }
        if (ProfileLink.isOff(this, u)) {
            setStatus("サブの部屋はオフになっています",
                "中のアプリはぜんぶ止まっていて、通知も来ません。",
                "オンにする") { turnOn(u) }
            return
        }
        // With a secret and a bridge in place, connect before showing the list.
        if (Auth.secret(this) != null && ProfileLink.forwarder(this, Actions.BRIDGE) != null) {
            // A live service skips binding and reloads the list straight away.
            if (ProfileLink.alive()) { showConnected(); loadApps(); return }
            // The failed flag stops automatic retries. The button clears it and refreshes, which
            // then reaches connect() again.
            if (connectFailed) {
                setStatus("サブの部屋につながりませんでした",
                    "もう一度ためしてください。何度やってもだめなときは、スマホを再起動してみてください。",
                    "もう一度つなぐ") {
                    connectFailed = false; refresh()
                }
                return
            }
            // The connecting flag blocks a second bind while the first result is pending, for
            // example when onStart runs again on return from the bridge before the result is
            // handled.
            if (!connecting) connect()
            return
        }
        // The link to the work side is missing; it has to be redone from there.
        setStatus("サブの部屋とのつながりが切れています",
            "このアプリを入れ直したときなどに起こります。\nカバンの印が付いたほうの「クローンくん」を開いて、「ふつうの側とつなぎ直す」を押してください。",
            "カバン印のクローンくんを開く") { openWorkSide(u) }
    }

    /**
     * The summary comes from the cached ProfileLink.apps: five entries with two frozen gives a
     * line of 5 apps with 2 frozen. The guide card and group chips are redrawn from the same
     * cache.
     */
    private fun showConnected() {
        val apps = ProfileLink.apps
        val frozen = apps.count { it.frozen }
        setStatus("サブの部屋は使えます",
            if (apps.isEmpty()) "下の「＋ アプリを複製」から、アプリを入れてみましょう。"
            else "アプリ " + apps.size + "個（うち冷凍中 " + frozen + "個）",
            null, true) { }
        empty.visibility = if (apps.isEmpty()) View.VISIBLE else View.GONE
        renderGuide()
        renderGroups()
    }

    // ── status card ─────────────────────────────────────────────

    /** Fills the status card; the list area shows only when [showList] is set. */
    private fun setStatus(title: String, desc: String, btn: String?,
                          showList: Boolean = false, onClick: () -> Unit) {
        // The button listener is replaced on every call, so a hidden or relabelled button never
        // keeps an earlier state's action.
        statusTitle.text = title
        statusDesc.text = desc
        statusBtn.visibility = if (btn == null) View.GONE else View.VISIBLE
        statusBtn.text = btn
        statusBtn.setOnClickListener { onClick() }
        listArea.visibility = if (showList) View.VISIBLE else View.GONE
    }

    // ── actions ─────────────────────────────────────────────────

    private fun showHelp() = info("ことばの説明",
        "■ サブの部屋\nスマホの中のもう1つの場所。中のアプリは、ふつうの側とは別物として動きます（Android の「仕事用プロフィール」）。\n\n" +
        "■ 複製\nふつうの側にあるアプリを、サブの部屋にもう1つ入れること。ログインやデータは別々です。\n\n" +
        "■ 冷凍\nアプリを止めて隠すこと。動かないので通知も来ません。データは残ります。\n\n" +
        "■ 解凍\n冷凍したアプリを、また使えるようにすること。\n\n" +
        "■ カバンの印\nサブの部屋のアプリには、Android が自動でカバンの印を付けます。")

    /** No work profile yet: offer to create one, or explain why it can't be made. */
    private fun showNone() {
        // Any exception from the provisioning check is treated as not allowed, which leads to the
        // explanatory cards below.
        val dpm = getSystemService(DevicePolicyManager::class.java)
        val allowed = try {
            dpm.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)
        } catch (e: Throwable) { false }

        if (allowed) {
            setStatus("サブの部屋はまだありません",
                "「サブの部屋」は、スマホの中に作るもう1つの場所です。\nアプリをもう1つ入れて、別のアカウントで使えます。\n（Android の「仕事用プロフィール」という仕組みを使います）",
                "サブの部屋を作る") { confirmCreate() }
            return
        }
        val um = getSystemService(UserManager::class.java)
        // When creation is refused, the reason is picked in order: no managed-users feature; more
        // than one profile, since the list includes the current user and so another profile
        // exists; otherwise a generic refusal.
        val hasFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)
        when {
            !hasFeature -> setStatus("このスマホでは使えません",
                "このスマホは、サブの部屋のもとになる仕組み（Android の「仕事用プロフィール」）に対応していません。\nアプリの不具合ではなく、スマホ側の決まりです。",
                null) { }
            um.userProfiles.size > 1 -> setStatus("ほかのアプリの部屋が、すでにあります",
                "サブの部屋（仕事用プロフィール）は、1台に1つまでです。\nIsland や Shelter など、同じ仕組みのアプリがすでに作っているようです。\n\nクローンくんを使うには、先にそちらの部屋を消してください（中のアプリとデータは消えます）。\n消したあと、この画面を開き直すと作れるようになります。",
                null) { }
            else -> setStatus("このスマホでは、いまは作れません",
                "スマホ側に断られました。会社や学校が管理しているスマホや、一部の機種では作れないことがあります。\n右上の ︙ →「うまく動かないとき」も見てみてください。",
                null) { }
        }
    }

    /**
     * A missing service makes this a no-op. The call runs on io and a thrown exception counts as
     * failure. The timed-thaw note is cleared whatever the result, then the list reloads to show
     * the real state.
     */
    private fun setFrozen(a: AppEntry, f: Boolean) {
        val s = ProfileLink.service ?: return
        io.execute {
            val ok = try { s.setFrozen(a.pkg, f) } catch (e: Throwable) { false }
            ui.post {
                TempNote.clear(this, a.pkg) // drop any timed-thaw note for this app
                toast(if (ok) "「" + a.label + (if (f) "」を冷凍しました" else "」を解凍しました")
                      else "できませんでした")
                loadApps()
            }
        }
    }

    private fun showGroup(name: String) {
        // The count covers only members present in the current app list, so a group with 3 saved
        // packages of which 2 are installed shows 2.
        val members = Groups.all(this)[name] ?: emptySet()
        val installed = members.count { p -> ProfileLink.apps.any { it.pkg == p } }
        val title = "グループ「" + name + "」（" + installed + "個）"

        // Item positions 0 to 3 map to the when branches below, so the array and the branches must
        // change together.
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setItems(arrayOf("このグループを冷凍する", "このグループを解凍する",
                              "入れるアプリを変える", "グループを消す")) { _, which ->
                when (which) {
                    0 -> groupFrozen(name, true)
                    1 -> groupFrozen(name, false)
                    2 -> pickMembers(name)
                    // Only the saved group is removed; the apps and their frozen state are left as
                    // they are.
                    3 -> { Groups.remove(this, name); toast("グループ「${name}」を消しました（アプリは消えません）"); renderGroups() }
                }
            }
            .show()
    }

    private fun groupFrozen(name: String, frozen: Boolean) {
        // Targets are taken from the cached list before the background work and skip apps already
        // in the wanted state. n therefore counts only successful changes: freezing a group of 4
        // with 1 already frozen and all calls succeeding gives n = 3.
        val s = ProfileLink.service ?: return
        val targets = ProfileLink.apps.filter {
            it.pkg in (Groups.all(this)[name] ?: emptySet()) && it.frozen != frozen
        }
        io.execute {
            var n = 0
            // A failed or throwing call is skipped without stopping the remaining apps.
            for (a in targets) if (try { s.setFrozen(a.pkg, frozen) } catch (e: Throwable) { false }) n++
            ui.post {
                // Notes are cleared for every target, including those whose call failed.
                targets.forEach { TempNote.clear(this, it.pkg) }
                toast(if (n == 0) (if (frozen) "冷凍するアプリはありませんでした" else "解凍するアプリはありませんでした")
                      else "「${name}」の${n}${if (frozen) "個を冷凍しました" else "個を解凍しました"}")
                loadApps()
            }
        }
    }

    // ── groups ─────────────────────────────────────────────────

    /** One chip per group plus a chip to make a new one; hidden while there are no apps. */
    private fun renderGroups() {
        // Rebuilt from scratch each time. removeAllViews runs before the empty check, so old chips
        // disappear once the list is empty.
        val scroll = findViewById<View>(R.id.groupScroll)
        val row = findViewById<LinearLayout>(R.id.groupRow)
        row.removeAllViews()
        if (ProfileLink.apps.isEmpty()) {
            scroll.visibility = View.GONE
            return
        }
        scroll.visibility = View.VISIBLE

        fun chip(text: String, onClick: () -> Unit) {
            val b = MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle)
            b.text = text
            b.setOnClickListener { onClick() }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // 8 dp converted to pixels and truncated; at density 2.75 this gives 22 px.
            lp.marginEnd = (8 * resources.displayMetrics.density).toInt()
            row.addView(b, lp)
        }
        // Chips follow the key order returned by Groups.all, and each closure captures its own
        // group name.
        for (name in Groups.all(this).keys) chip("📁 $name") { showGroup(name) }
        chip("＋ グループを作る") { newGroup() }
    }

    /** Shows the three-step guide card until every step is done or the card is closed. */
    private fun renderGuide() {
        val bar = findViewById<View>(R.id.guideCard)
        val apps = ProfileLink.apps
        // A step counts as done when its effect is visible or it was marked. Any non-system app
        // completes step one without a mark, and an enabled app lock completes step three.
        val cloned = apps.any { !it.system } || Guide.done(this, "clone")
        val shortcut = Guide.done(this, "shortcut")
        val locked = Guide.done(this, "lock") || AppLock.enabled(this)

        // Closed by the user, or nothing left to do.
        if (Guide.closed(this) || (cloned && shortcut && locked)) {
            bar.visibility = View.GONE
            return
        }
        bar.visibility = View.VISIBLE

        // Returns a tick for a finished step, or the step's number otherwise.
        fun mark(b: Boolean, n: String) = if (b) "✅" else n
        findViewById<TextView>(R.id.guideText).text =
            mark(cloned, "①") + " アプリを複製する\n" +
            mark(shortcut, "②") + " ホーム画面から開けるようにする\n" +
            mark(locked, "③") + " ロックをかける（やりたい人だけ）"

        // The button offers only the first unfinished step.
        val next = findViewById<MaterialButton>(R.id.guideNext)
        // The else branch is reached only once steps one and two are done. The lock step is marked
        // as soon as settings open, whether or not a lock is then set.
        when {
            !cloned -> {
                next.text = "① アプリを複製する"
                next.setOnClickListener { startActivity(Intent(this, CloneActivity::class.java)) }
            }
            !shortcut -> {
                next.text = "② ショートカットを作る"
                next.setOnClickListener {
                    pickApp("どのアプリのショートカットを作りますか？") { a -> pinShortcut(a) }
                }
            }
            else -> {
                next.text = "③ ロックの設定を開く"
                next.setOnClickListener {
                    Guide.mark(this, "lock")
                    startActivity(Intent(this, SettingsActivity::class.java))
                }
            }
        }
        // The close choice is stored through Guide.close, so later renders keep the card hidden as
        // well.
        findViewById<View>(R.id.guideClose).setOnClickListener {
            Guide.close(this); bar.visibility = View.GONE
        }
    }

    /** A dialog listing apps must never be silently empty. */
    private fun pickApp(title: String, onPick: (AppEntry) -> Unit) {
        // The chosen index maps back into the snapshot taken here, so a reload while the dialog is
        // open cannot shift which entry is picked.
        val apps = ProfileLink.apps
        if (apps.isEmpty()) {
            toast("先にアプリを複製してください")
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setItems(apps.map { it.label }.toTypedArray()) { _, i -> onPick(apps[i]) }
            .show()
    }

    /** Asks for a group name, then moves on to choosing its members. */
    private fun newGroup() {
        val input = EditText(this).apply {
            hint = "例：ゲーム"; maxLines = 1; inputType = InputType.TYPE_CLASS_TEXT
        }
        // 20 dp of side padding, with half of it on top, converted to pixels.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val box = FrameLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("グループの名前")
            .setMessage("よく一緒に冷凍・解凍するアプリを、ひとまとめにできます。")
            .setView(box)
            .setPositiveButton("次へ") { _, _ ->
                val name = input.text.toString().trim()
                // Names are trimmed and a blank one stops here. An existing name is not rejected;
                // its saved members come preselected in pickMembers.
                if (name.isEmpty()) toast("名前を入れてください")
                else pickMembers(name)
            }
            .setNegativeButton("やめる", null)
            .show()
    }

    private fun pickMembers(name: String) {
        val apps = ProfileLink.apps
        val current = Groups.all(this)[name] ?: emptySet()
        // picked starts from the saved set, so editing shows the current members ticked.
        val picked = BooleanArray(apps.size) { current.contains(apps[it].pkg) }
        MaterialAlertDialogBuilder(this)
            .setTitle("「" + name + "」に入れるアプリ")
            .setMultiChoiceItems(apps.map { it.label }.toTypedArray(), picked) { _, i, v ->
                picked[i] = v
            }
            .setPositiveButton("決定") { _, _ ->
                val pkgs = apps.indices.filter { picked[it] }.map { apps[it].pkg }.toSet()
                // An empty selection is refused rather than saving an empty group.
                if (pkgs.isEmpty()) toast("アプリを1つ以上えらんでください")
                else {
                    Groups.put(this, name, pkgs)
                    toast("グループ「${name}」を保存しました")
                    renderGroups()
                }
            }
            .setNegativeButton("やめる", null)
            .show()
    }

    // ── per-app actions ─────────────────────────────────────────

    /** Per-app menu; each label is paired with the action at the same index. */
    private fun showActions(a: AppEntry) {
        // Optional entries are added only when they apply: timed thaw only for frozen apps,
        // removal only for non-system ones. A frozen system app gets four items; a running cloned
        // app gets four too: open, freeze, shortcut, remove.
        val items = arrayListOf<String>()
        val fns = arrayListOf<() -> Unit>()
        items += if (a.frozen) "開く（解凍して開く）" else "開く"
        // open() sends the same launch request whether or not the app is frozen.
        fns += { open(a) }

        items += if (a.frozen) "解凍する（また使えるようにする）" else "冷凍する（止めて隠す。通知も来ない）"
        // The target state is fixed from a.frozen when the menu is built, not when the item is
        // tapped.
        fns += { setFrozen(a, !a.frozen) }

        // A timed thaw only makes sense for a frozen app.
        if (a.frozen) {
            items += "10分だけ解凍する（自動でまた冷凍）"
            fns += { thawFor(a, 10) }
        }

        items += "ホーム画面にショートカットを作る"
        fns += { pinShortcut(a) }

        if (!a.system) {
            items += "サブの部屋から消す"
            fns += { confirmRemove(a) }
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(a.label)
            .setItems(items.toTypedArray()) { _, which -> fns[which]() }
            .show()
    }

    /** Launches the work-side copy of the app through the bridge. */
    private fun open(a: AppEntry) {
        // bridgeIntent yields null when no bridge is available. A failed start shows the same
        // message.
        val i = ProfileLink.bridgeIntent(this, "launch") { it.putExtra("pkg", a.pkg) }
        if (i == null) {
            toast("サブの部屋につながっていません")
            return
        }
        try {
            startActivity(i)
        } catch (e: Throwable) {
            toast("サブの部屋につながっていません")
        }
    }

    /** A home-screen shortcut on the personal side that opens one work-side app. */
    private fun pinShortcut(a: AppEntry) {
        // The shortcut intent targets ShortcutActivity on this side, carrying the package as an
        // extra. The id is "open_" plus the package, so pinning the same app again reuses that id.
        val sm = getSystemService(ShortcutManager::class.java)
        if (!sm.isRequestPinShortcutSupported) {
            info("作れませんでした", "いまのホームアプリは、ショートカットの追加に対応していません。")
            return
        }
        val b = ShortcutInfo.Builder(this, "open_" + a.pkg)
            .setShortLabel("サブ " + a.label)
            .setLongLabel("サブの部屋の「" + a.label + "」を開く")
            .setIntent(Intent(Actions.OPEN).setClass(this, ShortcutActivity::class.java)
                .putExtra("pkg", a.pkg))
        // Uses the row's cached icon if one has arrived, and the launcher icon otherwise.
        val bmp = icons[a.pkg]
        if (bmp != null) b.setIcon(Icon.createWithBitmap(bmp))
        else b.setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
        // As in create(), leaving for a system dialog is flagged so the app lock treats the return
        // as expected.
        AppLock.expectReturn = true
        sm.requestPinShortcut(b.build(), null)
        // The guide step is marked once the request is sent, even if the user then cancels the pin
        // dialog.
        Guide.mark(this, "shortcut")
        renderGuide()
    }

    private fun thawFor(a: AppEntry, minutes: Int) {
        // Success means the call returned without throwing. The end time is worked out here from
        // the local clock and stored with TempNote so the row can show it.
        val s = ProfileLink.service ?: return
        io.execute {
            val ok = try { s.thawFor(a.pkg, minutes); true } catch (e: Throwable) { false }
            ui.post {
                if (ok) {
                    // minutes times 60,000 ms, done in Long arithmetic: 10 minutes at 12:00:00
                    // gives 12:10:00.
                    val u = System.currentTimeMillis() + minutes * 60_000L
                    TempNote.put(this, a.pkg, u)
                    toast("「${a.label}」を${minutes}分だけ解凍しました。${clock(u)} ごろ、自動でまた冷凍します")
                } else toast("できませんでした")
                loadApps()
            }
        }
    }

    /** Formats a point in time as H:mm. */
    private fun clock(at: Long) = java.text.SimpleDateFormat("H:mm", java.util.Locale.JAPAN)
        .format(java.util.Date(at))

    /** Explains what comes next before provisioning starts. */
    private fun confirmCreate() {
        MaterialAlertDialogBuilder(this)
            .setTitle("サブの部屋を作ります")
            .setMessage("このあと Android の案内画面がいくつか出ます。\n" +
                "「同意して続行」「次へ」などを押して進めてください。1〜2分かかります。\n\n" +
                "・画面に「仕事用」「組織」などの言葉が出ますが、会社とは関係ありません。管理するのはこのアプリ（＝あなた）だけです。\n" +
                "・サブの部屋はいつでも消せます。")
            .setPositiveButton("作る") { _, _ -> create() }
            .setNegativeButton("やめる", null)
            .show()
    }

    /** Confirm with consequences spelled out before removal. */
    private fun confirmRemove(a: AppEntry) {
        // Removal runs on the work side through the bridge. opLauncher reloads the list when that
        // screen returns, whatever its result.
        MaterialAlertDialogBuilder(this)
            .setTitle("「${a.label}」をサブの部屋から消しますか？")
            .setMessage("サブの部屋のほうのデータ（ログインなど）も消えます。\n" +
                        "ふつうの側の「${a.label}」はそのまま残ります。")
            .setPositiveButton("消す") { _, _ ->
                val i = ProfileLink.bridgeIntent(this, "uninstall") { it.putExtra("pkg", a.pkg) }
                if (i == null) {
                    toast("サブの部屋につながっていません")
                } else {
                    AppLock.expectReturn = true
                    opLauncher.launch(i)
                }
            }
            .setNegativeButton("やめる", null)
            .show()
    }

    private fun allFrozen(f: Boolean) {
        // n is the count that setAllFrozen reports changed; zero gets its own message for each
        // direction.
        val s = ProfileLink.service ?: return
        io.execute {
            // A failed call is null: it is told as a failure, and the notes stay.
            val n = try { s.setAllFrozen(f) } catch (e: Throwable) { null }
            ui.post {
                // Timed-thaw notes no longer apply after a bulk change.
                if (n != null) TempNote.clearAll(this)
                toast(if (n == null) "できませんでした" else if (n == 0) (if (f) "冷凍できるアプリはありませんでした" else "解凍するアプリはありませんでした")
                      else "${n}" + (if (f) "個を冷凍しました" else "個を解凍しました"))
                loadApps()
            }
        }
    }

    // ── apps list ───────────────────────────────────────────────

    private fun loadApps() {
        // A failure drops the service handle on the io thread, then on the main thread sets
        // connectFailed, so refresh() shows the retry card rather than binding again straight
        // away.
        val s = ProfileLink.service ?: return
        io.execute {
            try {
                val list = s.listApps()
                ui.post { applyLoadedApps(list) }
            } catch (e: Exception) {
                // The service is gone; drop it and show the reconnect state.
                ProfileLink.service = null
                ui.post { connectFailed = true; refresh() }
            }
        }
    }

    /**
     * The cache and the adapter are updated together. The status card is redrawn only while the
     * service is still alive, so a late result after a disconnect does not replace the reconnect
     * card.
     */
    private fun applyLoadedApps(list: List<AppEntry>) {
        ProfileLink.apps = list
        adapter.submit(list)
        if (ProfileLink.alive()) showConnected()
    }

    // ── connect ─────────────────────────────────────────────────

    /** Asks the work side for its service binder through the bridge. */
    private fun connect() {
        // Without a bridge intent, the attempt counts as failed at once. connecting is set before
        // launch and cleared either in bindLauncher's callback or in the catch below.
        val i = ProfileLink.bridgeIntent(this, "bind")
        if (i == null) { connectFailed = true; refresh(); return }
        connecting = true
        setStatus("サブの部屋につないでいます…", "", null) { }
        AppLock.expectReturn = true
        try { bindLauncher.launch(i) }
        catch (e: Throwable) { connecting = false; connectFailed = true; refresh() }
    }

    // ── status / trouble ────────────────────────────────────────

    /** A summary of the current state, one line per item. */
    private fun showStatus() {
        val u = ProfileLink.workUser(this)
        val s = ProfileLink.service
        io.execute {
            // The lock query needs the service, so it runs on io. null means the service was
            // unavailable or the call threw, and it is shown as not checkable right now.
            // Everything else is read on the main thread afterwards.
            val ownLock: Boolean? = if (s != null && ProfileLink.alive()) {
                try { s.hasOwnLock() } catch (e: Throwable) { null }
            } else null
            ui.post {
                val prefs = getSharedPreferences("ui", MODE_PRIVATE)
                val apps = ProfileLink.apps
                val lines = ArrayList<String>()
                lines.add(when {
                    u == null -> "➖ サブの部屋：まだありません"
                    ProfileLink.isOff(this, u) -> "⚠️ サブの部屋：オフになっています"
                    ProfileLink.alive() -> "✅ サブの部屋：使えます"
                    else -> "⚠️ サブの部屋：つながっていません"
                })
                if (u != null) {
                    // Counts running apps that still have a pending timed-thaw end time; frozen
                    // apps are not counted.
                    val cooling = apps.count { !it.frozen && TempNote.until(this, it.pkg) > 0L }
                    val size = apps.size
                    val frozen = apps.count { it.frozen }
                    lines.add("\u3000 アプリ " + size + "個（冷凍中 " + frozen + "個" +
                        (if (cooling > 0) "、少しだけ解凍中 " + cooling + "個" else "") + "）")
                    lines.add(when (ownLock) {
                        true -> "✅ サブの部屋の専用ロック：かけてあります"
                        false -> "➖ サブの部屋の専用ロック：かけていません"
                        null -> "➖ サブの部屋の専用ロック：いまは確認できません"
                    })
                    lines.add(if (prefs.getBoolean("sharing", true)) "✅ ファイル・写真の受け渡し：できます"
                              else "➖ ファイル・写真の受け渡し：止めています")
                    // Formats a minute-of-day count as H:MM. The defaults used when nothing is
                    // stored give 1380 → 23:00 for freeze and 420 → 7:00 for thaw.
                    fun t(min: Int) = String.format("%d:%02d", min / 60, min % 60)
                    lines.add(if (prefs.getBoolean("sched", false))
                        "✅ 時間で自動：オン（冷凍 " + t(prefs.getInt("freeze", 1380)) +
                            "／解凍 " + t(prefs.getInt("thaw", 420)) + "）"
                        else "➖ 時間で自動：オフ")
                }
                lines.add(if (AppLock.enabled(this)) "✅ クローンくんを開くときのロック：オン"
                          else "➖ クローンくんを開くときのロック：オフ")
                lines.add(if (getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName))
                    "✅ 電池の節約：対象から外れています"
                    else "⚠️ 電池の節約：対象です（「時間で自動」などが遅れたり、動かないことがあります。スマホの設定 → アプリ → クローンくん → バッテリー で「制限なし」にすると安定します）")
                MaterialAlertDialogBuilder(this)
                    .setTitle("いまの状態")
                    .setMessage(lines.joinToString("\n\n") +
                        "\n\n✅ 問題なし　⚠️ 見直すとよい　➖ 使っていない")
                    .setPositiveButton("設定を開く") { _, _ ->
                        startActivity(Intent(this, SettingsActivity::class.java))
                    }
                    .setNegativeButton("とじる", null)
                    .show()
            }
        }
    }

    /** First-aid tips plus device details that can be copied for a report. */
    private fun showTrouble() {
        val um = getSystemService(UserManager::class.java)
        // Same profile test as showNone: more than one profile without a work user found here
        // means another app's profile exists.
        val room = if (ProfileLink.workUser(this) != null) "あり"
            else if (um.userProfiles.size > 1) "ほかのアプリの部屋あり" else "なし"
        // One details string serves both the dialog text and the clipboard copy, so the two always
        // match.
        val details = "機種: " + Build.MANUFACTURER + " " + Build.MODEL +
            "\nAndroid: " + Build.VERSION.RELEASE + "（API " + Build.VERSION.SDK_INT +
            "）\nクローンくん: 0.4\nサブの部屋: " + room
        MaterialAlertDialogBuilder(this)
            .setTitle("うまく動かないとき")
            .setMessage(("スマホの機種によって、一部の機能が動かないことがあります。まず次をためしてください。\n\n" +
                "・スマホを再起動する\n" +
                "・クローンくんを「電池の最適化」「スリープさせるアプリ」の対象から外す（勝手に止められるのを防ぎます）\n" +
                "・複製できないアプリは、サブの部屋の中の Play ストアから入れる\n\n" +
                "それでもだめなときは、下の情報をそえて知らせてください。\n\n") + details)
            .setPositiveButton("情報をコピー") { _, _ ->
                getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("クローンくん", details))
                toast("コピーしました")
            }
            .setNegativeButton("とじる", null)
            .show()
    }

    /** Starts Android's managed-profile setup with a fresh secret for the new profile. */
    private fun create() {
        // A fresh secret is stored locally and passed to the new profile in the admin extras under
        // "secret", so both sides hold the same value after setup. refresh() needs Auth.secret to
        // be non-null before it tries to bind.
        val secret = Auth.newSecret()
        Auth.setSecret(this, secret)
        val i = Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                AdminReceiver.Companion.component(this))
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                PersistableBundle().apply { putString("secret", secret) })
        // The offline provisioning extra exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            i.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOW_OFFLINE, true)
        // The setup wizard takes us out and back; don't let the lock screen slam over it.
        AppLock.expectReturn = true
        try { provisionLauncher.launch(i) }
        catch (e: Throwable) {
            info("作れませんでした", "この端末は、サブの部屋（仕事用プロフィール）に対応していないようです。")
        }
    }

    /** Turns the paused work profile back on, or explains where the system switch is. */
    private fun turnOn(user: UserHandle) {
        AppLock.expectReturn = true // landing on another profile is not "leaving"
        // When setOn reports success, the refresh is delayed by 1.5 s; otherwise the user is told
        // where the system switches are.
        if (ProfileLink.setOn(this, user, true)) ui.postDelayed({ refresh() }, 1500)
        else info("ここからはオンにできませんでした",
            "つぎのどちらかでオンにできます。\n\n" +
            "・アプリ一覧（ドロワー）の「仕事用」タブの下にある、仕事用アプリをオンにするスイッチ\n" +
            "・画面のいちばん上から下へ2回スワイプして出るパネルの「仕事用アプリ」ボタン（無いときは鉛筆マークから追加）")
    }

    /** Opens this app's own screen on the work side. */
    private fun openWorkSide(user: UserHandle) {
        AppLock.expectReturn = true
        // Starts this same MainActivity inside the work user, where onCreate sees the profile
        // owner and hands over to WorkSideActivity.
        try {
            getSystemService(LauncherApps::class.java)
                .startMainActivity(ComponentName(this, MainActivity::class.java), user, null, null)
        } catch (e: Throwable) {
            toast("開けませんでした。アプリ一覧から、カバン印のクローンくんを開いてください。")
        }
    }

    /** Polls once a second until the work profile and its bridge exist, then refreshes. */
    private fun awaitProfile(left: Int) {
        // Both the work user and the bridge forwarder must exist. When left reaches zero it
        // refreshes anyway, so a call with 15 ends after at most 15 further polls.
        if (ProfileLink.workUser(this) != null &&
            ProfileLink.forwarder(this, Actions.BRIDGE) != null) { refresh(); return }
        if (left <= 0) { refresh(); return }
        ui.postDelayed({ awaitProfile(left - 1) }, 1_000)
    }

    /**
     * Keeps its own reference to the list last submitted, separate from ProfileLink.apps. submit
     * replaces it and redraws every row.
     */
    inner class AppAdapter : RecyclerView.Adapter<AppAdapter.Holder>() {
        private var items: List<AppEntry> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, t: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: Holder, i: Int) {
            val a = items[i]
            h.label.text = a.label
            h.sub.text = if (a.system) "最初から入っているアプリ" else "複製したアプリ"

            // Frozen, thawed until a time, or plainly usable.
            val later = if (a.frozen) 0L else TempNote.until(this@MainActivity, a.pkg)
            h.state.text = when {
                a.frozen -> "❄ 冷凍中"
                later > 0L -> "⏱ " + clock(later) + " まで"
                else -> "使える"
            }
            // The chip drawable and text colour follow the same three cases as the label, so all
            // three must stay in step.
            h.state.setBackgroundResource(
                if (a.frozen) R.drawable.chip_ice
                else if (later > 0L) R.drawable.chip_sun else R.drawable.chip_mint)
            h.state.setTextColor(getColor(
                if (a.frozen) R.color.ice
                else if (later > 0L) R.color.ink else R.color.mint_dark))
            // Frozen apps get a dimmed icon.
            h.icon.alpha = if (a.frozen) 0.45f else 1f

            val cached = icons[a.pkg]
            if (cached != null) h.icon.setImageBitmap(cached)
            else {
                h.icon.setImageResource(R.drawable.icon_placeholder)
                // Fetched off the main thread; the row is redrawn once the icon arrives.
                ProfileLink.service?.let { s ->
                    iconIo.execute {
                        // A null or throwing fetch leaves the placeholder; the fetch is tried
                        // again only when the row is bound again.
                        val bmp = try { s.loadIcon(a.pkg) } catch (e: Throwable) { null }
                        if (bmp != null) ui.post {
                            icons[a.pkg] = bmp
                            // The position is looked up again on the main thread, since the list
                            // may have been replaced during loading. A package no longer listed is
                            // still cached, but no row is redrawn.
                            val at = items.indexOfFirst { it.pkg == a.pkg }
                            if (at >= 0) notifyItemChanged(at)
                        }
                    }
                }
            }
            h.itemView.setOnClickListener { showActions(a) }
        }

        fun submit(apps: List<AppEntry>) { items = apps; @Suppress("NotifyDataSetChanged") notifyDataSetChanged() }

        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.icon)
            val label: TextView = v.findViewById(R.id.label)
            val sub: TextView = v.findViewById(R.id.sub)
            val state: TextView = v.findViewById(R.id.state)
        }
    }
}
