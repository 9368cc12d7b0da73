/*
 * Lends out direct ByteBuffers of one fixed size, creating them lazily until a cap is reached and
 * taking released ones back for reuse. The no-argument constructor leaves the pool unusable:
 * getByteBuffer returns null.
 */
package com.zego.core;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class ByteBufPool {
    LinkedList<ByteBuffer> mByteBuffers = new LinkedList<>();
    private int mBufferSize;
    private int mMaxSize;
    /**
     * Counts down on each get and up on each release; negative means the pool was not sized.
     */
    private int mIndex;
    private int mAvailableSize;
    private static String TAG = ByteBufPool.class.getSimpleName();

    public ByteBufPool()
    {
        mMaxSize = -1;
        mIndex = -1;
        mAvailableSize = 0;
    }

    public void freeBuffer() {
        mByteBuffers.clear();
        Log.i(TAG, "freeBuffer");
    }

    public ByteBufPool(int size, int bufferSize) {
        mMaxSize = size;
        mIndex = mMaxSize;
        mAvailableSize = 0;
        mBufferSize = bufferSize;
    }

    /**
     * Example with size 2: the first two calls each create and hand out a buffer, leaving mIndex
     * at 0. A third call creates nothing, finds the list empty and returns null.
     */
    public ByteBuffer getByteBuffer(){
        if (mIndex < 0){
            Log.e(TAG, "ByteBufPool not init!");
            return null;
        }
        if(mAvailableSize < mMaxSize) {
            Log.i(TAG, "getByteBuffer allocate mBufferSize!" + mBufferSize);
            ByteBuffer buffer = ByteBuffer.allocateDirect(mBufferSize);
            mByteBuffers.add(buffer);
            mAvailableSize++;
        }

        if (mByteBuffers.size() <= 0){
            Log.e(TAG, "no buf available in ByteBufPool !");
            mIndex = 0;
            return null;
        }

        Log.i(TAG, "getByteBuffer mIndex " + mIndex);
        mIndex--;
        return mByteBuffers.pop();
    }

    public void releaseByteBuffer(ByteBuffer buffer) {
        if (buffer == null) return;
        if (mIndex >= mMaxSize ) return;
        ((Buffer) buffer).rewind();
        Log.i(TAG, "releaseByteBuffer mIndex " + mIndex);
        // add appends and pop takes from the front, so buffers are reused in release order. A
        // release is ignored once mIndex is back at the cap.
        mByteBuffers.add(buffer);
        mIndex++;
    }
}
