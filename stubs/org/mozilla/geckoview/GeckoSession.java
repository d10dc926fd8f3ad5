// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: GeckoSession, its delegates
// (navigation, progress, content, permission, prompt) and their types, written from the project's
// callers.
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;

import java.io.Closeable;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A browsing session: a history of pages opened on a runtime.
 *
 * A load (loadUri after the navigation delegate's onLoadRequest allows it; goBack, goForward,
 * reload and restoreState go without asking) reads an http(s) page over the network on a
 * background thread; other addresses are empty pages. Its reports then come on the main looper,
 * in one go: onPageStart, onLoadError (failed loads only), onLocationChange, onCanGoBack,
 * onCanGoForward, onSecurityChange (http(s) pages that were read), onTitleChange,
 * onProgressChange(100) (loads that did not fail), onPageStop(success) and onSessionStateChange.
 * A failed load still becomes the current history entry, as an error page with no text.
 * A response with a "Content-Disposition: attachment" header is not shown: it goes to the content
 * delegate's onExternalResponse (body still open) and nothing else is reported. A newer load,
 * stop() or close() drops a load still in flight.
 */
public class GeckoSession {
    private final GeckoSessionSettings settings;
    private final SessionFinder finder = new SessionFinder(this);
    private final WebExtension.SessionController webExtensionController =
            new WebExtension.SessionController(this);
    private GeckoRuntime runtime;
    private volatile boolean open;
    private boolean active = true;

    private NavigationDelegate navigationDelegate;
    private ProgressDelegate progressDelegate;
    private ContentDelegate contentDelegate;
    private PromptDelegate promptDelegate;
    private PermissionDelegate permissionDelegate;

