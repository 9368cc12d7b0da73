/*
 * Drives LicenseActivity under Robolectric, covering these cases: no server, a newer server
 * agreement that is saved and shown, an older one that is ignored, error answers, the agree and
 * disagree buttons, and the agreement links. serve() starts an HTTPS MockWebServer with a freshly
 * issued certificate. It points the JVM trust-store properties at a temp store that holds that
 * certificate, and it sets the app's MAIN_DOMAIN meta-data to the server's port. tearDown undoes
 * the properties, the default handler and the server so that tests stay independent.
 */
package com.ixnorix.dalvevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.havefun.android.R;
import com.ixnorix.plugin.default_plugin.util.PluginInitializer;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {
    /**
     * URL prefix of the agreement pages shipped in the app's assets; expected URLs are built from
     * it.
     */
    private static final String BUNDLED = "file:///android_asset/flutter_assets/assets/html/";
    private MockWebServer server;
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        // Without clearing, a later test would keep trusting the store written for an earlier
        // test's server.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        // Null in tests that never call serve().
        if (server != null) server.shutdown();
    }

    /**
     * The layout becomes visible only once loading ends, so this polls up to 200 times with 50 ms
     * sleeps (about 10 s), idling the main looper each round, and fails if it is still hidden.
     */
    private static LicenseActivity launchAndWait() throws InterruptedException {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        View layout = activity.findViewById(R.id.license_layout);
        for (int i = 0; i < 200 && layout.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            // Robolectric's paused main looper runs posted tasks only when idled, so posted UI
            // updates would otherwise never happen.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, layout.getVisibility());
        return activity;
    }

    private static String shownPage(LicenseActivity activity) {
        // The shadow records the last URL handed to the WebView, which is how the tests see which
        // page was shown.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void unreachableServerShowsBundledAgreement() throws Exception {
        // No serve() here, and the test expects the bundled agreement1 page with version 1.
        LicenseActivity activity = launchAndWait();
        assertEquals(BUNDLED + "agreement1.html", shownPage(activity));
        assertEquals(1, activity.licenseVersion);
        assertEquals("我已仔细阅读并了解《用户服务协议》和《隐私政策》",
                ((TextView) activity.findViewById(R.id.check_text)).getText().toString());
    }

    /** Serves the agreements; those named in failing answer 404 with an error page. */
    private void serve(String agreement1, String failing) throws Exception {
        // The certificate names api.havefun.example as its subject alternative name, so a hostname
        // check for that name can pass.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("api.havefun.example").build();
        server = new MockWebServer();
        // false means the server speaks HTTPS directly rather than acting as a CONNECT proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String name = request.getRequestUrl().pathSegments().get(1);
                // failing is a plain substring test on a space-separated list: "agreement2
                // agreement3" sends those two a 404. Failing answers still carry a body.
                return new MockResponse().setResponseCode(failing.contains(name) ? 404 : 200).setBody(
                        name.equals("agreement1") ? agreement1 : "<p>" + name + " from server</p>");
            }
        });
        server.start();
        // An empty PKCS12 store holding only the server certificate, saved to a temp file with
        // password "secret".
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", certificate.certificate());
        File store = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(store)) {
            trust.store(out, "secret".toCharArray());
        }
        // These are the JSSE default trust-store properties, so the default TLS setup trusts the
        // mock server.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        Context context = RuntimeEnvironment.getApplication();
        // Setting MAIN_DOMAIN in the package's meta-data to havefun.example:<port> aims the
        // activity's requests at the mock server's port.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("MAIN_DOMAIN", "havefun.example:" + server.getPort());
    }

    @Test
    public void newerServerAgreementIsSavedAndShown() throws Exception {
        // The version=3 comment makes agreement1 newer than the bundled version 1.
        serve("<!-- version=3 -->\n<p>agreement1 from server</p>", "");
        File dir = RuntimeEnvironment.getApplication().getDir("flutter", Context.MODE_PRIVATE);
        Files.write(new File(dir, "agreement3.html").toPath(), "<p>a longer agreement3 from an earlier launch</p>".getBytes());
        LicenseActivity activity = launchAndWait();
        File saved = new File(activity.getDir("flutter", Context.MODE_PRIVATE), "agreement1.html");
        // A newer agreement is shown from the saved file in the app's flutter folder as a file:
        // URL, not from the bundle.
        assertEquals("file:" + saved.getPath(), shownPage(activity));
        assertEquals(3, activity.licenseVersion);
        assertEquals("<p>agreement3 from server</p>", new String(Files.readAllBytes(
                new File(saved.getParentFile(), "agreement3.html").toPath()), StandardCharsets.UTF_8));
        // takeRequest yields the first request, so agreement1 is fetched first, with the package
        // name as a query parameter.
        assertTrue(server.takeRequest().getPath().endsWith("/help/agreement1?package=com.havefun.android"));
        // Three requests: agreement1, then agreement2 and agreement3.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void olderServerAgreementKeepsBundledPages() throws Exception {
        // Version 0 is older than bundled 1: only agreement1 is requested and the bundled page
        // stays.
        serve("<!-- version=0 -->\n<p>old</p>", "");
        LicenseActivity activity = launchAndWait();
        assertEquals(BUNDLED + "agreement1.html", shownPage(activity));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void errorAnswersKeepBundledPages() throws Exception {
        // agreement1 is newer, but agreement2 and agreement3 answer 404; the links must still open
        // the bundled pages after three requests.
        serve("<!-- version=3 -->\n<p>new</p>", "agreement2 agreement3");
        LicenseActivity activity = launchAndWait();
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.check_text)).getText();
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(activity.findViewById(R.id.check_text));
            assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").startsWith(BUNDLED));
        }
        assertEquals(3, server.getRequestCount());

        // serve() replaces the server field and the trust-store properties, so the first server is
        // shut down here; tearDown shuts the second.
        server.shutdown();
        // A 404 for agreement1 itself, with an XML error body, leaves the bundled page and version
        // 1.
        serve("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html>Not Found</html>", "agreement1");
        activity = launchAndWait();
        assertEquals(BUNDLED + "agreement1.html", shownPage(activity));
        assertEquals(1, activity.licenseVersion);
    }

    @Test
    public void agreeNeedsTheTickedBox() throws Exception {
        LicenseActivity activity = launchAndWait();
        // Unticked box: a toast, an animation on check_layout, no activity started, and the
        // activity stays open.
        activity.findViewById(R.id.agreeButton).performClick();
        assertEquals("请先阅读用户服务协议和隐私政策，勾选后再同意", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.check_layout).getAnimation());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        ((CheckBox) activity.findViewById(R.id.check_box)).setChecked(true);
        // Ticked box: consent is stored in two preference files, the version as the string "1"
        // under the flutter. prefix. Crash reporting and the plugin are set up, MainActivity
        // starts and this one finishes.
        activity.findViewById(R.id.agreeButton).performClick();
        assertTrue(activity.getSharedPreferences("android_license", Context.MODE_PRIVATE).getBoolean("has_agree_license", false));
        SharedPreferences flutter = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        assertEquals("1", flutter.getString("flutter.userlicense.version", null));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertEquals("bugly-app-id", CrashReport.getAppId());
        assertTrue(PluginInitializer.isInitialized());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeCloses() throws Exception {
        LicenseActivity activity = launchAndWait();
        // Disagreeing only closes; no consent is stored.
        activity.findViewById(R.id.disagreeButton).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(activity.getSharedPreferences("android_license", Context.MODE_PRIVATE).getBoolean("has_agree_license", false));
    }

    @Test
    public void linksOpenTheAgreementPages() throws Exception {
        LicenseActivity activity = launchAndWait();
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.check_text)).getText();
        // Two spans in text order: user agreement opens agreement2.html, privacy policy opens
        // agreement3.html, each in WebViewActivity with a title.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[][] expected = {{"用户服务协议", "agreement2.html"}, {"隐私政策", "agreement3.html"}};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(activity.findViewById(R.id.check_text));
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(expected[i][0], page.getStringExtra("title"));
            assertEquals(BUNDLED + expected[i][1], page.getStringExtra("url"));
        }
        WebView webView = activity.findViewById(R.id.webView);
        // The WebView's client intercepts the bare link "agreement3" (returns true) and opens the
        // privacy-policy page instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "agreement3"));
        assertEquals("隐私政策", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));
    }
}
