package app.device;

import collections.MapBuilders;

import core.KeyValuePair;

import java.util.Map;

import reply.ReplySink;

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
                    Map map = MapBuilders.mapOfPairs(new KeyValuePair("status", this.status), new KeyValuePair("message", this.message));
                    this.sink.success(map);
                    return;
                }
            default:
                {
                    Map map = MapBuilders.mapOfPairs(new KeyValuePair("status", this.status), new KeyValuePair("message", this.message));
                    this.sink.success(map);
                    return;
                }
        }
    }
}
