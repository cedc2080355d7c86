package com.torvevio.cheba.malak.app.zrikaphone;

/**
 * The screen's cache helper, dropped together with the cache service binding. It has no members
 * of its own.
 */
public final class CacheHelper {
}
