/*
 * Checks a distribution page for a newer build and, when one is found, downloads the APK and
 * installs it through a PackageInstaller session, or else opens the page in a browser. check shows
 * a waiting dialog, then runs fetchText and parse on the io thread and posts the result to the ui
 * handler, which compares it with BuildConfig.VERSION_CODE. From offerUpdate, download saves and
 * verifies the file in the cache directory, and install commits a session on io. Before that
 * commit, install must set the shared listener, whose callback passes the installer's result
 * Intent to handleInstallStatus.
 */
package dev.subprofile.app

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * 新しいバージョンがあるかを確かめて、アプリの中から入れかえる。
 *
 * やることは2つだけ。
 *  1. 配布ページの1行（CLONEKUN_LATEST ...）を読んで、版番号が大きければ「新しい」とみなす。
 *  2. 新しければ、APKをダウンロードして PackageInstaller のセッションで入れる。
 *     ダウンロードできなければ配布ページを開く。
 */
object Updater {

    /** 配布ページ。 */
    private const val PAGE_URL = "https://updates.example/clonekun/"

    /**
     * One worker thread, so a check, a download and a session write queued from separate taps run
     * one after another rather than at the same time.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper; every dialog change that follows io work is posted here, because
     * views may only be touched on the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    /** インストーラーの結果を受け取ったときの処理。 */
    private fun handleInstallStatus(
        intent: Intent,
        progress: AlertDialog,
        activity: Activity,
        url: String
    ) {
        // A missing status extra defaults to STATUS_FAILURE, so it lands in the else branch and
        // the page is offered.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // PENDING_USER_ACTION is not a final result: the system wants the user's confirmation, and
        // the final status comes later in another Intent, so only the waiting dialog is closed
        // here.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // 「入れてもいいですか？」の画面を出す。
            progress.dismiss()
            // The untyped getParcelableExtra is deprecated, and the typed overload needs API 33,
            // so the warning is suppressed.
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // With no confirmation Intent, nothing further is shown for this status.
            if (confirm != null) {
                try {
                    activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Throwable) {
                    // 端末によって開けなくてもクラッシュさせず、配布ページを案内する。
                    installFailed(progress, activity, url)
                }
            }
            return
        }
        // 結果が出たので待ち受けのダイアログを閉じる。
        progress.dismiss()
        when (status) {
            // Success shows nothing more; the waiting dialog is already dismissed.
            PackageInstaller.STATUS_SUCCESS -> {
            }
            // Aborted gets a plain info dialog without the page button, because pressing the check
            // again is enough to retry.
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                info(
                    activity, "キャンセルされました",
                    "「この提供元のアプリを許可」をオンにした直後は、こうなることがあります。" +
                        "もう一度「アップデートを確認」を押してください。"
                )
            }
            else -> {
                // When the status message is absent, orEmpty makes the text begin with the two
                // line breaks.
                val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                offerPage(
                    activity, url,
                    "アップデートできませんでした",
                    detail + "\n\n配布ページから、新しいバージョンを入れてみてください。"
                )
            }
        }
    }

    /**
     * Must be called on the UI thread because it builds a dialog; checkForUpdates later dismisses
     * that dialog from a posted task.
     */
    fun check(activity: Activity) {
        // A blank page URL leaves nothing to fetch, so only the current version text is shown.
        if (PAGE_URL.isBlank()) {
            info(
                activity,
                "アップデートの確認",
                "いまのバージョンは 0.4 です。\n\n" +
                    "アップデートの確認は、配布ページができてから使えるようになります。"
            )
            return
        }
        val progress = waiting(activity, "新しいバージョンがあるか確認しています…")
        io.execute { checkForUpdates(progress, activity) }
    }

    /** アップデートして最初に開いたとき、ひとことお知らせする（1回だけ）。 */
    fun greetAfterUpdate(activity: Activity) {
        val prefs = activity.getSharedPreferences("ui", Context.MODE_PRIVATE)
        // 0 is returned when nothing has been stored yet.
        val remembered = prefs.getInt("lastVersionCode", 0)
        if (remembered != BuildConfig.VERSION_CODE) {
            // Written only when it differs, which skips a preferences write on every ordinary
            // launch.
            prefs.edit().putInt("lastVersionCode", BuildConfig.VERSION_CODE).apply()
        }
        // いままで入っていた版(1〜4)より上がった「直後」だけ1回伝える。
        if (remembered in 1 until BuildConfig.VERSION_CODE) {
            // remembered was read before the write, so with stored 3 and current 4 the toast shows
            // once and the next launch reads 4; a stored 0 is outside the range, so a first run
            // stays silent.
            Toast.makeText(
                activity, "バージョン 0.4 にアップデートしました", Toast.LENGTH_LONG
            ).show()
        }
    }
    
    // ---- 確認 ----

    private fun checkForUpdates(progress: AlertDialog, activity: Activity) {
        // Network errors, non-2xx codes and JSON errors all become a failure here; a parse that
        // finds nothing returns null, and both cases lead to the same "could not check" dialog.
        val result = runCatching { parse(fetchText(PAGE_URL)) }
        ui.post {
            progress.dismiss()
            // The dismiss comes first, so the dialog closes even when the activity is finishing
            // and nothing else is shown.
            if (activity.isFinishing) return@post
            val latest = result.getOrNull()
            when {
                latest == null -> offerPage(
                    activity, PAGE_URL,
                    "確認できませんでした",
                    "インターネットにつながっているか確かめて、もう一度ためしてください。\n\n" +
                        "配布ページを直接見ることもできます。"
                )
                // An equal or lower code counts as up to date; only a strictly greater code offers
                // an update.
                latest.code <= BuildConfig.VERSION_CODE -> info(
                    activity, "最新です", "いまのバージョン 0.4 が最新です。"
                )
                else -> offerUpdate(activity, latest, PAGE_URL)
            }
        }
    }

    /**
     * One parsed announcement. apk, page, notes and sha256 are null when absent or blank.
     */
    data class Latest(
        val code: Int,
        val name: String,
        val apk: String?,
        val page: String?,
        val notes: String?,
        val sha256: String?
    )

    private fun fetchText(url: String): String {
        // キャッシュを避ける。
        val bust = url + (if (url.contains('?')) "&" else "?") + "clonekun_check=" + System.currentTimeMillis()
        val c = URL(bust).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        c.setRequestProperty("Cache-Control", "no-cache")
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ClonekunUpdater/0.4")
        try {
            val code = c.responseCode
            // Throwing on a non-2xx code makes the caller's runCatching treat the response as a
            // failure.
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            return c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // disconnect runs in finally, so the connection is released on errors too.
            c.disconnect()
        }
    }

    /**
     * Accepts either a whole-body JSON object or a page with marker lines; returns null when no
     * marker has a numeric versionCode.
     */
    internal fun parse(html: String): Latest? {
        // JSON形式（全体が {...}）。
        html.trim().let { text ->
            if (text.startsWith("{")) {
                // In the JSON form getInt throws when versionCode is missing, so the error reaches
                // the caller instead of producing null; optString gives "" for missing keys, which
                // ifBlank turns into null.
                val o = JSONObject(text)
                return Latest(
                    code = o.getInt("versionCode"),
                    name = o.optString("versionName", ""),
                    apk = o.optString("apk").ifBlank { null },
                    page = o.optString("page").ifBlank { null },
                    notes = o.optString("notes").ifBlank { null },
                    sha256 = o.optString("sha256").ifBlank { null }
                )
            }
        }
        // HTMLの整形を取り除く：タグを消し、エンティティをほどき、= のうしろの空白を詰める。
        val clean = html.trim()
            // HTMLコメントの印 <!-- --> だけを消して、中身は残す。
            .replace("<!--", " ").replace("-->", " ")
            .replace(Regex("<[^>]+>"), " ")
            .replace("&amp;", "&").replace("&#038;", "&").replace("&#38;", "&")
            .replace("&nbsp;", " ").replace("&#160;", " ").replace('\u00A0', ' ')
            .replace(Regex("=\\s+"), "=")
        // The marker must be followed by one or more key=value pairs whose values stop at
        // whitespace, '<' or a quote, so tags become spaces and "versionCode= 5" is first
        // collapsed to "versionCode=5". When several markers are present, the highest code wins,
        // and markers without a usable code are dropped by mapNotNull.
        return Regex("""CLONEKUN_LATEST((?:\s+\w+=[^\s<"']+)+)""").findAll(clean)
            .mapNotNull { parseLatestAttributes(it) }
            .maxByOrNull { it.code }
    }

    /** CLONEKUN_LATEST の1行から属性を取り出す。 */
    private fun parseLatestAttributes(m: MatchResult): Latest? {
        val attr = Regex("""(\w+)=([^\s<"']+)""")
        // A later duplicate key overwrites an earlier one, so the last versionCode= on a line
        // wins.
        val values = LinkedHashMap<String, String>()
        attr.findAll(m.groupValues[1]).forEach { a ->
            values[a.groupValues[1]] = a.groupValues[2]
        }
        // An absent or non-numeric versionCode drops only this marker; notes are always null in
        // this format.
        val code = values["versionCode"]?.toIntOrNull() ?: return null
        return Latest(
            code = code,
            name = values["versionName"].orEmpty(),
            apk = values["apk"],
            page = values["page"],
            notes = null,
            sha256 = values["sha256"]
        )
    }

    /** 確認で見つかった新しい版：案内して、ダウンロードするか配布ページを開くかを選んでもらう。 */
    private fun offerUpdate(activity: Activity, latest: Latest, url: String) {
        val lines = buildString {
            append("いまのバージョン：0.4\n")
            append("新しいバージョン：")
                .append(latest.name.takeIf { it.isNotBlank() } ?: "（番号 ${latest.code}）")
                .append("\n")
            if (!latest.notes.isNullOrBlank()) {
                append("\n変わったところ：\n").append(latest.notes).append("\n")
            }
            append("\nアップデートしても、サブの部屋の中のアプリやデータはそのままです。")
        }
        val b = MaterialAlertDialogBuilder(activity)
        b.setTitle("新しいバージョンがあります")
        b.setMessage(lines)
        b.setNegativeButton("あとで", null)
        // A page from the announcement overrides the default URL for the fallback button and for
        // later failures in download and install.
        val dest = latest.page ?: url
        // In-app install is offered only when an APK URL exists; the neutral button still opens
        // the page.
        if (latest.apk != null) {
            // APKのURLがある → アプリ内で入れる。
            b.setPositiveButton("アップデートする") { _, _ -> download(activity, latest, dest) }
            b.setNeutralButton("配布ページを開く") { _, _ -> openPage(activity, dest) }
        } else {
            // APKのURLは無い → 配布ページを開く。
            b.setPositiveButton("配布ページを開く") { _, _ -> openPage(activity, dest) }
        }
        b.show()
    }

    // ---- ダウンロードと入れかえ ----

    private fun download(activity: Activity, latest: Latest, url: String) {
        val progress = waiting(activity, "ダウンロードしています…")
        io.execute {
            // A fixed name in cacheDir, so each download overwrites the previous file.
            val out = File(activity.cacheDir, "update.apk")
            val result = runCatching {
                val c = URL(latest.apk).openConnection() as HttpURLConnection
                c.connectTimeout = 10_000
                c.readTimeout = 30_000
                try {
                    val code = c.responseCode
                    if (code !in 200..299) throw IllegalStateException("HTTP $code")
                    // contentLengthLong is -1 when the length is unknown, and then no percentages
                    // are posted.
                    val total = c.contentLengthLong
                    c.inputStream.use { input ->
                        FileOutputStream(out).use { output ->
                            val buf = ByteArray(65536)
                            var done = 0L
                            var lastPercent = -1
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                output.write(buf, 0, n)
                                done += n
                                if (total > 0) {
                                    // For example, 3_276_800 of 6_553_600 bytes gives 50; posting
                                    // only when the value changes limits this to about 101 UI
                                    // posts rather than one per 64 KiB buffer.
                                    val percent = (done * 100 / total).toInt()
                                    if (percent != lastPercent) {
                                        lastPercent = percent
                                        ui.post {
                                            progress.setMessage("ダウンロードしています… $percent%")
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    c.disconnect()
                }
                // 落とせたものが本当にAPKか（PK＝zipの先頭）を確かめる。
                out.inputStream().use { input ->
                    val head = ByteArray(2)
                    // The ZIP signature check rejects, for example, an HTML page served with a 2xx
                    // code; a file shorter than two bytes leaves zeros in head and fails too.
                    input.read(head)
                    if (head[0] != 'P'.code.toByte() || head[1] != 'K'.code.toByte()) {
                        throw IllegalStateException("not apk")
                    }
                }
                // sha256 があれば入れる前に照合する。
                latest.sha256?.let { expected ->
                    val actual = sha256(out)
                    // The comparison ignores case because sha256() produces lowercase hex.
                    if (!actual.equals(expected, ignoreCase = true)) {
                        throw IllegalStateException("sha256")
                    }
                }
            }
            // Every failure leads to the same message; the cause is not shown.
            ui.post {
                progress.dismiss()
                if (activity.isFinishing) return@post
                if (result.isSuccess) {
                    install(activity, out, url)
                } else {
                    offerPage(
                        activity, url,
                        "ダウンロードできませんでした",
                        "配布ページから、新しいバージョンを入れてください。\n" +
                            "（いまのクローンくんの上から入れれば、アップデートになります）"
                    )
                }
            }
        }
    }

    /**
     * PackageInstaller のセッションで入れる。結果はリスナーに届く。
     */
    private fun install(activity: Activity, apk: File, url: String) {
        // This dialog stays open until handleInstallStatus or installFailed dismisses it.
        val progress = waiting(activity, "アップデートの準備をしています…")
        // いま待ち受けのダイアログを、インストーラーの結果を受けるリスナーに渡す。
        listener = { intent ->
            ui.post { handleInstallStatus(intent, progress, activity, url) }
        }
        // listener is set before installApk is queued, so any result after the commit reaches the
        // current dialog and URL.
        io.execute { installApk(activity, apk, progress, url) }
    }

    /** インストーラーの結果の Intent を受け取るリスナー。 */
    var listener: ((Intent) -> Unit)? = null

    /** インストールに失敗したときの案内を出す（UIスレッドで呼ぶ）。 */
    private fun installFailed(progress: AlertDialog, activity: Activity, url: String) {
        // Runs on the UI thread; both callers post to ui first.
        progress.dismiss()
        offerPage(
            activity, url,
            "アップデートできませんでした",
            "配布ページから、新しいバージョンを入れてみてください。"
        )
    }

    /** PackageInstaller のセッションへ書き込んでコミットする。結果は UpdateResultReceiver が受け取る。 */
    private fun installApk(activity: Activity, apk: File, progress: AlertDialog, url: String) {
        // Any failure while creating, writing or committing is caught here and reported through
        // installFailed on the UI thread.
        val err = runCatching {
            val installer = activity.packageManager.packageInstaller
            // MODE_FULL_INSTALL replaces the whole package, setAppPackageName restricts the
            // session to this app, and setSize lets the system check storage beforehand.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(activity.packageName)
            params.setSize(apk.length())
            val sessionId = installer.createSession(params)
            try {
                installer.openSession(sessionId).use { s ->
                    s.openWrite("update.apk", 0, apk.length()).use { out ->
                        apk.inputStream().use { input -> input.copyTo(out) }
                        // fsync makes the written bytes durable before commit.
                        s.fsync(out)
                    }
                    // 結果はこのアプリのレシーバーへ届く。
                    val intent = Intent(activity, UpdateResultReceiver::class.java)
                    // Request code 7 with FLAG_UPDATE_CURRENT reuses one PendingIntent;
                    // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
                    val pending = PendingIntent.getBroadcast(
                        activity, 7, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    )
                    s.commit(pending.intentSender)
                }
            } catch (e: Throwable) {
                // 書き込みかコミットに失敗したセッションは、書きかけのデータごと捨てる。
                installer.abandonSession(sessionId)
                // The rethrow makes exceptionOrNull non-null, so the failure dialog appears.
                throw e
            }
        }.exceptionOrNull()
        if (err != null) {
            ui.post { installFailed(progress, activity, url) }
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, for example 0x0A gives "0a", which makes 64
        // characters for SHA-256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // ---- 部品 ----

    /** 「確認中です」「ダウンロード中です」の小さなお待ち。 */
    private fun waiting(activity: Activity, message: String): AlertDialog {
        val b = MaterialAlertDialogBuilder(activity)
        b.setMessage(message)
        // Not cancelable, so only a dismiss call in code closes it.
        b.setCancelable(false)
        return b.show()
    }

    private fun info(activity: Activity, title: String, message: String) {
        val b = MaterialAlertDialogBuilder(activity)
        b.setTitle(title)
        b.setMessage(message)
        b.setPositiveButton("OK", null)
        b.show()
    }

    /**
     * The shared fallback dialog; its positive button goes through openPage.
     */
    private fun offerPage(activity: Activity, url: String, title: String, message: String) {
        val b = MaterialAlertDialogBuilder(activity)
        b.setTitle(title)
        b.setMessage(message)
        b.setPositiveButton("配布ページを開く") { _, _ -> openPage(activity, url) }
        b.setNegativeButton("とじる", null)
        b.show()
    }

    private fun openPage(activity: Activity, url: String) {
        // 配布ページから戻ってくることを先に知らせておく。
        AppLock.setExpectReturn(true)
        try {
            // Failures such as a missing browser are swallowed, and nothing is shown.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Throwable) {
        }
    }
}
