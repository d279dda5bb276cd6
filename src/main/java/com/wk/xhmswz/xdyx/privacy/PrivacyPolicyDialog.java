/*
 * Displays policy documents in a full-screen dialog that holds a back button above a WebView. In
 * the default mode, requests for the two publisher pages are intercepted. Each page is fetched,
 * the wanted article div is cut out by counting nested div tags, and links to an older ad-SDK
 * policy address are rewritten. The result is wrapped in a minimal page with a restrictive
 * Content-Security-Policy. Opening the ad-SDK policy stacks a second dialog in official mode,
 * which enables JavaScript but loads only allowed paths on one https host. Each dialog destroys
 * its WebView when dismissed.
 */
package com.wk.xhmswz.xdyx.privacy;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shows the published policy documents; the publisher's pages are fetched in-app and reduced to their article. */
public final class PrivacyPolicyDialog {
    /**
     * Matched against requested URLs by exact string equality, so this must equal the requested
     * URL character for character.
     */
    private static final String AGREEMENT_URL =
            "https://publisher.example/page/index?mu=y";
    private static final String PRIVACY_URL =
            "https://publisher.example/page/index?mu=p";
    /**
     * Recognised by host and path in PolicyClient and rewritten inside the extracted article text.
     */
    private static final String OLD_AD_POLICY =
            "https://www.233leyuan.com/dsfsdk.html";
    /**
     * The path is percent-encoded; PolicyClient compares it through Uri.getPath(), which decodes
     * both sides the same way.
     */
    private static final String AD_POLICY_URL =
            "https://doc.233leyuan.com/protocol/"
                    + "233%E4%B9%90%E5%9B%AD%E5%B9%BF%E5%91%8ASDK%E9%9A%90%E7%A7%81"
                    + "%E6%94%BF%E7%AD%96.html";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * The word boundary keeps longer tag names such as <divider> from being counted as div tags.
     */
    private static final Pattern DIV_TAG =
            Pattern.compile("</?div\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    private PrivacyPolicyDialog() {}

    /**
     * Opens the publisher mode.
     */
    public static void show(Context context) {
        showDocument(context, false);
    }

    private static void showDocument(Context context, boolean official) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar);
        final WebView webView = new WebView(context);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        // Publisher-mode pages are built locally and their CSP blocks scripts anyway.
        webView.getSettings().setJavaScriptEnabled(official);
        webView.setWebViewClient(official ? new OfficialPolicyClient() : new PolicyClient());
        Button close = new Button(context);
        close.setText("返回");
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Walks the WebView history first, so after following a link a tap returns to the
                // previous page, and the dialog closes only when no history is left.
                if (webView.canGoBack()) webView.goBack(); else dialog.dismiss();
            }
        });
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the WebView fill all space below the button.
        root.addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                // The WebView is stopped and detached from its parent before destroy() is called.
                webView.stopLoading();
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
            }
        });
        dialog.show();
        // Set after show(), when the window exists, so the dialog covers the whole screen.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.loadUrl(official ? AD_POLICY_URL : PRIVACY_URL);
    }

    private static final class PolicyClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // && binds tighter than ||, so this reads as (old host and old path) or (documentation
            // host and ad policy path). Either match stacks an official dialog, and returning true
            // cancels the navigation here.
            if ("www.233leyuan.com".equalsIgnoreCase(uri.getHost())
                    && "/dsfsdk.html".equals(uri.getPath())
                    || "doc.233leyuan.com".equalsIgnoreCase(uri.getHost())
                    && Uri.parse(AD_POLICY_URL).getPath()
                    .equals(uri.getPath())) {
                showDocument(view.getContext(), true);
                return true;
            }
            // Returning true cancels any scheme other than http or https, such as mailto:; web
            // links keep loading in this WebView.
            String scheme = uri.getScheme();
            return !"https".equalsIgnoreCase(scheme)
                    && !"http".equalsIgnoreCase(scheme);
        }

        @Override public WebResourceResponse shouldInterceptRequest(
                WebView view, String url) {
            boolean agreement = AGREEMENT_URL.equals(url);
            // Null lets the WebView load every other request normally.
            if (!agreement && !PRIVACY_URL.equals(url)) return null;
            try {
                String html = fetch(url);
                // The agreement page uses the "up" article class and the privacy page uses "xy".
                String body = extractArticle(html, agreement ? "up" : "xy");
                // Rewrites double-quoted and single-quoted hrefs, then turns a plain-text label
                // followed by the bare old address into a link.
                body = body.replace(
                        "href=\"" + OLD_AD_POLICY + "\"",
                        "href=\"" + AD_POLICY_URL + "\"").replace(
                        "href='" + OLD_AD_POLICY + "'",
                        "href='" + AD_POLICY_URL + "'").replace(
                        "隐私政策链接：" + OLD_AD_POLICY,
                        "隐私政策链接：<a href=\"" + AD_POLICY_URL
                                + "\">233乐园广告SDK隐私政策</a>");
                return response(body);
            } catch (IOException ex) {
                // The retry link is an https navigation to the same URL, so it passes
                // shouldOverrideUrlLoading and is intercepted again, repeating the fetch.
                return response("<p>暂时无法加载协议，请检查网络。</p>"
                        + "<p><a href=\"" + url + "\">重新加载</a></p>");
            }
        }
    }

    private static final class OfficialPolicyClient extends WebViewClient {
        private boolean isOfficialHost(Uri uri) {
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "doc.233leyuan.com".equalsIgnoreCase(uri.getHost());
        }

        @Override public boolean shouldOverrideUrlLoading(
                WebView view, String url) {
            // Navigation off the official host is cancelled rather than opened elsewhere.
            return !isOfficialHost(Uri.parse(url));
        }

        @Override public WebResourceResponse shouldInterceptRequest(
                WebView view, String url) {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            // Any other subresource receives an empty text/plain body instead of being fetched.
            if (isOfficialHost(uri) && path != null
                    && (path.startsWith("/assets/")
                    || path.startsWith("/protocol/"))) return null;
            return new WebResourceResponse("text/plain", "UTF-8",
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty(
                    "User-Agent", "Mozilla/5.0 Android " + Build.VERSION.RELEASE);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Could not load the published policy");
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The 2 MiB limit (2 × 1024 × 1024) is checked before each write, so a body of
                    // exactly 2,097,152 bytes passes and one more byte fails.
                    if (buffer.size() + read > 2_097_152) {
                        throw new IOException("Policy document exceeds the maximum size");
                    }
                    buffer.write(chunk, 0, read);
                }
                // Decoded as UTF-8 whatever the response headers say.
                return new String(buffer.toByteArray(), UTF8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String extractArticle(String html, String article) throws IOException {
        // The class attribute must hold exactly these two classes in this order; other attributes
        // may come before or after it.
        Matcher start = Pattern.compile(
                "<div\\b[^>]*\\bclass=[\"']about-html about-html__"
                        + article + "[\"'][^>]*>",
                Pattern.CASE_INSENSITIVE).matcher(html);
        if (!start.find()) throw new IOException("Published policy article was missing");
        Matcher tags = DIV_TAG.matcher(html);
        // Scanning starts after the opening tag at depth 1. For "<div class='about-html
        // about-html__xy'>A<div>B</div>C</div>", the inner tag raises the depth to 2. The first
        // </div> brings it back to 1 and the second to 0, which returns "A<div>B</div>C".
        tags.region(start.end(), html.length());
        int depth = 1;
        while (tags.find()) {
            depth += tags.group().startsWith("</") ? -1 : 1;
            if (depth == 0) return html.substring(start.end(), tags.start());
        }
        // Reached when the tags run out before the depth returns to 0.
        throw new IOException("Published policy article was incomplete");
    }

    private static WebResourceResponse response(String article) {
        // default-src 'none' blocks scripts, images and other subresources in the fetched article;
        // only inline styles may apply.
        String html = "<!doctype html><html lang=\"zh-CN\"><head>"
                + "<meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width,initial-scale=1\">"
                + "<meta http-equiv=\"Content-Security-Policy\" content=\""
                + "default-src 'none'; style-src 'unsafe-inline'\">"
                + "<style>body{margin:1rem;color:#222;background:#fff;line-height:1.6;"
                + "overflow-wrap:anywhere}a{color:#145bc3;text-decoration:underline}</style>"
                + "</head><body>" + article + "</body></html>";
        return new WebResourceResponse("text/html", "UTF-8",
                new ByteArrayInputStream(html.getBytes(UTF8)));
    }
}
