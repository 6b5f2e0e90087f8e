/*
 * Box subclass that adds a mutable microsecond timestamp and passes its type code straight to Box.
 */
package app.metadata;

import boxes.Box;

public final class TimedBox extends Box {
    public long timestampUs;

    public TimedBox(int type) {
        super(type);
    }
}
