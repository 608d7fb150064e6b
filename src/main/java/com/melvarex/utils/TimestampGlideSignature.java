package com.melvarex.utils;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Glide signature built from an image timestamp: a new timestamp gives a new cache key for the
 * same url.
 */
public class TimestampGlideSignature implements Key {

    private final long timestamp;

    public TimestampGlideSignature(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Eight big-endian bytes, e.g. timestamp 1 gives seven zero bytes then 01.
        messageDigest.update(ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(timestamp).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimestampGlideSignature && ((TimestampGlideSignature) o).timestamp == timestamp;
    }

    @Override
    public int hashCode() {
        // Same as Long.hashCode, so equal timestamps give equal hashes as equals requires.
        return (int) (timestamp ^ (timestamp >>> 32));
    }
}
