/*
 * Robolectric tests that launch MainActivity and check the privacy-policy dialog it shows, mostly
 * through that dialog's WebView and WebViewClient. Each test points PublisherSite at a folder of
 * pages, builds the activity, then takes the WebView out of the view tree by its child position.
 * The tests call the client's shouldInterceptRequest and shouldOverrideUrlLoading directly, so
 * they see the rewritten HTML and each link decision without any page being rendered. Tests that
 * supply their own page write p.html into a temporary folder made for each test, and the server
 * returns that file for the privacy address.
 */
package com.wk.xhmswz.xdyx.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.wk.xhmswz.xdyx.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import publisher.PublisherSite;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyDialogTest {
    /**
     * PublisherSite answers mu=p with p.html and mu=y with y.html, taken from the folder last
     * passed to serve.
     */
    private static final String PRIVACY = "https://publisher.example/page/index?mu=p";
    private static final String AGREEMENT = "https://publisher.example/page/index?mu=y";
    /**
     * Links to OLD_AD_POLICY are expected to be replaced by AD_POLICY, both inside rewritten pages
     * and when the link is followed.
     */
    private static final String OLD_AD_POLICY = "https://www.233leyuan.com/dsfsdk.html";
    private static final String AD_POLICY = "https://doc.233leyuan.com/protocol/"
            + "233%E4%B9%90%E5%9B%AD%E5%B9%BF%E5%91%8ASDK%E9%9A%90%E7%A7%81%E6%94%BF%E7%AD%96.html";
    /**
     * The client's error page must contain this text whenever a page can't be fetched or its
     * article can't be cut out.
     */
    private static final String FAILURE = "暂时无法加载协议";

    /**
     * JUnit gives each test a new empty folder, so a test that serves it starts with every page
     * answering 404.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Starts the app with the stand-in serving the folder; returns the shown dialog's WebView. */
    private static WebView start(Path pages) throws IOException {
        // The server starts only on the first call in a JVM, and later calls just switch the
        // folder, so this must run before the activity builds its dialog.
        PublisherSite.serve(pages);
        Robolectric.buildActivity(MainActivity.class).setup();
        // setup() runs onCreate, which shows the dialog, so the latest dialog is the privacy one.
        return webViewOf(ShadowDialog.getLatestDialog());
    }

    private static WebView startWithSamplePages() throws IOException {
        return start(Paths.get("stubs", "publisher"));
    }

    private static LinearLayout rootOf(Dialog dialog) {
        // The content frame holds a single root LinearLayout. The back button is its child 0 and
        // the WebView is child 1, and webViewOf relies on that order.
        return (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webViewOf(Dialog dialog) {
        return (WebView) rootOf(dialog).getChildAt(1);
    }

    private static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    private static String read(WebResourceResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            byte[] chunk = new byte[8192];
            // Copies the stream in 8 KiB chunks until read returns -1 at end of stream, and the
            // try block closes the response stream.
            for (int n; (n = in.read(chunk)) != -1; ) out.write(chunk, 0, n);
        }
        // Decodes as UTF-8, the encoding the privacy response declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Serves the page as the privacy page and returns what the dialog's client makes of it. */
    private String privacy(WebView webView, byte[] page) throws IOException {
        // Each call overwrites the privacy page, so one test can try several bodies against the
        // same dialog.
        Files.write(folder.getRoot().toPath().resolve("p.html"), page);
        return read(client(webView).shouldInterceptRequest(webView, PRIVACY));
    }

    private String privacy(WebView webView, String page) throws IOException {
        return privacy(webView, page.getBytes(StandardCharsets.UTF_8));
    }

    @Test public void launchShowsFullScreenDialogLoadingPrivacyPage() throws IOException {
        WebView webView = startWithSamplePages();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // -1 is MATCH_PARENT, so the dialog window fills the screen in both directions.
        assertEquals(-1, dialog.getWindow().getAttributes().width);
        assertEquals(-1, dialog.getWindow().getAttributes().height);
        LinearLayout root = rootOf(dialog);
        assertEquals(LinearLayout.VERTICAL, root.getOrientation());
        assertEquals("返回", ((Button) root.getChildAt(0)).getText().toString());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
        // A height of zero with weight 1 lets the WebView take all the vertical space left under
        // the back button.
        assertEquals(0, params.height);
        assertEquals(1f, params.weight, 0f);
        // File, content and JavaScript access are all expected to be off for the publisher's
        // pages. Only the official-policy dialog tested below turns JavaScript on.
        assertFalse(webView.getSettings().getAllowFileAccess());
        assertFalse(webView.getSettings().getAllowContentAccess());
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        assertEquals(PRIVACY, shadowOf(webView).getLastLoadedUrl());
        assertEquals(34, RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion);
    }

    @Test public void privacyPageIsCutOutAndRewritten() throws IOException {
        WebView webView = startWithSamplePages();
        WebResourceResponse response = client(webView).shouldInterceptRequest(webView, PRIVACY);
        assertEquals("text/html", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        String html = read(response);
        // The injected policy blocks every resource except inline styles, so scripts, images and
        // frames inside the cut-out article can't load.
        assertTrue(html.contains("<meta http-equiv=\"Content-Security-Policy\" content=\""
                + "default-src 'none'; style-src 'unsafe-inline'\">"));
        assertTrue(html.contains("<h1>隐私政策</h1>"));
        assertTrue(html.contains("<div class=\"section\">"));
        assertFalse(html.contains("站点导航"));
        assertFalse(html.contains("版权所有"));
        // Each old ad-policy link now names AD_POLICY, whether it is in a double-quoted href, a
        // single-quoted href, or the link after the label text.
        assertFalse(html.contains(OLD_AD_POLICY));
        assertTrue(html.contains("href=\"" + AD_POLICY + "\""));
        assertTrue(html.contains("href='" + AD_POLICY + "'"));
        assertTrue(html.contains("隐私政策链接：<a href=\"" + AD_POLICY + "\">"));
    }

    @Test public void userAgreementLoadsAndIsCutOut() throws IOException {
        WebView webView = startWithSamplePages();
        // Returning false leaves the agreement to load in the same WebView, where it is cut out
        // the same way as the privacy page.
        assertFalse(client(webView).shouldOverrideUrlLoading(webView, AGREEMENT));
        String html = read(client(webView).shouldInterceptRequest(webView, AGREEMENT));
        assertTrue(html.contains("<h1>用户协议</h1>"));
        assertFalse(html.contains("站点导航"));
    }

    @Test public void loadFailureOffersReload() throws IOException {
        // The empty folder makes the stand-in answer 404.
        WebView webView = start(folder.getRoot().toPath());
        String html = read(client(webView).shouldInterceptRequest(webView, PRIVACY));
        assertTrue(html.contains(FAILURE));
        // The error page links back to the address that failed, so tapping it retries the same
        // request.
        assertTrue(html.contains("<a href=\"" + PRIVACY + "\">重新加载</a>"));
        // An address the client doesn't know, here mu=x, gets null and is left to the WebView.
        assertNull(client(webView).shouldInterceptRequest(
                webView, "https://publisher.example/page/index?mu=x"));
    }

    @Test public void adPolicyLinksStackOfficialDialog() throws IOException {
        WebView webView = startWithSamplePages();
        WebViewClient client = client(webView);
        // Returning true means the client handled the link itself. It stacks a second dialog whose
        // WebView runs JavaScript and loads AD_POLICY rather than the old address.
        assertTrue(client.shouldOverrideUrlLoading(webView, OLD_AD_POLICY));
        WebView official = webViewOf(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(official.getSettings().getJavaScriptEnabled());
        assertEquals(AD_POLICY, shadowOf(official).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, AD_POLICY));
        // There are three dialogs: the privacy one plus one for each ad-policy link followed, so
        // the old address and the current one each open a dialog.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        // The mailto link is consumed but opens no dialog, as the unchanged count below shows.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@publisher.example"));
        // The old host with another path is an ordinary web link.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.233leyuan.com/about.html"));
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test public void officialModeKeepsToAllowedPaths() throws IOException {
        WebView webView = startWithSamplePages();
        client(webView).shouldOverrideUrlLoading(webView, AD_POLICY);
        WebView official = webViewOf(ShadowDialog.getLatestDialog());
        WebViewClient client = client(official);
        // The official dialog's client lets its WebView navigate only to AD_POLICY here. Other
        // hosts and plain http on the same host are blocked.
        assertTrue(client.shouldOverrideUrlLoading(official, "https://example.com/"));
        assertTrue(client.shouldOverrideUrlLoading(official, "http://doc.233leyuan.com/protocol/a.html"));
        assertFalse(client.shouldOverrideUrlLoading(official, AD_POLICY));
        // Assets on the policy host and the policy page itself pass through as null. Other paths
        // on that host, and assets on other hosts, get an empty text/plain reply instead of a
        // network fetch.
        assertNull(client.shouldInterceptRequest(official, "https://doc.233leyuan.com/assets/a.js"));
        assertNull(client.shouldInterceptRequest(official, AD_POLICY));
        for (String url : Arrays.asList("https://doc.233leyuan.com/api/track",
                "https://example.com/assets/a.js")) {
            WebResourceResponse empty = client.shouldInterceptRequest(official, url);
            assertEquals("text/plain", empty.getMimeType());
            assertEquals("", read(empty));
        }
    }

    @Test public void backWalksHistoryThenClosesAndDestroys() throws IOException {
        WebView webView = startWithSamplePages();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With two history entries the first click goes back one step. The second click finds no
        // earlier page and closes the dialog.
        shadowOf(webView).pushEntryToHistory(PRIVACY);
        shadowOf(webView).pushEntryToHistory(AGREEMENT);
        Button back = (Button) rootOf(dialog).getChildAt(0);
        back.performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        back.performClick();
        // Idling the main looper runs any queued work before the dismissal, the detaching and the
        // destroy call are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test public void articleIsFoundByClassAndCutByCountingDivTags() throws IOException {
        WebView webView = start(folder.getRoot().toPath());
        // Other attributes around a single-quoted class; <divider> is not a div.
        String html = privacy(webView, "<div id='x'>head</div>"
                + "<div id=a class='about-html about-html__xy' data-x=1>A<divider>B</div>C");
        // Depth goes to 1 at the article tag, stays at 1 past <divider>, and drops to 0 at the
        // first </div>. The body therefore keeps A<divider>B, while the head div and the trailing
        // C are dropped.
        assertTrue(html.contains("<body>A<divider>B</body>"));
    }

    @Test public void unclosedOrMissingArticleFails() throws IOException {
        WebView webView = start(folder.getRoot().toPath());
        // The inner </div> closes only the inner div, which leaves the depth at 1 when the input
        // ends. The article never closes, so the error page is shown.
        assertTrue(privacy(webView,
                "<div class=\"about-html about-html__xy\">A<div>B</div>").contains(FAILURE));
        // The agreement's article is not the privacy page's.
        assertTrue(privacy(webView,
                "<div class=\"about-html about-html__up\">A</div>").contains(FAILURE));
    }

    @Test public void bodyOfTwoMebibytesLoadsAndOneByteMoreFails() throws IOException {
        WebView webView = start(folder.getRoot().toPath());
        byte[] article = "<div class=\"about-html about-html__xy\">A</div>"
                .getBytes(StandardCharsets.UTF_8);
        // 2,097,152 bytes is 2 × 1024 × 1024, exactly 2 MiB. The article sits at the start and
        // spaces pad the rest.
        byte[] page = new byte[2_097_152];
        Arrays.fill(page, (byte) ' ');
        System.arraycopy(article, 0, page, 0, article.length);
        assertTrue(privacy(webView, page).contains("<body>A</body>"));
        // One byte past the limit fails the whole load rather than cutting the body short.
        assertTrue(privacy(webView, Arrays.copyOf(page, page.length + 1)).contains(FAILURE));
    }
}
