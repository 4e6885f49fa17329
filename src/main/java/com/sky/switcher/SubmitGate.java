/*
 * Hands out at most one pending token at a time and counts successful consumptions; callers issue
 * a token, then consume it with its outcome. reset drops the pending token and the count.
 */
package com.sky.switcher;

public final class SubmitGate {
    private long counter;
    private long pendingToken;
    private int count;

    // Returns 0 while a token is still pending.
    public long issueToken() {
        if (isPending()) return 0;
        // Tokens start at 1, so 0 can stand for none.
        pendingToken = ++counter;
        return pendingToken;
    }

    public boolean isPending() { return pendingToken != 0; }

    public int getCount() { return count; }

    public void reset() {
        counter++;
        pendingToken = 0;
        count = 0;
    }

    public boolean matchesToken(long token) { return token != 0 && pendingToken == token; }

    public boolean consume(long token, boolean success) {
        if (!matchesToken(token)) return false;
        pendingToken = 0;
        if (success) count++;
        return true;
    }
}
