// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: AllowOrDeny, written from the
// project's callers.
package org.mozilla.geckoview;

/** The answer to a load request or a yes/no prompt. */
public enum AllowOrDeny {
    ALLOW,
    DENY
}
