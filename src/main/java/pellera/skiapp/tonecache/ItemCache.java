package pellera.skiapp.tonecache;

/**
 * Fixed-capacity cache kept sorted by frequency, then amplitude, so lookups can binary-search.
 * When it is full, the entry with the oldest usage timestamp is evicted.
 */
final class ItemCache {
    private final CacheItem[] entries;
    private int size;

    ItemCache(final int maxSize) {
        entries = new CacheItem[maxSize];
        size = 0;
    }

    /**
     * Returns the first index whose entry is not less than the key. It equals size when every
     * entry is smaller, so callers must check index < size before reading.
     */
    private int findIndex(final float frequency, final float amplitude) {
        int low = 0;
        int high = size;
        while (low < high) {
            final int mid = (low + high) / 2;
            if (entries[mid].compare(frequency, amplitude) < 0)
                low = mid + 1;
            else
                high = mid;
        }
        return low;
    }

    /**
     * Shifts the entries from index onward one slot right to keep the sort order. Throws if there
     * is no free slot.
     */
    private void insertAt(final int index, final CacheItem item) {
        if (size >= entries.length)
            throw new IllegalStateException("cache size overflow");
        for (int curIndex = size; curIndex > index; curIndex--)
            entries[curIndex] = entries[curIndex - 1];
        size++;
        entries[index] = item;
    }

    final void put(final float frequency, final float amplitude,
                         final float[] array, final long timestamp) {
        int insertionPoint = findIndex(frequency, amplitude);
        final CacheItem newItem = new CacheItem(frequency, amplitude, array, timestamp);

        // check whether position with such id already exists
        if (insertionPoint < size && entries[insertionPoint].compare(frequency, amplitude) == 0) {
            // simply override cache item
            entries[insertionPoint] = newItem;
            return;
        }

        // if cache is not yet full, just insert element
        if (size < entries.length) {
            insertAt(insertionPoint, newItem);
            return;
        }

        // cache is full. Remove element with oldest timestamp
        int oldestIndex = 0;

        // find index of element with oldest timestamp by naive linear search
        if (size > 0) {
            // Comparing the difference with zero, rather than using <, keeps the order right even
            // if the timestamp values wrap around.
            for (int curIndex = 1; curIndex < size; curIndex++)
                if (entries[curIndex].lastUsageTimestamp - entries[oldestIndex].lastUsageTimestamp < 0)
                    oldestIndex = curIndex;

            // now remove element from array
            int curIndex = oldestIndex + 1;
            // Closes the gap left by the evicted entry. If that entry lay before the insertion
            // point, the point moves left by one.
            while (curIndex < size) {
                entries[curIndex - 1] = entries[curIndex];
                curIndex++;
            }
            size--;
            // remove last element from array
            entries[size] = null;
        }

        // determine correct insertion point
        if (oldestIndex < insertionPoint)
            insertionPoint--;

        // before inserting element, copy all elements after this entry
        // one position back
        insertAt(insertionPoint, newItem);
    }

    final float[] fetch(final float frequency, final float amplitude, final long currentTimestamp) {
        final int index = findIndex(frequency, amplitude);
        // A hit refreshes the usage timestamp, so this entry is not the next one evicted. The
        // stored array itself is returned, not a copy.
        if (index < size && this.entries[index].compare(frequency, amplitude) == 0) {
            this.entries[index].lastUsageTimestamp = currentTimestamp;
            return this.entries[index].samples;
        } else
            return null;
    }
}
