/*
 * Hands out display slot numbers 1 to 7 from a first-in-first-out pool, takes them back through
 * recycle with a timestamp, and reports how many are in use to an optional callback after each
 * allocate or recycle. allocate, recycle and getLastRecycleTime synchronize on the instance, while
 * haveDisplayInUse and setOnDisplayChange do not. A shared instance is kept in sInstance.
 */
package com.zego.core;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class DisplayIndexAllocator {
    private static final int MAX_SUPPORT_DISPLAY_COUNT = 8;
    /**
     * Seven usable slots, because the constructor never puts index 0 into the pool.
     */
    private static final int MAX_AVAILABLE_DISPLAY_COUNT = MAX_SUPPORT_DISPLAY_COUNT - 1;

    public static DisplayIndexAllocator sInstance = new DisplayIndexAllocator();

    private static final String TAG = "DisplayIndexAllocator";

    private final Queue<Integer> _displayIndexList = new LinkedList<Integer>();
    private final HashMap<Integer, Long> _displayLastRecycleTime = new HashMap<Integer, Long>();
    private OnDisplayChangeCallback mOnDisplayChange;

    public DisplayIndexAllocator() {
        // Starting at 1 fills the pool with 1 to 7, and each slot's recycle time starts at 0.
        for (int i = 1; i < MAX_SUPPORT_DISPLAY_COUNT; ++i) {
            _displayIndexList.offer(i);
            _displayLastRecycleTime.put(i, Long.valueOf(0));
        }
    }

    synchronized public int allocate() {
        // Stays -1 when the pool is empty, and that value is returned to the caller.
        int index = -1;

        if (_displayIndexList.size() > 0) {
            Integer freeIndex = _displayIndexList.poll();
            if (freeIndex != null) {
                index = freeIndex.intValue();
            }
        }
        ZALog.i(TAG, "allocate index:" + index);

        if (index == -1) {
            ZALog.e(TAG, "have no display index to use, findNextIndex -1");
        }
        if (mOnDisplayChange != null) {
            // The in-use count is 7 minus the free slots; after the first allocate, 6 remain, so 1
            // is reported. The callback also fires when allocation fails.
            mOnDisplayChange.onAllocate(MAX_AVAILABLE_DISPLAY_COUNT - _displayIndexList.size());
        }

        return index;
    }

    /**
     * Returns 0 both for a slot never recycled and for an index the map doesn't hold.
     */
    synchronized public long getLastRecycleTime(int index) {
        Long time = _displayLastRecycleTime.get(Integer.valueOf(index));
        if (time == null) {
            return 0;
        }

        return time;
    }

    /**
     * Reads the queue size without the lock; true whenever fewer than 7 slots are in the pool.
     */
    public boolean haveDisplayInUse() {
        return _displayIndexList.size() != MAX_AVAILABLE_DISPLAY_COUNT;
    }

    synchronized public void recycle(int index) {
        ZALog.i(TAG, "recycle index:" + index);

        // Indices 0 to 7 are put back and stamped; others are dropped, yet the callback below
        // still fires.
        if (index >= 0 && index < MAX_SUPPORT_DISPLAY_COUNT) {
            // check index is validate
            _displayIndexList.offer(Integer.valueOf(index));
            _displayLastRecycleTime.put(Integer.valueOf(index), System.currentTimeMillis());
        }
        if (mOnDisplayChange != null) {
            mOnDisplayChange.onRecycle(MAX_AVAILABLE_DISPLAY_COUNT - _displayIndexList.size());
        }
    }

    public void setOnDisplayChange(OnDisplayChangeCallback callback) {
        mOnDisplayChange = callback;
    }

    /**
     * Receives the in-use count computed after each allocate or recycle.
     */
    public interface OnDisplayChangeCallback {
        public void onAllocate(int useCount);
        public void onRecycle(int useCount);
    }
}
