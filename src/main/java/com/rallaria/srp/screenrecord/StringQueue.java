/*
 * Holds strings in a concurrent queue and writes them in queue order to a Writer through a char
 * buffer the caller supplies, copying long strings in buffer-sized chunks.
 */
package com.rallaria.srp.screenrecord;

import java.io.Writer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * StringQueue
 */
public class StringQueue implements Iterable<String> {
    public ConcurrentLinkedQueue<String> items = null;
    public AtomicInteger count = null;

    public StringQueue() {
        items = new ConcurrentLinkedQueue<String>();
        count = new AtomicInteger(0);
    }

    public void clear() {
        items.clear();
        count.set(0);
    }

    public void writeTo(Writer writer, char[] buffer) {
        // A null or empty buffer writes nothing and does not flush.
        if (buffer == null || buffer.length == 0) {
            return;
        }

        int bufferLen = buffer.length;
        int freeSize = bufferLen;
        int bufferStart = 0;
        try {
            // The queue's iterator is weakly consistent, so strings added during a write may or
            // may not be included.
            for (Iterator<String> it = items.iterator(); it.hasNext(); ) {
                String item = it.next();
                int restSize = item.length();
                int srcStart = 0;
                while (restSize > 0) {
                    // Copies as much as fits. E.g. with a buffer of 4 and items "abc" and "de": 3
                    // chars are copied, then 'd' fills the buffer and "abcd" is written, and 'e'
                    // is left for the final partial write.
                    int writeSize = (freeSize > restSize) ? restSize : freeSize;
                    item.getChars(srcStart, srcStart + writeSize, buffer, bufferStart);
                    freeSize -= writeSize;
                    bufferStart += writeSize;
                    restSize -= writeSize;
                    srcStart += writeSize;

                    if (0 == freeSize) {
                        writer.write(buffer, 0, bufferLen);
                        bufferStart = 0;
                        freeSize = bufferLen;
                    }
                }
            }

            if (bufferStart > 0) {
                writer.write(buffer, 0, bufferStart);
            }

            writer.flush();
        } catch (Exception e) {
            // Writer errors are printed and swallowed, and the method returns normally.
            e.printStackTrace();
        }

    }

    @Override
    public Iterator<String> iterator() {
        return items.iterator();
    }
}
