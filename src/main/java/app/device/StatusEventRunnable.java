package app.device;

import collections.Maps;

import java.util.Map;

import reply.ReplySink;

import tuples.CharPair;

/**
 * Sends {status, message} to the sink. Every kind builds the same map.
 */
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
        switch (this.kind) {
            case 0:
                {
                    Map map = Maps.mapOf(new CharPair("status", this.status), new CharPair("message", this.message));
                    this.sink.success(map);
                    return;
                }
            default:
                {
                    Map map = Maps.mapOf(new CharPair("status", this.status), new CharPair("message", this.message));
                    this.sink.success(map);
                    return;
                }
        }
    }
}
