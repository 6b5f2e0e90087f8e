/*
 * Reports a status and message pair once. The first invocation among all reporters sharing the
 * AtomicBoolean posts a StatusEventRunnable to the activity's UI thread, and later invocations do
 * nothing.
 */
package app.device;

import kotlin.Unit;

import embedding.EngineActivity;

import kotlin.jvm.functions.Function2;

import java.util.concurrent.atomic.AtomicBoolean;

import reply.ReplySink;

public final class StatusReporter implements Function2 {
    public final int kind;
    public final EngineActivity activity;
    public final ReplySink channel;
    public final AtomicBoolean replied;

    public StatusReporter(AtomicBoolean atomicBoolean, EngineActivity activity, ReplySink channel, int i) {
        this.kind = i;
        this.replied = atomicBoolean;
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        String str = (String) obj;
        String str2 = (String) obj2;
        switch (this.kind) {
            case 0:
                // compareAndSet lets only one caller flip the flag, even across threads, so the
                // sink receives at most one reply; later calls still return Unit.
                if (this.replied.compareAndSet(false, true)) {
                    this.activity.runOnUiThread(new StatusEventRunnable(this.channel, str, str2, 0));
                }
                return Unit.INSTANCE;
            default:
                if (this.replied.compareAndSet(false, true)) {
                    this.activity.runOnUiThread(new StatusEventRunnable(this.channel, str, str2, 1));
                }
                return Unit.INSTANCE;
        }
    }
}
