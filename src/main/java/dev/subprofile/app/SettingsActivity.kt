/*
 * Runs a settings screen whose switches and buttons either store choices in the "ui" preferences
 * or send them to the bound profile service. Service calls go through call, which checks the link,
 * runs the block on one background thread and posts a single toast back to the main thread. The
 * schedule switch and the two time pickers share the "sched", "freeze" and "thaw" keys, and
 * pushSchedule re-reads all three so the service gets the whole schedule at once. Deleting takes
 * two confirmation dialogs before it wipes the profile and clears the shared link state.
 */
package dev.subprofile.app

import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import java.util.concurrent.Executors

/** サブの部屋と仕事用アプリのふるまいを並べて設定・操作する画面。 */
class SettingsActivity : BaseActivity() {

    /**
     * One worker thread runs service calls in the order the user made them, so toggling sharing on
     * and then off quickly reaches the service as on, then off.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Background work posts results through this main-thread handler, because toasts and views
     * must be touched on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Lazy, so the preferences are fetched only once the activity has a context; an eager field
     * initializer would run before one is attached.
     */
    private val prefs by lazy { getSharedPreferences("ui", Context.MODE_PRIVATE) }
    private lateinit var freezeTime: MaterialButton
    private lateinit var thawTime: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        val swAppLock = findViewById<MaterialSwitch>(R.id.swAppLock)
        swAppLock.isChecked = AppLock.enabled(this)
        swAppLock.setOnCheckedChangeListener { b, on ->
            if (on && !AppLock.available(this)) {
                // Setting isChecked to false fires this listener again with on=false, which takes
                // the else branch and stores the lock as disabled.
                b.isChecked = false
                info("先に画面ロックを設定してください", "スマホの設定で、画面ロック（暗証番号・パターン・指紋など）を決めてから、もう一度オンにしてください。")
            } else {
                AppLock.setEnabled(this, on)
                // The flag is reset on both enable and disable, so onStart does not treat the
                // screen as locked right after a change.
                AppLock.locked = false
            }
        }
        findViewById<MaterialButton>(R.id.btnSetLock).setOnClickListener {
            val intent = ProfileLink.bridgeIntent(this, "set_lock")
            if (intent == null) notConnected()
            else {
                AppLock.expectReturn = true
                try {
                    startActivity(intent)
                } catch (_: Throwable) {
                    notConnected()
                }
            }
        }
        findViewById<MaterialButton>(R.id.btnLockNow).setOnClickListener {
            call("ロックしました") { it.lockNow() }
        }

        val swShare = findViewById<MaterialSwitch>(R.id.swSharing)
        // Sharing defaults to on and the schedule to off; these switches show the locally saved
        // value, not a value read back from the service.
        swShare.isChecked = prefs.getBoolean("sharing", true)
        swShare.setOnCheckedChangeListener { _, on ->
            prefs.edit().putBoolean("sharing", on).apply()
            call(if (on) "受け渡しできるようにしました" else "受け渡しを止めました") { it.setFileSharing(on) }
        }

        val swSchedule = findViewById<MaterialSwitch>(R.id.swSchedule)
        freezeTime = findViewById(R.id.btnFreezeTime)
        thawTime = findViewById(R.id.btnThawTime)
        swSchedule.isChecked = prefs.getBoolean("sched", false)
        showTimes()
        swSchedule.setOnCheckedChangeListener { _, on ->
            prefs.edit().putBoolean("sched", on).apply()
            pushSchedule(if (on) "時間で自動をオンにしました" else "時間で自動をオフにしました")
        }
        // Fallbacks are minutes after midnight: 23*60 = 1380 is 23:00 and 7*60 = 420 is 7:00;
        // pushSchedule and showTimes use the same defaults, so what is shown matches what gets
        // sent.
        freezeTime.setOnClickListener { pickTime("freeze", 23 * 60) }
        thawTime.setOnClickListener { pickTime("thaw", 7 * 60) }

        findViewById<MaterialButton>(R.id.btnTurnOff).setOnClickListener { turnOff() }
        findViewById<MaterialButton>(R.id.btnDelete).setOnClickListener { confirmDelete() }

