package com.dev.app.wadi3.safi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The system matches PendingIntents without their extras, so
 * each one needs a code of its own. The count starts from the clock, so that codes handed out
 * before the process restarted are not given again.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    /**
     * A new code on every call, never 0.
     */
    public static int next()
    {
        int id = lastId.incrementAndGet();
        return id != 0 ? id : lastId.incrementAndGet();
    }
}
