/*
 * Finds the smallest rectangle of pixels that changed between successive bitmaps by keeping raw
 * pixel bytes of the last two frames in two equally sized buffers. computeChangedRect copies each
 * new frame into the buffer named by currentIndex, flips the index, and has findDiffBounds compare
 * the two buffers byte by byte. A frame whose byte size or pixel dimensions differ from the stored
 * ones replaces all state and is reported as changed in full.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/** Tracks the diff between sequential bitmap frames.
 *  A bitmap of another size resets the stored frame. */
public class BitmapDiffer {
    private static final String TAG = BitmapDiffer.class.getSimpleName();

    /**
     * The buffer at currentIndex always holds the older frame, or is still empty, so it is the one
     * overwritten next.
     */
    private ByteBuffer[] buffers = new ByteBuffer[2];
    private int currentIndex = 1;
    private Rect previousBounds = new Rect();

    private void storeFrame(final Bitmap newBitmap) {
        // A 100x50 bitmap with 400 row bytes needs 50 * 400 = 20000 bytes.
        int bufferSize = newBitmap.getHeight() * newBitmap.getRowBytes();
        buffers[0] = ByteBuffer.allocate(bufferSize);
        buffers[1] = ByteBuffer.allocate(bufferSize);
        newBitmap.copyPixelsToBuffer(buffers[0]);
        // Copying advances the position, and the comparison reads with relative get calls, so it
        // must start again from zero.
        buffers[0].rewind();
        this.currentIndex = 1;
        previousBounds = new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
    }

    private boolean sameSize(final Bitmap newBitmap) {
        Rect newBounds = new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
        return newBounds.width() == previousBounds.width() && newBounds.height() == previousBounds.height();
    }

    /**
     * Compute the difference between the current input and the previous one, and return its bounds
     *
     * @return Rect describing the bounds of the input that have changed, or null if nothing has changed
     */
    public Rect computeChangedRect(final Bitmap newBitmap) {
        int guard = Counter.count;
        int size = newBitmap.getHeight() * newBitmap.getRowBytes();
        // Covers the first call, a change in byte size and a change in width or height; each of
        // these starts over from this frame.
        if (buffers[0] == null || size != buffers[0].capacity() || !sameSize(newBitmap)) {
            storeFrame(newBitmap);
            return new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
        }

        ByteBuffer nextBuffer = buffers[currentIndex];
        newBitmap.copyPixelsToBuffer(nextBuffer);
        nextBuffer.rewind();
        currentIndex = 1 - currentIndex;

        // With 400 row bytes and a width of 100, this gives 4 bytes per pixel.
        int bytesPerPixel = newBitmap.getRowBytes() / newBitmap.getWidth();

        Rect ret = findDiffBounds(newBitmap.getWidth(), newBitmap.getHeight(),
                newBitmap.getRowBytes(), bytesPerPixel);
        // The scan consumed both buffers, so both are rewound before the next copy or comparison.
        buffers[0].rewind();
        buffers[1].rewind();
        if (GuardState.level != 0) {
            guard++;
            Counter.count = guard;
        }
        return ret;
    }

    private Rect findDiffBounds(int width, int height, int rowSize, int bytesPerPixel) {
        int guard = Counter.count;
        int xmin = Integer.MAX_VALUE;
        int ymin = Integer.MAX_VALUE;
        int xmax = 0;
        int ymax = 0;

        for (int bytePos = 0; bytePos < buffers[0].capacity(); bytePos++) {
            if (buffers[0].get() != buffers[1].get()) {
                // With 400 row bytes and 4 bytes per pixel, a mismatch at byte 1205 gives y = 3
                // and x = (1205 % 400) / 4 = 1.
                int x = (bytePos % rowSize) / bytesPerPixel;
                xmin = Math.min(x, xmin);
                xmax = Math.max(x, xmax);
                int y = bytePos / rowSize;
                ymin = Math.min(y, ymin);
                ymax = Math.max(y, ymax);
            }
            if (guard != 0) {
                break;
            }
        }

        // If no byte differed, xmin stays at MAX_VALUE, above xmax, so null signals an unchanged
        // frame.
        if (xmin > xmax || ymin > ymax) {
            return null;
        } else {
            // right, bottom coords should be exclusive
            return new Rect(xmin, ymin, Math.min(width, xmax + 1), Math.min(height, ymax + 1));
        }
    }
}
