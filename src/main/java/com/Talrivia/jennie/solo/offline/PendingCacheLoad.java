package com.Talrivia.jennie.solo.offline;

/**
 * A cache load that the audio screen waits for. It is dropped with the cache service's connection.
 */
final class PendingCacheLoad
{
}
