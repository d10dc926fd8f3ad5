// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: SessionFinder (find in page),
// written from the project's callers.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds text in the session's current page (the text read when the page loaded). Flags: 1 search
 * backwards, 2 match case. A new query starts at the first match (the last one when searching
 * backwards); the same query again, or a null query, moves on from the current match, wrapping
 * at the ends. A new page, or clear(), forgets the query and the position.
 */
public class SessionFinder {
    private static final int FIND_BACKWARDS = 1;
    private static final int FIND_MATCH_CASE = 2;

    private final GeckoSession session;
    private int displayFlags;
    private String lastQuery;
    private boolean lastMatchCase;
    private int current = -1;

    SessionFinder(GeckoSession session) {
        this.session = session;
    }

    /** Held as given (1: highlight all matches). */
    public void setDisplayFlags(int flags) {
        displayFlags = flags;
    }

    public int getDisplayFlags() {
        return displayFlags;
    }

    /** Settles at once with the match found, its 1-based position and the number of matches. */
    public GeckoResult<GeckoSession.FinderResult> find(String searchString, int flags) {
        String query = searchString != null ? searchString : lastQuery;
        boolean backwards = (flags & FIND_BACKWARDS) != 0;
        boolean matchCase = (flags & FIND_MATCH_CASE) != 0;
        if (query == null || query.isEmpty()) {
            clear();
            return GeckoResult.fromValue(new GeckoSession.FinderResult(false, 0, 0, false));
        }
        List<Integer> matches = matches(session.pageText(), query, matchCase);
        int total = matches.size();
        boolean continuing = current >= 0 && current < total
                && query.equals(lastQuery) && matchCase == lastMatchCase;
        lastQuery = query;
        lastMatchCase = matchCase;
        if (total == 0) {
            current = -1;
            return GeckoResult.fromValue(new GeckoSession.FinderResult(false, 0, 0, false));
        }
        boolean wrapped = false;
        if (!continuing) {
            current = backwards ? total - 1 : 0;
        } else if (backwards) {
            if (current == 0) {
                current = total - 1;
                wrapped = true;
            } else {
                current--;
            }
        } else {
            if (current == total - 1) {
                current = 0;
                wrapped = true;
            } else {
                current++;
            }
        }
        return GeckoResult.fromValue(new GeckoSession.FinderResult(true, current + 1, total, wrapped));
    }

    /** Forgets the query and the current match. */
    public void clear() {
        lastQuery = null;
        current = -1;
    }

    /** Start offsets of the query's non-overlapping matches in the text. */
    private static List<Integer> matches(String text, String query, boolean matchCase) {
        List<Integer> found = new ArrayList<>();
        int length = query.length();
        int i = 0;
        while (i + length <= text.length()) {
            if (text.regionMatches(!matchCase, i, query, 0, length)) {
                found.add(i);
                i += length;
            } else {
                i++;
            }
        }
        return found;
    }
}
