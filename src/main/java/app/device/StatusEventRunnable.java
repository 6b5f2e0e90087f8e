/*
 * Posts a status reply: run sends a map holding the "status" and "message" strings to the sink as
 * a success.
 */
package app.device;

import java.util.Map;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import reply.ReplySink;

public final class StatusEventRunnable implements Runnable {
    public final int kind;
    public final ReplySink sink;
    public final String status;
    public final String message;

    public StatusEventRunnable(ReplySink sink, String str, String str2, int i) {
        this.kind = i;
        this.sink = sink;
        this.status = str;
        this.message = str2;
    }

    @Override
    public final void run() {
        // Both branches send the same two-key map, so kind does not change what is sent.
        switch (this.kind) {
            case 0:
                {
                    Map map = MapsKt.mapOf(new Pair("status", this.status), new Pair("message", this.message));
                    this.sink.success(map);
                    return;
                }
            default:
                {
                    Map map = MapsKt.mapOf(new Pair("status", this.status), new Pair("message", this.message));
                    this.sink.success(map);
                    return;
                }
        }
    }
}
