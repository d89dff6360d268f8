/*
 * Checks the updater against an HTTP server in this JVM. The static block starts the server on a
 * free loopback port and installs a URL stream handler factory. That factory sends https requests
 * for the update host there and fails any other https host. Tests set the shared status, page and
 * apk fields before starting a check. The server answers any path ending in .apk with the apk
 * bytes and every other path with the page. Each test then waits for a dialog by its title and
 * checks its text, its buttons and the intents it started.
 */
package dev.subprofile.app;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.view.View;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The update check, download and install, served by a local HTTP server. The test points
 * the app's fixed page address at this machine with a URL stream handler of its own.
 */
public class UpdaterTest extends AppTest {
    /**
     * The only host the handler redirects, and the address the fallback dialogs are expected to
     * open.
     */
    private static final String PAGE = "https://updates.example/clonekun/";
    /**
     * These are volatile because the server's handler reads them on its own dispatcher thread
     * while tests write them on the test thread.
     */
    private static volatile int status;
    private static volatile byte[] page;
    private static volatile byte[] apk;
    /**
     * Set once in the static block, after the server has started.
     */
    private static int port;

    static {
        try {
            // Port 0 lets the system pick a free port; backlog 0 means the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // getPath leaves out the query, so a path like /clonekun/app.apk requested with
                // ?v=6&t=1 still ends in .apk and gets the apk.
                byte[] body = exchange.getRequestURI().getPath().endsWith(".apk") ? apk : page;
                // The declared length must equal the bytes written; a status such as 500 still
                // sends its body.
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            port = server.getAddress().getPort();
            // The factory can be set only once per JVM (a second call throws Error). Returning
            // null for other protocols keeps the built-in handlers, so the plain-http URL below
            // still reaches the local server.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // Any other https host fails as if offline, so tests never reach the real
                    // network over https.
                    if (!"updates.example".equals(u.getHost())) throw new IOException("no network");
                    return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
                }
            });
        } catch (IOException e) {
            // Fails class initialization, so every test errors rather than running without a
            // server.
            throw new AssertionError(e);
        }
    }

    /**
     * Changes only the status and the page; the apk bytes stay as they were.
     */
    private static void serve(int code, String body) {
        status = code;
        page = body.getBytes(StandardCharsets.UTF_8);
    }

    private static String title(AlertDialog d) {
        // Null-safe so a wait can poll before any dialog exists; no dialog reads as an empty
        // title.
        return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    private static AlertDialog await(String title) {
        // The isShowing check keeps a dismissed dialog with the same title, left from an earlier
        // check in the same test, from counting.
        waitUntil(() -> title.equals(title(dialog())) && dialog().isShowing());
        return dialog();
    }

    private Activity checkFromSettings() {
        // A fresh SettingsActivity for each check; it is returned so a test can read the intents
        // it started.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.btnUpdate);
        return settings;
    }

    private static String hex(byte[] bytes) throws Exception {
        StringBuilder b = new StringBuilder();
        // Lower-case hex with two digits per byte, so the 32-byte digest gives 64 characters, the
        // form the page's sha256= value takes.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(bytes)) b.append(String.format("%02x", x));
        return b.toString();
    }

    @Test
    public void menuCheckFindsTheCurrentVersionInAnHtmlPage() {
        // The running build is versionCode 5, name 0.4 (see the greeting test), so a live marker
        // of 5 gives the up-to-date dialog. Here the marker is split by tags and preceded by a
        // commented-out one.
        serve(200, "<html><body><!-- was: CLONEKUN_LATEST versionCode=4 -->\n"
                + "<p>CLONEKUN_LATEST versionCode=<b>5</b>&nbsp;versionName=0.4</p></body></html>");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_update, 0);
        // Lets the menu action show its checking dialog; the answer arrives later, hence the
        // await.
        idle();
        assertEquals("新しいバージョンがあるか確認しています…", message(dialog()).toString());
        assertEquals("いまのバージョン 0.4 が最新です。", message(await("最新です")).toString());
    }

    @Test
    public void aNewerVersionIsOfferedWithOrWithoutItsApk() {
        // In the JSON form, code 6 is above the running 5, so an offer follows. With an apk link,
        // both the update button and the open-page button show.
        serve(200, "{\"versionCode\": 6, \"versionName\": \"0.5\", \"apk\": \"" + PAGE + "app.apk\", \"notes\": \"速くなりました\"}");
        checkFromSettings();
        AlertDialog offer = await("新しいバージョンがあります");
        assertTrue(message(offer).toString().contains("新しいバージョン：0.5\n\n変わったところ：\n速くなりました\n"));
        assertEquals("アップデートする", offer.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("配布ページを開く", offer.getButton(BUTTON_NEUTRAL).getText().toString());

        // In the HTML form the offer shows number 7 from the second marker. Since only a page=
        // link is given, the open-page button is gone and the positive button opens that page.
        serve(200, "<p>CLONEKUN_LATEST versionCode=6</p><p>CLONEKUN_LATEST versionCode=7 page=" + PAGE + "v7</p>");
        Activity settings = checkFromSettings();
        AlertDialog pageOnly = await("新しいバージョンがあります");
        assertTrue(message(pageOnly).toString().contains("新しいバージョン：（番号 7）"));
        assertEquals(View.GONE, pageOnly.getButton(BUTTON_NEUTRAL).getVisibility());
        button(pageOnly, BUTTON_POSITIVE);
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PAGE + "v7", view.getDataString());
        // Leaving for the browser must set AppLock.expectReturn.
        assertTrue(AppLock.expectReturn);
    }

    @Test
    public void anUnreachableOrUnreadablePageOffersThePage() {
        // A 500 and a 200 page with no marker both end in the "could not check" dialog, whose
        // positive button opens PAGE itself.
        serve(500, "down");
        Activity settings = checkFromSettings();
        button(await("確認できませんでした"), BUTTON_POSITIVE);
        assertEquals(PAGE, shadowOf(settings).getNextStartedActivity().getDataString());
        serve(200, "<html>nothing here</html>");
        checkFromSettings();
        await("確認できませんでした");
    }

    /**
     * Gives the download's progress dialog, also when a quick download has already led on to the
     * install's.
     */
    private AlertDialog download(byte[] file, String sha256) {
        // The link's query has &amp; as written in HTML; the server serves the apk for any path
        // ending in .apk, whatever the query.
        apk = file;
        serve(200, "CLONEKUN_LATEST versionCode=6 apk=" + PAGE + "app.apk?v=6&amp;t=1 sha256=" + sha256);
        checkFromSettings();
        button(await("新しいバージョンがあります"), BUTTON_POSITIVE);
        AlertDialog progress = null;
        // Keeps the last match, so across repeated downloads in one test this is the newest
        // progress dialog.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (String.valueOf(message((AlertDialog) shown)).startsWith("ダウンロードしています…")) {
                progress = (AlertDialog) shown;
            }
        }
        return progress;
    }

    @Test
    public void aDownloadIsCheckedThenInstalledAndItsResultHandled() throws Exception {
        // 200,000 bytes opening with the zip signature P K pass the app's check. The 100 zero
        // bytes fail even with a correct hash, and the good file fails with the wrong hash.
        byte[] good = new byte[200_000];
        good[0] = 'P';
        good[1] = 'K';
        AlertDialog progress = download(good, hex(good));
        IntentSender committed = newSessionReceiver();
        waitUntil(() -> !progress.isShowing());
        // The dialog closes only after reaching 100%, and the installer session then names this
        // app's package.
        assertEquals("ダウンロードしています… 100%", message(progress).toString());
        assertEquals(app.getPackageName(), installer().getAllSessions().get(0).getAppPackageName());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action carries the system's confirm intent under EXTRA_INTENT, which the
        // app must start as is. A failure puts its status message first in the error dialog.
        status(committed, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        status(committed, PackageInstaller.STATUS_FAILURE, new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"));
        assertEquals("アップデートできませんでした", title(dialog()));
        assertTrue(message(dialog()).toString().startsWith("conflict\n\n"));

        download(good, hex(good));
        // An aborted install shows the canceled title rather than the failure dialog.
        status(newSessionReceiver(), PackageInstaller.STATUS_FAILURE_ABORTED, new Intent());
        assertEquals("キャンセルされました", title(dialog()));

        byte[] notApk = new byte[100];
        download(notApk, hex(notApk));
        button(await("ダウンロードできませんでした"), BUTTON_NEGATIVE);
        download(good, hex(notApk));
        await("ダウンロードできませんでした");
        // Only the two good downloads opened sessions; the 100-byte file and the hash mismatch
        // both fail before one, so the count stays 2.
        assertEquals(2, installer().getAllSessions().size());
    }

    @Test
    public void theUpdateIsGreetedOnceAndNeverOnAFirstInstall() {
        // With no stored lastVersionCode the run counts as a first install, so no toast appears.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(toast());
        // A stored 3 below the running 5 means an update: one toast, and the code is raised to 5,
        // so the third launch stays quiet.
        app.getSharedPreferences("ui", 0).edit().putInt("lastVersionCode", 3).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("バージョン 0.4 にアップデートしました", toast());
        org.robolectric.shadows.ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(toast());
        assertEquals(5, app.getSharedPreferences("ui", 0).getInt("lastVersionCode", 0));
    }
}
