/*
 * Immutable key combining a g_2 value and a nullable string. The hash is computed once in the
 * constructor and returned unchanged by hashCode, so both fields are fixed at construction. equals
 * checks for null, then identity, then type, before comparing the fields.
 */
package app.keys;

import android.support.v4.media.g_2;

import java.util.Arrays;

import util.Equality;
import util.KeyMarker;

public final class CacheKey {
    public final g_2 file;
    public final String fileOrNull;

    public final int hash;

    @Override
    public final boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!(other instanceof CacheKey)) {
            return false;
        }

        final CacheKey cacheKey = (CacheKey)other;
        if (!Equality.areEqual(this.file, cacheKey.file)) {
            return false;
        }
        if (!Equality.areEqual(KeyMarker.INSTANCE, KeyMarker.INSTANCE)) {
            return false;
        }
        // Equality depends on file and fileOrNull, both included in hash, so equal keys always have
        // equal hashes.
        return Equality.areEqual(this.fileOrNull, cacheKey.fileOrNull);
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    public CacheKey(final g_2 file, final String fileOrNull) {
        this.file = file;
        this.fileOrNull = fileOrNull;
        // Arrays.hashCode treats a null element as 0, so a null file or fileOrNull still gives a
        // hash, and the element order fixes the value.
        this.hash = Arrays.hashCode(new Object[] { file, KeyMarker.INSTANCE, fileOrNull });
    }
}