    private final List<Entry> history = new ArrayList<>();
    private int index = -1;
    private final AtomicInteger loadId = new AtomicInteger();

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings != null ? settings : new GeckoSessionSettings();
    }

    // --- opening and closing ---------------------------------------------------------------

    public void open(GeckoRuntime runtime) {
        if (open) throw new IllegalStateException("The session is already open");
        this.runtime = runtime;
        open = true;
    }

    /** Closes the session: loads in flight are dropped and the history is gone. */
    public void close() {
        open = false;
        loadId.incrementAndGet();
        history.clear();
        index = -1;
        finder.clear();
    }

    public boolean isOpen() {
        return open;
    }

    // --- settings and parts ----------------------------------------------------------------

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    public SessionFinder getFinder() {
        return finder;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return webExtensionController;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public ProgressDelegate getProgressDelegate() {
        return progressDelegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    public PermissionDelegate getPermissionDelegate() {
        return permissionDelegate;
    }

    // --- navigation ------------------------------------------------------------------------

    /**
     * Asks the navigation delegate's onLoadRequest (no delegate or a null answer allows) and,
     * once it allows, loads the address as a new history entry. Does nothing on a closed session.
     */
    public void loadUri(String uri) {
        if (!open) return;
        NavigationDelegate navigation = navigationDelegate;
        GeckoResult<AllowOrDeny> decision = navigation == null ? null
                : navigation.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri, false));
        if (decision == null) {
            navigate(uri, -1);
            return;
        }
        decision.accept(answer -> {
            if (answer == AllowOrDeny.ALLOW) navigate(uri, -1);
        }, error -> {
        });
    }

    /** Replaces the history with the state's entries and loads its current one. */
    public void restoreState(SessionState state) {
        if (!open) return;
        loadId.incrementAndGet();
        history.clear();
        for (int i = 0; i < state.uris.size(); i++) {
            history.add(new Entry(state.uris.get(i), state.titles.get(i)));
        }
        index = state.index;
        finder.clear();
        if (index >= 0) navigate(history.get(index).uri, index);
    }

    public void goBack() {
        if (!open || index <= 0) return;
        navigate(history.get(index - 1).uri, index - 1);
    }

    public void goForward() {
        if (!open || index < 0 || index >= history.size() - 1) return;
        navigate(history.get(index + 1).uri, index + 1);
    }

    /** Loads the current entry again. */
    public void reload() {
        if (!open || index < 0) return;
        navigate(history.get(index).uri, index);
    }

    /** Drops the load in flight, if any. */
    public void stop() {
        loadId.incrementAndGet();
    }

    /** Reports full screen off to the content delegate. */
    public void exitFullScreen() {
        if (!open) return;
        ContentDelegate content = contentDelegate;
        if (content != null) content.onFullScreen(this, false);
    }

    /** Reports the current state to the progress delegate at once. */
    public void flushSessionState() {
        if (!open) return;
        ProgressDelegate progress = progressDelegate;
        if (progress != null) progress.onSessionStateChange(this, currentState());
    }

    /** The text of the current page, for the finder. */
    String pageText() {
        return index >= 0 && index < history.size() ? history.get(index).text : "";
    }

    private SessionState currentState() {
        List<String> uris = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (Entry entry : history) {
            uris.add(entry.uri);
            titles.add(entry.title);
        }
        return new SessionState(uris, titles, index);
    }

    /** Starts a load; target is the history entry it lands on, or -1 for a new entry. */
    private void navigate(String uri, int target) {
        if (!open) return;
        int id = loadId.incrementAndGet();
        if (isHttp(uri)) {
            String userAgent = settings.userAgent();
            GeckoWebExecutor.NETWORK.execute(() -> {
                Page page = readPage(uri, userAgent);
                GeckoWebExecutor.postToMain(() -> finish(id, uri, target, page));
            });
        } else {
            Page page = new Page(uri);
            String scheme = Uri.parse(uri).getScheme();
            if (scheme == null || scheme.isEmpty()) {
                page.error = new WebRequestError(WebRequestError.ERROR_MALFORMED_URI, WebRequestError.CATEGORY_URI);
            }
            GeckoWebExecutor.postToMain(() -> finish(id, uri, target, page));
        }
    }

    /** Reports a finished load on the main thread, unless a newer load, stop or close came first. */
    private void finish(int id, String requested, int target, Page page) {
        if (id != loadId.get() || !open) {
            if (page.download != null) closeQuietly(page.download.body);
            return;
        }
        if (page.download != null) {
            ContentDelegate content = contentDelegate;
            if (content != null) content.onExternalResponse(this, page.download);
            else closeQuietly(page.download.body);
            return;
        }
        boolean success = page.error == null;
        if (progressDelegate != null) progressDelegate.onPageStart(this, requested);
        if (!success && navigationDelegate != null) navigationDelegate.onLoadError(this, page.url, page.error);

        if (target >= 0 && target < history.size()) {
            index = target;
        } else {
            while (history.size() > index + 1) history.remove(history.size() - 1);
            history.add(new Entry(page.url, ""));
            index = history.size() - 1;
        }
        Entry entry = history.get(index);
        entry.uri = page.url;
        entry.title = page.title;
        entry.text = page.text;
        finder.clear();

        if (navigationDelegate != null) {
            navigationDelegate.onLocationChange(this, page.url,
                    runtime.getStorageController().permissionsFor(page.url, settings.getUsePrivateMode()), false);
            navigationDelegate.onCanGoBack(this, index > 0);
            navigationDelegate.onCanGoForward(this, index < history.size() - 1);
        }
        if (progressDelegate != null && page.security != null) progressDelegate.onSecurityChange(this, page.security);
        if (contentDelegate != null) contentDelegate.onTitleChange(this, page.title);
        if (progressDelegate != null) {
            if (success) progressDelegate.onProgressChange(this, 100);
            progressDelegate.onPageStop(this, success);
            progressDelegate.onSessionStateChange(this, currentState());
        }
    }

    private static boolean isHttp(String uri) {
        String lower = uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    // --- reading pages ---------------------------------------------------------------------

    private static final class Entry {
        String uri;
        String title;
        String text = "";

        Entry(String uri, String title) {
            this.uri = uri;
            this.title = title;
        }
    }

    /** What a load found: a page (with its title and text), a download, or an error. */
    private static final class Page {
        String url;
        String title = "";
        String text = "";
        ProgressDelegate.SecurityInformation security;
        WebRequestError error;
        WebResponse download;

        Page(String url) {
            this.url = url;
        }
    }

    private static final Pattern TITLE = Pattern.compile("(?is)<title\\b[^>]*>(.*?)</title\\s*>");
    private static final Pattern CHARSET = Pattern.compile("(?i)charset\\s*=\\s*\"?([^\";\\s]+)");
    private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

    /** Runs on a network thread. */
    private static Page readPage(String uri, String userAgent) {
        Page page = new Page(uri);
        HttpURLConnection connection = null;
        boolean keepOpen = false;
        try {
            connection = GeckoWebExecutor.open(uri, userAgent);
            WebResponse response = GeckoWebExecutor.respond(connection);
            page.url = response.uri;
            String disposition = response.headers.get("Content-Disposition");
            if (disposition != null && disposition.trim().toLowerCase(Locale.ROOT).startsWith("attachment")) {
                page.download = response;
                keepOpen = true;
                return page;
            }
            page.security = security(connection, response.uri);
            String html = "";
            if (response.body != null) {
                try (InputStream body = response.body) {
                    html = new String(body.readAllBytes(), charset(response.headers.get("Content-Type")));
                }
            }
            page.title = titleOf(html);
            page.text = textOf(html);
        } catch (Exception error) {
            page.error = GeckoWebExecutor.toError(error);
            page.title = "";
            page.text = "";
            page.security = null;
        } finally {
            if (connection != null && !keepOpen) connection.disconnect();
        }
        return page;
    }

    private static ProgressDelegate.SecurityInformation security(HttpURLConnection connection, String url) {
        String host = Uri.parse(url).getHost();
        if (!(connection instanceof HttpsURLConnection)) {
            return new ProgressDelegate.SecurityInformation(false, false, host, null, 0, 0);
        }
        X509Certificate certificate = null;
        try {
            Certificate[] chain = ((HttpsURLConnection) connection).getServerCertificates();
            if (chain.length > 0 && chain[0] instanceof X509Certificate) certificate = (X509Certificate) chain[0];
        } catch (Exception ignored) {
            // No certificate to report.
        }
        // isException and both mixed content states are fixed at false and 0 here; GeckoView
        // reports them from the actual load.
        return new ProgressDelegate.SecurityInformation(true, false, host, certificate, 0, 0);
    }

    private static Charset charset(String contentType) {
        if (contentType != null) {
            Matcher matcher = CHARSET.matcher(contentType);
            if (matcher.find()) {
                try {
                    return Charset.forName(matcher.group(1));
                } catch (Exception ignored) {
                    // Unknown charset: read as UTF-8.
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static String titleOf(String html) {
        Matcher matcher = TITLE.matcher(html);
        return matcher.find() ? decode(matcher.group(1)).replaceAll("\\s+", " ").trim() : "";
    }

    /** The page's visible text: no head, scripts, styles or comments; tags between blocks become spaces. */
    private static String textOf(String html) {
        String text = html.replaceAll("(?s)<!--.*?-->", " ");
        text = text.replaceAll("(?is)<(head|script|style|title|template)\\b[^>]*>.*?</\\1\\s*>", " ");
        text = text.replaceAll("(?i)</?(a|abbr|b|bdi|bdo|cite|code|dfn|em|font|i|kbd|mark|q|s|samp|small|span"
                + "|strong|sub|sup|time|u|var)\\b[^>]*>", "");
        text = text.replaceAll("(?s)<[^>]*>", " ");
        return decode(text).replaceAll("\\s+", " ").trim();
    }

    private static String decode(String text) {
        Matcher matcher = ENTITY.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement;
            try {
                if (name.startsWith("#x") || name.startsWith("#X")) {
                    replacement = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                } else if (name.startsWith("#")) {
                    replacement = new String(Character.toChars(Integer.parseInt(name.substring(1))));
                } else {
                    switch (name) {
                        case "amp": replacement = "&"; break;
                        case "lt": replacement = "<"; break;
                        case "gt": replacement = ">"; break;
                        case "quot": replacement = "\""; break;
                        case "apos": replacement = "'"; break;
                        case "nbsp": replacement = " "; break;
                        default: replacement = matcher.group(); break;
                    }
                }
            } catch (IllegalArgumentException badNumber) {
                replacement = matcher.group();
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
            // Nothing left to do with it.
        }
    }

    // --- state and find results ------------------------------------------------------------

    /** The session's history (addresses and titles) and its current entry, as a JSON string. */
    public static class SessionState {
        private final List<String> uris;
        private final List<String> titles;
        private final int index;

        SessionState(List<String> uris, List<String> titles, int index) {
            this.uris = uris;
            this.titles = titles;
            this.index = index;
        }

        /** The state written by toString, or null when the text is not one. */
        public static SessionState fromString(String state) {
            try {
                JSONObject json = new JSONObject(state);
                JSONArray entries = json.getJSONArray("entries");
                int index = json.getInt("index");
                if (entries.length() == 0 ? index != -1 : index < 0 || index >= entries.length()) return null;
                List<String> uris = new ArrayList<>();
                List<String> titles = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    uris.add(entry.getString("uri"));
                    titles.add(entry.optString("title", ""));
                }
                return new SessionState(uris, titles, index);
            } catch (Exception notAState) {
                return null;
            }
        }

        @Override
        public String toString() {
            try {
                JSONArray entries = new JSONArray();
                for (int i = 0; i < uris.size(); i++) {
                    entries.put(new JSONObject().put("uri", uris.get(i)).put("title", titles.get(i)));
                }
                return new JSONObject().put("index", index).put("entries", entries).toString();
            } catch (Exception cannotHappen) {
                throw new IllegalStateException(cannotHappen);
            }
        }
    }

    /** What a find found: whether, which match (from 1), how many, and whether it wrapped. */
    public static class FinderResult {
        public final boolean found;
        public final int current;
        public final int total;
        public final boolean wrapped;

        public FinderResult(boolean found, int current, int total, boolean wrapped) {
            this.found = found;
            this.current = current;
            this.total = total;
            this.wrapped = wrapped;
        }
    }

    // --- delegates -------------------------------------------------------------------------

    /** Navigation events. The engine calls these on the main thread. */
    public interface NavigationDelegate {
        default void onLocationChange(GeckoSession session, String url,
                                      List<PermissionDelegate.ContentPermission> perms, boolean hasUserGesture) {
        }

        default void onCanGoBack(GeckoSession session, boolean canGoBack) {
        }

        default void onCanGoForward(GeckoSession session, boolean canGoForward) {
        }

        /** Null allows the load. */
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
            return null;
        }

        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }

        /** A load about to start. */
        class LoadRequest {
            public final String uri;
            public final boolean hasUserGesture;

            public LoadRequest(String uri, boolean hasUserGesture) {
                this.uri = uri;
                this.hasUserGesture = hasUserGesture;
            }
        }
    }

    /** Load progress and session state. The engine calls these on the main thread. */
    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {
        }

        default void onPageStop(GeckoSession session, boolean success) {
        }

        default void onProgressChange(GeckoSession session, int progress) {
        }

        default void onSecurityChange(GeckoSession session, SecurityInformation securityInfo) {
        }

        default void onSessionStateChange(GeckoSession session, SessionState sessionState) {
        }

        /**
         * A page's connection: secure or not, a certificate exception or not, its host, the
         * server's certificate, and the mixed content state of active and passive content
         * (0 unknown, 1 blocked, 2 loaded).
         */
        class SecurityInformation {
            public final boolean isSecure;
            public final boolean isException;
            public final String host;
            public final X509Certificate certificate;
            public final int mixedModeActive;
            public final int mixedModePassive;

            public SecurityInformation(boolean isSecure, boolean isException, String host,
                                       X509Certificate certificate, int mixedModeActive, int mixedModePassive) {
                this.isSecure = isSecure;
                this.isException = isException;
                this.host = host;
                this.certificate = certificate;
                this.mixedModeActive = mixedModeActive;
                this.mixedModePassive = mixedModePassive;
            }
        }
    }

    /** Page content events. The engine calls these on the main thread. */
    public interface ContentDelegate {
        default void onTitleChange(GeckoSession session, String title) {
        }

        default void onFullScreen(GeckoSession session, boolean fullScreen) {
        }

        default void onContextMenu(GeckoSession session, int screenX, int screenY, ContextElement element) {
        }

        /** A response the session does not show (a download); its body is still open. */
        default void onExternalResponse(GeckoSession session, WebResponse response) {
            // Closes the body so an unhandled download does not hold its connection open;
            // GeckoView's default does nothing with the response.
            closeQuietly(response.body);
        }

        default void onCrash(GeckoSession session) {
        }

        default void onKill(GeckoSession session) {
        }

        default void onCloseRequest(GeckoSession session) {
        }

        /** The element a context menu was opened on; type 0 none, 1 image, 2 video, 3 audio. */
        class ContextElement {
            public final String linkUri;
            public final String linkText;
            public final String title;
            public final String altText;
            public final String srcUri;
            public final int type;

            public ContextElement(String linkUri, String linkText, String title, String altText,
                                  String srcUri, int type) {
                this.linkUri = linkUri;
                this.linkText = linkText;
                this.title = title;
                this.altText = altText;
                this.srcUri = srcUri;
                this.type = type;
            }
        }
    }

    /** Permission requests from pages. The engine calls these on the main thread. */
    public interface PermissionDelegate {
        int PERMISSION_GEOLOCATION = 0;
        int PERMISSION_DESKTOP_NOTIFICATION = 1;
        int PERMISSION_PERSISTENT_STORAGE = 2;
        int PERMISSION_AUTOPLAY_INAUDIBLE = 3;
        int PERMISSION_AUTOPLAY_AUDIBLE = 4;
        int PERMISSION_MEDIA_KEY_SYSTEM_ACCESS = 5;
        int PERMISSION_TRACKING = 6;
        int PERMISSION_STORAGE_ACCESS = 7;

        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {
        }

        /** Answers with a ContentPermission VALUE_*; null leaves the request unanswered. */
        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) {
            return null;
        }

        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                                              MediaSource[] audio, MediaCallback callback) {
        }

        /** The answer to an Android permissions request. */
        interface Callback {
            default void grant() {
            }

            default void reject() {
            }
        }

        /** The answer to a camera/microphone request: the sources granted, or a rejection. */
        interface MediaCallback {
            default void grant(MediaSource video, MediaSource audio) {
            }

            default void reject() {
            }
        }

        /** A camera, a microphone or another capture source (other numbers). */
        class MediaSource {
            public static final int SOURCE_CAMERA = 0;
            public static final int SOURCE_MICROPHONE = 1;

            public final String id;
            public final String name;
            public final int source;

            public MediaSource(String id, String name, int source) {
                this.id = id;
                this.name = name;
                this.source = source;
            }
        }

        /** A site's permission of one kind (PERMISSION_*) and its value (VALUE_*). */
        class ContentPermission {
            public static final int VALUE_ALLOW = 1;
            public static final int VALUE_DENY = 2;
            public static final int VALUE_PROMPT = 3;

            public final String uri;
            public final String thirdPartyOrigin;
            public final boolean privateMode;
            public final int permission;
            public final int value;

            public ContentPermission(String uri, String thirdPartyOrigin, boolean privateMode,
                                     int permission, int value) {
                this.uri = uri;
                this.thirdPartyOrigin = thirdPartyOrigin;
                this.privateMode = privateMode;
                this.permission = permission;
                this.value = value;
            }

            public JSONObject toJson() {
                try {
                    JSONObject json = new JSONObject()
                            .put("uri", uri)
                            .put("privateMode", privateMode)
                            .put("permission", permission)
                            .put("value", value);
                    if (thirdPartyOrigin != null) json.put("thirdPartyOrigin", thirdPartyOrigin);
                    return json;
                } catch (Exception cannotHappen) {
                    throw new IllegalStateException(cannotHappen);
                }
            }

            /** The permission toJson wrote, or null when a field is missing or of the wrong type. */
            public static ContentPermission fromJson(JSONObject json) {
                try {
                    return new ContentPermission(
                            json.getString("uri"),
                            json.has("thirdPartyOrigin") ? json.getString("thirdPartyOrigin") : null,
                            json.getBoolean("privateMode"),
                            json.getInt("permission"),
                            json.getInt("value"));
                } catch (Exception notAPermission) {
                    return null;
                }
            }
        }
    }

    /**
     * Dialogs pages ask for. The engine calls these on the main thread. A prompt is answered once:
     * confirm(...) or dismiss() returns the PromptResponse to settle the result with, and
     * isComplete turns true; answering again throws IllegalStateException.
     */
    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onAuthPrompt(GeckoSession session, AuthPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onBeforeUnloadPrompt(GeckoSession session, BeforeUnloadPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onRepostConfirmPrompt(GeckoSession session, RepostConfirmPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onTextPrompt(GeckoSession session, TextPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onDateTimePrompt(GeckoSession session, DateTimePrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onPopupPrompt(GeckoSession session, PopupPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) {
            return null;
        }

        /**
         * A prompt's answer: dismissed, or confirmed with a value (a String, an AllowOrDeny, a
         * ButtonPrompt.Type number, a Uri or Uri[], a Choice or Choice[]); an auth prompt's value
         * is the password and its user name (if given) is in getUsername().
         */
        class PromptResponse {
            private final BasePrompt prompt;
            private final boolean dismissed;
            private final Object value;
            private final String username;

            PromptResponse(BasePrompt prompt, boolean dismissed, Object value, String username) {
                this.prompt = prompt;
                this.dismissed = dismissed;
                this.value = value;
                this.username = username;
            }

            public BasePrompt getPrompt() {
                return prompt;
            }

            public boolean isDismissed() {
                return dismissed;
            }

            public Object getValue() {
                return value;
            }

            public String getUsername() {
                return username;
            }
        }

        abstract class BasePrompt {
            public final String title;
            private PromptResponse response;

            protected BasePrompt(String title) {
                this.title = title;
            }

            public synchronized boolean isComplete() {
                return response != null;
            }

            public PromptResponse dismiss() {
                return answer(true, null, null);
            }

            synchronized PromptResponse answer(boolean dismissed, Object value, String username) {
                if (response != null) throw new IllegalStateException("The prompt has already been answered");
                response = new PromptResponse(this, dismissed, value, username);
                return response;
            }
        }

        class AlertPrompt extends BasePrompt {
            public final String message;

            public AlertPrompt(String title, String message) {
                super(title);
                this.message = message;
            }
        }

        /** HTTP authentication; options flag 8 means only a password is asked for. */
        class AuthPrompt extends BasePrompt {
            public final String message;
            public final AuthOptions authOptions;

            public AuthPrompt(String title, String message, AuthOptions authOptions) {
                super(title);
                this.message = message;
                this.authOptions = authOptions;
            }

            public PromptResponse confirm(String password) {
                return answer(false, password, null);
            }

            public PromptResponse confirm(String username, String password) {
                return answer(false, password, username);
            }

            public static class AuthOptions {
                public final int flags;
                public final String username;

                public AuthOptions(int flags, String username) {
                    this.flags = flags;
                    this.username = username;
                }
            }
        }

        class BeforeUnloadPrompt extends BasePrompt {
            public BeforeUnloadPrompt() {
                super(null);
            }

            public PromptResponse confirm(AllowOrDeny allowOrDeny) {
                return answer(false, allowOrDeny, null);
            }
        }

        class RepostConfirmPrompt extends BasePrompt {
            public RepostConfirmPrompt() {
                super(null);
            }

            public PromptResponse confirm(AllowOrDeny allowOrDeny) {
                return answer(false, allowOrDeny, null);
            }
        }

        class ButtonPrompt extends BasePrompt {
            public final String message;

            public ButtonPrompt(String title, String message) {
                super(title);
                this.message = message;
            }

            public PromptResponse confirm(int button) {
                return answer(false, button, null);
            }

            public static class Type {
                public static final int POSITIVE = 0;
                public static final int NEGATIVE = 1;

                protected Type() {
                }
            }
        }

        class TextPrompt extends BasePrompt {
            public final String message;
            public final String defaultValue;

            public TextPrompt(String title, String message, String defaultValue) {
                super(title);
                this.message = message;
                this.defaultValue = defaultValue;
            }

            public PromptResponse confirm(String text) {
                return answer(false, text, null);
            }
        }

        class DateTimePrompt extends BasePrompt {
            public final int type;
            public final String defaultValue;

            public DateTimePrompt(String title, int type, String defaultValue) {
                super(title);
                this.type = type;
                this.defaultValue = defaultValue;
            }

            public PromptResponse confirm(String value) {
                return answer(false, value, null);
            }

            public static class Type {
                public static final int DATE = 1;
                public static final int MONTH = 2;
                public static final int WEEK = 3;
                public static final int TIME = 4;
                public static final int DATETIME_LOCAL = 5;

                protected Type() {
                }
            }
        }

        /** A page asks to open a popup window. */
        class PopupPrompt extends BasePrompt {
            public final String targetUri;

            public PopupPrompt(String targetUri) {
                super(null);
                this.targetUri = targetUri;
            }

            public PromptResponse confirm(AllowOrDeny allowOrDeny) {
                return answer(false, allowOrDeny, null);
            }
        }

        class FilePrompt extends BasePrompt {
            public final int type;
            public final String[] mimeTypes;

            public FilePrompt(String title, int type, String[] mimeTypes) {
                super(title);
                this.type = type;
                this.mimeTypes = mimeTypes;
            }

            /**
             * The context is not used here: the Uris are stored as given. GeckoView uses the
             * context to resolve the chosen Uris to files.
             */
            public PromptResponse confirm(Context context, Uri[] uris) {
                return answer(false, uris, null);
            }

            public PromptResponse confirm(Context context, Uri uri) {
                return answer(false, uri, null);
            }

            public static class Type {
                public static final int SINGLE = 1;
                public static final int MULTIPLE = 2;

                protected Type() {
                }
            }
        }

        /** A select menu; choices with items are groups, and separators are only lines. */
        class ChoicePrompt extends BasePrompt {
            public final int type;
            public final Choice[] choices;

            public ChoicePrompt(String title, int type, Choice[] choices) {
                super(title);
                this.type = type;
                this.choices = choices;
            }

            public PromptResponse confirm(Choice[] selected) {
                return answer(false, selected, null);
            }

            public PromptResponse confirm(Choice selected) {
                return answer(false, selected, null);
            }

            public static class Type {
                public static final int MENU = 1;
                public static final int SINGLE = 2;
                public static final int MULTIPLE = 3;

                protected Type() {
                }
            }

            public static class Choice {
                public final String id;
                public final String label;
                public final boolean disabled;
                public final boolean selected;
                public final boolean separator;
                public final Choice[] items;

                public Choice(String id, String label, boolean disabled, boolean selected,
                              boolean separator, Choice[] items) {
                    this.id = id;
                    this.label = label;
                    this.disabled = disabled;
                    this.selected = selected;
                    this.separator = separator;
                    this.items = items;
                }
            }
        }
    }
}
