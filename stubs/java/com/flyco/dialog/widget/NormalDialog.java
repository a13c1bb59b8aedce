/*
 * Builder calls only store title, content, button and size settings in fields. Nothing is built
 * until onCreate, which runs on the first show and lays out the title, the content and a row of
 * equal-width buttons from those values. Settings changed after the first show therefore do not
 * change the layout, except the listeners, which are read on each click. With no btnText call
 * there are no buttons, and a widthScale of 0 or less leaves the window width as Dialog sets it.
 */
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;

/**
 * Stand-in for FlycoDialog's NormalDialog (the library is not served by any registry), written
 * from this app's callers: a rounded dialog with a title (unless isTitleShow(false)), the content,
 * and a row of one plain Button per btnText, whose text is that btnText. Button i calls listener i
 * of setOnBtnClickL, looked up at click time, so listeners may be set after show().
 */
public class NormalDialog extends Dialog {

    private String title;
    private boolean titleShow = true;
    private float cornerRadius;
    private String content;
    private int contentGravity = Gravity.CENTER_VERTICAL;
    private float[] btnTextSizes = new float[0];
    private float widthScale;
    private String[] btnTexts = new String[0];
    private OnBtnClickL[] listeners = new OnBtnClickL[0];

    public NormalDialog(Context context) {
        super(context);
    }

    public NormalDialog title(String title) {
        this.title = title;
        return this;
    }

    public NormalDialog isTitleShow(boolean titleShow) {
        this.titleShow = titleShow;
        return this;
    }

    /** Corner radius in dp. */
    public NormalDialog cornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public NormalDialog content(String content) {
        this.content = content;
        return this;
    }

    public NormalDialog contentGravity(int gravity) {
        this.contentGravity = gravity;
        return this;
    }

    /** Text size in sp of each button, in button order. */
    public NormalDialog btnTextSize(float... sizes) {
        this.btnTextSizes = sizes;
        return this;
    }

    /** Dialog width as a share of the screen width. */
    public NormalDialog widthScale(float scale) {
        this.widthScale = scale;
        return this;
    }

    public NormalDialog btnText(String... texts) {
        this.btnTexts = texts;
        return this;
    }

    public void setOnBtnClickL(OnBtnClickL... listeners) {
        this.listeners = listeners;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        float dp = context.getResources().getDisplayMetrics().density;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(cornerRadius * dp);
        root.setBackground(bg);
        int pad = (int) (15 * dp);

        if (titleShow) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(0xFF333333);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setPadding(pad, pad, pad, 0);
            root.addView(titleView);
        }

        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextColor(0xFF383838);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentView.setGravity(contentGravity);
        contentView.setPadding(pad, pad, pad, pad);
        contentView.setMinHeight((int) (68 * dp));
        root.addView(contentView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < btnTexts.length; i++) {
            final int index = i;
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
            button.setText(btnTexts[i]);
            button.setAllCaps(false);
            button.setTextColor(0xFF3C8FDB);
            if (i < btnTextSizes.length) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, btnTextSizes[i]);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index < listeners.length && listeners[index] != null) {
                        listeners[index].onBtnClick();
                    }
                }
            });
            buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (widthScale > 0) {
                int width = (int) (context.getResources().getDisplayMetrics().widthPixels * widthScale);
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}
