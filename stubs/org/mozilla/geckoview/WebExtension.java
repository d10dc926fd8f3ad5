// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: WebExtension with its Port,
// PortDelegate, MessageDelegate, MessageSender and SessionController, written from the project's
// callers.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * An installed extension. It keeps the message delegates native code sets on it (for its
 * background script) and the ones sessions' controllers set for it (for its content scripts),
 * by native app name. The extension's own scripts do not run here: a caller plays their part
 * with connect(...) and the Port's extension-side calls.
 */
public class WebExtension {
    public final String location;
    public final String id;

    private final Map<String, MessageDelegate> messageDelegates = new HashMap<>();
    private final Map<GeckoSession, Map<String, MessageDelegate>> sessionDelegates = new WeakHashMap<>();

    public WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    /** Receives the ports the extension's background script connects to a native app. */
    public interface MessageDelegate {
        default void onConnect(Port port) {
        }
    }

    /** Receives what the extension posts on a port, and its disconnect. */
    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {
        }

        default void onDisconnect(Port port) {
        }
    }

    /** Who opened a port: a script in a session's page (top-level frame or not), or the background. */
    public static class MessageSender {
        public final WebExtension webExtension;
        public final GeckoSession session;
        private final boolean topLevel;

        public MessageSender(WebExtension webExtension, GeckoSession session, boolean isTopLevel) {
            this.webExtension = webExtension;
            this.session = session;
            this.topLevel = isTopLevel;
        }

        public boolean isTopLevel() {
            return topLevel;
        }
    }

    /**
     * A connection between the extension and native code. What native code posts is kept in
     * order (getPostedMessages); postFromExtension and disconnectFromExtension play the
     * extension's side.
     */
    public static class Port {
        public final String name;
        public final MessageSender sender;
        private PortDelegate delegate;
        private boolean disconnected;
        private final List<JSONObject> posted = new ArrayList<>();

        Port(String name, MessageSender sender) {
            this.name = name;
            this.sender = sender;
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        public PortDelegate getDelegate() {
            return delegate;
        }

        /** Native code posts to the extension; nothing is kept once the port is disconnected. */
        public void postMessage(JSONObject message) {
            synchronized (posted) {
                if (!disconnected) posted.add(message);
            }
        }

        /** Native code closes the port; its own delegate is not told. */
        public void disconnect() {
            disconnected = true;
        }

        public boolean isDisconnected() {
            return disconnected;
        }

        /** What native code has posted, oldest first. */
        public List<JSONObject> getPostedMessages() {
            synchronized (posted) {
                return Collections.unmodifiableList(new ArrayList<>(posted));
            }
        }

        /** The extension posts a message: the port's delegate receives it (none once disconnected). */
        public void postFromExtension(Object message) {
            PortDelegate target = delegate;
            if (!disconnected && target != null) target.onPortMessage(message, this);
        }

        /** The extension closes the port: the delegate's onDisconnect runs once. */
        public void disconnectFromExtension() {
            if (disconnected) return;
            disconnected = true;
            PortDelegate target = delegate;
            if (target != null) target.onDisconnect(this);
        }
    }

    /** The message delegates a session sets for extensions' content scripts in its pages. */
    public static class SessionController {
        private final GeckoSession session;

        SessionController(GeckoSession session) {
            this.session = session;
        }

        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
            extension.setSessionMessageDelegate(session, delegate, nativeApp);
        }

        public MessageDelegate getMessageDelegate(WebExtension extension, String nativeApp) {
            return extension.getMessageDelegate(session, nativeApp);
        }
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        synchronized (this) {
            if (delegate == null) messageDelegates.remove(nativeApp);
            else messageDelegates.put(nativeApp, delegate);
        }
    }

    /** The delegate set on the extension for this native app, or null. */
    public synchronized MessageDelegate getMessageDelegate(String nativeApp) {
        return messageDelegates.get(nativeApp);
    }

    /** The delegate the session's controller set for this extension and native app, or null. */
    public synchronized MessageDelegate getMessageDelegate(GeckoSession session, String nativeApp) {
        Map<String, MessageDelegate> delegates = sessionDelegates.get(session);
        return delegates == null ? null : delegates.get(nativeApp);
    }

    private synchronized void setSessionMessageDelegate(GeckoSession session, MessageDelegate delegate,
                                                        String nativeApp) {
        Map<String, MessageDelegate> delegates = sessionDelegates.get(session);
        if (delegates == null) {
            delegates = new HashMap<>();
            sessionDelegates.put(session, delegates);
        }
        if (delegate == null) delegates.remove(nativeApp);
        else delegates.put(nativeApp, delegate);
    }

    /**
     * The extension's background script connects to a native app: the delegate set on the
     * extension gets onConnect. With no delegate the port comes back already disconnected.
     */
    public Port connect(String nativeApp, boolean isTopLevel) {
        return connect(getMessageDelegate(nativeApp), null, nativeApp, isTopLevel);
    }

    /**
     * A content script in the session's page connects to a native app: the delegate the
     * session's controller set gets onConnect. With no delegate the port comes back already
     * disconnected.
     */
    public Port connect(GeckoSession session, String nativeApp, boolean isTopLevel) {
        return connect(getMessageDelegate(session, nativeApp), session, nativeApp, isTopLevel);
    }

    private Port connect(MessageDelegate delegate, GeckoSession session, String nativeApp, boolean isTopLevel) {
        Port port = new Port(nativeApp, new MessageSender(this, session, isTopLevel));
        if (delegate == null) {
            port.disconnected = true;
        } else {
            delegate.onConnect(port);
        }
        return port;
    }
}
