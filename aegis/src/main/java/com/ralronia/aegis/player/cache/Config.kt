package com.ralronia.aegis.player.cache

/**
 * Pre-caching settings for [VdoPreCacheManager].
 *
 * @property cacheSize how much of the start of each video is cached, in megabytes
 */
class Config(val cacheSize: Long = 5L)