        findViewById<TextView>(R.id.version).text = "クローンくん バージョン 0.4"
        findViewById<MaterialButton>(R.id.btnUpdate).setOnClickListener { Updater.check(this) }
    }

    private fun pickTime(key: String, fallback: Int) {
        // The picker opens on the stored time split into hour and minute, e.g. 1380 gives 23 and
        // 0, in 24-hour mode.
        val cur = minutes(key, fallback)
        TimePickerDialog(
            this,
            { _, hour, minute ->
                prefs.edit().putInt(key, hour * 60 + minute).apply()
                showTimes()
                // New times reach the service only while the schedule is on; otherwise they are
                // sent later, when the switch is turned on.
                if (prefs.getBoolean("sched", false)) pushSchedule("時刻を変えました")
            },
            cur / 60,
            cur % 60,
            true,
        ).show()
    }

    private fun pushSchedule(toast: String) {
        val on = prefs.getBoolean("sched", false)
        val freeze = minutes("freeze", 23 * 60)
        val thaw = minutes("thaw", 7 * 60)
        call(toast) { it.setSchedule(on, freeze, thaw) }
    }

    private fun minutes(key: String, fallback: Int) = prefs.getInt(key, fallback)

    private fun showTimes() {
        freezeTime.text = "冷凍する時刻  ${label(minutes("freeze", 23 * 60))}"
        thawTime.text = "解凍する時刻  ${label(minutes("thaw", 7 * 60))}"
    }

    /**
     * For example, 425 becomes "7:05"; the minutes are zero-padded and the hour is not.
     */
    private fun label(m: Int) = "%d:%02d".format(m / 60, m % 60)

    private fun turnOff() {
        val work = ProfileLink.workUser(this)
        if (work == null) {
            notConnected()
            return
        }
        AppLock.expectReturn = true
        // On success the screen closes; when setOn returns false, a dialog explains other ways to
        // turn the profile off.
        if (ProfileLink.setOn(this, work, false)) {
            toast("サブの部屋をオフにしました")
            finish()
        } else {
            info(
                "ここからはオフにできませんでした",
                "Android の決まりで、ふつうのアプリは部屋まるごとのオン・オフができません。\n\n" +
                    "かわりに：\n" +
                    "・最初の画面の「ぜんぶ冷凍」で、中のアプリをまとめて止められます\n" +
                    "・アプリ一覧の「仕事用」タブにあるスイッチや、画面上のパネルの「仕事用アプリ」ボタンでも、オン・オフできます\n\n" +
                    "パソコンにつないで一度だけ特別な許可を出すと、このボタンも使えるようになります（やり方は説明書を見てください）。",
            )
        }
    }

    private fun confirmDelete() {
        val apps = ProfileLink.apps
        // At most 15 labels are listed: with 20 apps there are 15 lines plus one line counting the
        // other 5. With no apps, the detail is empty.
        val preview = apps.map { "・${it.label}" }.let { list ->
            if (list.isEmpty()) "" else list.take(15).joinToString("\n") +
                if (list.size > 15) "\n…ほか ${list.size - 15}個" else ""
        }
        val detail = if (apps.isEmpty()) "" else "\n\nいまサブの部屋にあるアプリ（${apps.size}個）：\n$preview"
        MaterialAlertDialogBuilder(this)
            .setTitle("サブの部屋を消しますか？")
            .setMessage("サブの部屋の中のアプリと、そのデータ（ログイン・写真・ファイルなど）がぜんぶ消えます。\n" +
                "もとには戻せません。\n\nふつうの側のアプリやデータは消えません。$detail")
            .setPositiveButton("消す") { _, _ -> showFinalDeleteConfirm() }
            .setNegativeButton("やめる", null)
            .show()
    }

    /** 消す前の最後の確認。 */
    private fun showFinalDeleteConfirm() {
        MaterialAlertDialogBuilder(this)
            .setTitle("ほんとうに消しますか？")
            .setMessage("これが最後の確認です。")
            .setPositiveButton("ぜんぶ消す") { _, _ -> delete() }
            .setNegativeButton("やめる", null)
            .show()
    }

    private fun delete() {
        val svc = ProfileLink.service ?: return notConnected()
        if (!ProfileLink.alive()) return notConnected()
        io.execute {
            // The result of wipeProfile is not checked, so the link is cleared and the same toast
            // shows whether or not it threw.
            runCatching { svc.wipeProfile() }
            ProfileLink.service = null
            ProfileLink.apps = emptyList()
            // The toast and finish run on the main thread 1500 ms after the link state is cleared.
            ui.postDelayed({
                toast("サブの部屋を消しました")
                finish()
            }, 1500)
        }
    }

    /** サービス呼び出しを裏で実行し、メイン側でトースト結果をひとつだけ出す。 */
    private fun call(okMessage: String, block: (IProfileService) -> Unit) {
        val svc = ProfileLink.service
        // svc is captured here, so the block uses this instance even if ProfileLink.service is set
        // to null while the call is queued.
        if (svc == null || !ProfileLink.alive()) return notConnected()
        io.execute {
            val r = runCatching { block(svc) }
            ui.post { reportResult(r.isSuccess, okMessage) }
        }
    }

    /**
     * Every failure shows the same generic message; the exception itself is dropped.
     */
    private fun reportResult(ok: Boolean, okMessage: String) =
        toast(if (ok) okMessage else "できませんでした")

    private fun notConnected() =
        toast("サブの部屋につながっていません。最初の画面に戻ってからためしてください。")

    override fun onStart() {
        super.onStart()
        // アプリロックがかかっている間はそのまま残す。
        // サブの部屋があるのにつながっていなければ閉じる。
        if (AppLock.enabled(this) && AppLock.locked) return
        if (!ProfileLink.alive() && ProfileLink.workUser(this) != null) finish()
    }
}
