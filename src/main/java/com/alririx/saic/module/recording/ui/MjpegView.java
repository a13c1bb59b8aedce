/*
 * Shows a live MJPEG stream on a SurfaceView. setSource replaces any running Worker with a new
 * one. The Worker loops: it reads a frame, keeps it in frame, updates fpsText about once a second
 * and calls draw. The surface callbacks only switch surfaceReady, except that surfaceChanged also
 * redraws frame. draw therefore runs both on the Worker thread and on the UI thread, which is why
 * the shared fields are volatile. place maps each frame to a rectangle from displayMode and the
 * resolution. stopPlayback, which setSource also calls, ends a stream from outside; the Worker
 * also ends by itself when its stream ends.
 */
package com.alririx.saic.module.recording.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Live MJPEG preview (http_player in video_player). setSource starts a worker thread that reads
 * frames from an MjpegInputStream and draws each one on the holder's canvas; the thread runs
 * whether or not the surface exists yet, and frames that arrive without a canvas are only kept.
 * A frame that doesn't decode is skipped; the end or failure of the stream ends the thread.
 *
 * Display modes (setDisplayMode), the frame placed in the view:
 * SIZE_STANDARD (1) at its own pixel size, centred;
 * SIZE_BEST_FIT (4) as large as fits with its own aspect ratio, centred;
 * SIZE_FULLSCREEN (8) stretched over the whole view;
 * SIZE_RESOLUTION (16, what RecVideoPlayer passes) as large as fits with the aspect ratio of
 * setResolution's width and height, centred, like SIZE_BEST_FIT until a resolution is set.
 * Any other value is taken as SIZE_BEST_FIT.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
    public static final int SIZE_STANDARD = 1;
    public static final int SIZE_BEST_FIT = 4;
    public static final int SIZE_FULLSCREEN = 8;
    public static final int SIZE_RESOLUTION = 16;

    // How long stopPlayback waits for the worker after closing its stream.
    private static final long JOIN_MILLIS = 500;

    /**
     * Filtering smooths frames that place scales up or down.
     */
    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint fpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only the newest worker is kept. stopPlayback clears this field before stopping the thread,
     * so isStreaming turns false at once.
     */
    private volatile Worker worker;
    // Last decoded frame; drawn by the worker and again when the surface is (re)made.
    private volatile Bitmap frame;
    private volatile boolean surfaceReady;
    private volatile int displayMode = SIZE_BEST_FIT;
    private volatile int resolutionWidth;
    private volatile int resolutionHeight;
    private volatile boolean showFps;
    private volatile String fpsText = "";

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        fpsPaint.setColor(Color.WHITE);
        // 14 scaled by the screen density, that is 14 dp in pixels.
        fpsPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
        fpsPaint.setShadowLayer(2, 1, 1, Color.BLACK);
    }

    /** One of the SIZE_ constants; see the class comment. */
    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    /** Draws the frame rate in the top left corner of each frame. */
    public void showFps(boolean show) {
        showFps = show;
    }

    /** Picture size whose aspect ratio SIZE_RESOLUTION keeps. */
    public void setResolution(int width, int height) {
        resolutionWidth = width;
        resolutionHeight = height;
    }

    /** Stops any current stream and starts reading this one. */
    public void setSource(MjpegInputStream source) {
        // Stopping first means at most one worker reads and draws at a time; a null source just
        // leaves the view stopped.
        stopPlayback();
        if (source == null) {
            return;
        }
        Worker w = new Worker(source);
        worker = w;
        w.start();
    }

    /** True from setSource until stopPlayback or the end of the stream. */
    public boolean isStreaming() {
        Worker w = worker;
        return w != null && w.running;
    }

    /**
     * Ends the worker: closes its stream so a blocked read returns, then waits briefly for the
     * thread. Nothing more is drawn from that stream even if the thread is slow to finish.
     */
    public void stopPlayback() {
        Worker w = worker;
        worker = null;
        if (w == null) {
            return;
        }
        // running is cleared before the stream is closed, so the IOException that the close causes
        // ends the loop as a stop.
        w.running = false;
        w.interrupt();
        w.closeSource();
        try {
            // Waits at most JOIN_MILLIS; a worker still blocked after that finishes on its own. If
            // the waiting thread is interrupted, its flag is set again so the caller still sees
            // the interrupt.
            w.join(JOIN_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Android calls surfaceChanged after surfaceCreated and on every resize, so the last frame
        // is redrawn at the new size without waiting for the stream.
        surfaceReady = true;
        Bitmap last = frame;
        if (last != null) {
            draw(last);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    // Draws one frame if there is a canvas; without one (no surface yet) the frame is dropped.
    private void draw(Bitmap bitmap) {
        if (!surfaceReady) {
            return;
        }
        SurfaceHolder holder = getHolder();
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            // The black fill shows in the bars that place leaves around a frame in every mode
            // except SIZE_FULLSCREEN.
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bitmap, null,
                    place(bitmap.getWidth(), bitmap.getHeight(), canvas.getWidth(), canvas.getHeight()),
                    framePaint);
            if (showFps) {
                // ascent is negative, so the baseline sits one text height below the 10-pixel top
                // margin.
                canvas.drawText(fpsText, 10, 10 - fpsPaint.ascent(), fpsPaint);
            }
        } catch (RuntimeException e) {
            // The surface went away between the check and the lock.
        } finally {
            if (canvas != null) {
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (RuntimeException ignored) {
                    // Same: the surface is gone, the next frame tries again.
                }
            }
        }
    }

    // Where a frame of frameWidth x frameHeight goes in a view of viewWidth x viewHeight.
    private Rect place(int frameWidth, int frameHeight, int viewWidth, int viewHeight) {
        int mode = displayMode;
        if (mode == SIZE_FULLSCREEN) {
            return new Rect(0, 0, viewWidth, viewHeight);
        }
        int width = frameWidth;
        int height = frameHeight;
        if (mode != SIZE_STANDARD) {
            // SIZE_BEST_FIT, and SIZE_RESOLUTION with the resolution's aspect ratio once set.
            if (mode == SIZE_RESOLUTION && resolutionWidth > 0 && resolutionHeight > 0) {
                width = resolutionWidth;
                height = resolutionHeight;
            }
            // The smaller ratio makes the whole picture fit. For example, a 640 x 480 frame in a
            // 1080 x 1920 view gets scale = min(1.6875, 4.0) = 1.6875, giving 1080 x 810 with top
            // at (1920 - 810) / 2 = 555. After setResolution(16, 9), the same view gets scale 67.5
            // and a 1080 x 608 rectangle.
            float scale = Math.min((float) viewWidth / width, (float) viewHeight / height);
            width = Math.round(width * scale);
            height = Math.round(height * scale);
        }
        // In SIZE_STANDARD, a frame wider or taller than the view gets a negative offset and is
        // cropped equally on both sides.
        int left = (viewWidth - width) / 2;
        int top = (viewHeight - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * One thread per stream. stopPlayback writes running from another thread and the loop reads it
     * on every pass; it also turns false when the stream ends by itself.
     */
    private class Worker extends Thread {
        private final MjpegInputStream source;
        volatile boolean running = true;

        Worker(MjpegInputStream source) {
            super("MjpegView");
            this.source = source;
        }

        @Override
        public void run() {
            int frames = 0;
            long since = SystemClock.elapsedRealtime();
            try {
                while (running) {
                    Bitmap bitmap;
                    try {
                        bitmap = source.readMjpegFrame();
                    } catch (IOException e) {
                        // End of stream, a lost connection, or stopPlayback closing it.
                        break;
                    } catch (RuntimeException e) {
                        // A frame the decoder choked on; the next one is read.
                        continue;
                    }
                    // The running check comes after the read, so a frame that arrives after
                    // stopPlayback cleared running is neither kept nor drawn.
                    if (bitmap == null || !running) {
                        continue;
                    }
                    frame = bitmap;
                    frames++;
                    long now = SystemClock.elapsedRealtime();
                    if (now - since >= 1000) {
                        // This is a whole-number rate over the last window: 25 frames in 1040 ms
                        // give 25 * 1000 / 1040 = 24 fps.
                        fpsText = (frames * 1000 / (now - since)) + " fps";
                        frames = 0;
                        since = now;
                    }
                    draw(bitmap);
                }
            } finally {
                // Whatever ends the loop, isStreaming then reports false and the stream gets
                // closed; a second close from stopPlayback is caught in closeSource.
                running = false;
                closeSource();
            }
        }

        void closeSource() {
            try {
                source.close();
            } catch (IOException | RuntimeException ignored) {
                // Already closed or the connection already gone.
            }
        }
    }
}
