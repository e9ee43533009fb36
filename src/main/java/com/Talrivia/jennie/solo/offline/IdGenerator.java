/*
 * Hands out increasing int codes from one atomic counter shared by every thread; the first call
 * returns 1.
 */
package com.Talrivia.jennie.solo.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are unique for the life of the process.
 */
final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator()
    {
    }

    static int next()
    {
        return lastId.incrementAndGet();
    }
}
