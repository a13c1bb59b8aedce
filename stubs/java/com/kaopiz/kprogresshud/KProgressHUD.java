/*
 * Setters only record values; show() builds the Dialog from them on its first call and reuses it
 * afterwards, so settings changed after the first show() have no effect. The spinner is an Arc
 * drawable that, while running, redraws itself about every 16 ms. It takes its start angle from
 * the uptime clock, so one turn takes 1000/speed ms; for example, speed 2 gives 500 ms.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the KProgressHUD library (not served by any registry), written from this app's
 * callers: a small dialog with a spinning ProgressBar and a label. Back cancels it when
 * cancellable; touching outside does not. dismiss() is safe on a HUD that was never shown.
 */
public class KProgressHUD {

    /**
     * The library's Style also has determinate pie, annular and bar styles; this stub offers only
     * the spinning one.
     */
    public enum Style { SPIN_INDETERMINATE }

    private final Context context;
    private Style style = Style.SPIN_INDETERMINATE;
    private String label;
    private boolean cancellable = true;
    private int animationSpeed = 1;
    private float dimAmount;
    private Dialog dialog;

    private KProgressHUD(Context context) {
        this.context = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** Only SPIN_INDETERMINATE exists: a turning arc. */
    public KProgressHUD setStyle(Style style) {
        this.style = style;
        return this;
    }

    public KProgressHUD setLabel(String label) {
        this.label = label;
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        return this;
    }

    /** Turns per second of the spinner's arc. */
    public KProgressHUD setAnimationSpeed(int speed) {
        this.animationSpeed = speed;
        return this;
    }

    /** How much the window behind is darkened, 0..1. */
    public KProgressHUD setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    public KProgressHUD show() {
        if (dialog == null) {
            dialog = build();
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private Dialog build() {
        float dp = context.getResources().getDisplayMetrics().density;
        Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = (int) (20 * dp);
        box.setPadding(pad, pad, pad, pad);
        box.setMinimumWidth((int) (100 * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC333333);
        bg.setCornerRadius(10 * dp);
        box.setBackground(bg);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        if (style == Style.SPIN_INDETERMINATE) {
            spinner.setIndeterminateDrawable(new Arc(animationSpeed, 4 * dp));
        }
        int size = (int) (48 * dp);
        box.addView(spinner, new LinearLayout.LayoutParams(size, size));

        if (label != null) {
            TextView text = new TextView(context);
            text.setText(label);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) (10 * dp);
            box.addView(text, lp);
        }

        d.setContentView(box);
        d.setCancelable(cancellable);
        d.setCanceledOnTouchOutside(false);
        Window window = d.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(dimAmount);
        }
        return d;
    }

    /** The spinner's picture: a white three-quarter arc that turns while the ProgressBar runs it. */
    private static final class Arc extends Drawable implements Animatable, Runnable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final long turnMillis;
        private boolean running;

        Arc(int turnsPerSecond, float stroke) {
            turnMillis = 1000 / Math.max(1, turnsPerSecond);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(stroke);
            paint.setColor(Color.WHITE);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float inset = paint.getStrokeWidth();
            long now = SystemClock.uptimeMillis();
            float start = (now % turnMillis) * 360f / turnMillis;
            canvas.drawArc(new RectF(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset),
                    start, 270, false, paint);
            if (running) {
                scheduleSelf(this, now + 16);
            }
        }

        @Override
        public void run() {
            invalidateSelf();
        }

        @Override
        public void start() {
            running = true;
            invalidateSelf();
        }

        @Override
        public void stop() {
            running = false;
            unscheduleSelf(this);
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
