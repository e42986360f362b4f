/*
 * Tracks visibility, a pending order and a request counter. open, close and preview bump the
 * counter so that replies to older requests fail accepts; while an order is pending, only
 * submitted replies pass.
 */
package com.welvano.client.screen;

public final class CraftOrderSession {
    private boolean visible, pending;
    private int request;

    public boolean visible() { return visible; }
    public boolean pending() { return pending; }
    public int request() { return request; }

    public void open() { visible = true; pending = false; request++; }
    public void close() { visible = pending = false; request++; }
    public void preview() { pending = false; request++; }
    public void submit() { pending = true; }
    public boolean accepts(int id, boolean submitted) {
        return visible && id == request && (!pending || submitted);
    }
    public void received() { pending = false; }
}
