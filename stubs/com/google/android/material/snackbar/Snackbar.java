// Stand-in for Material Components' Snackbar, whose resources need aapt2, which these machines lack.
// A bar of a message and an action button, built in code, shown at the bottom of the screen that
// holds the given view until its action is clicked.
package com.google.android.material.snackbar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.R;

public class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;

    private final View anchor;
    private final LinearLayout bar;
    private final Button action;

    private Snackbar(View anchor, CharSequence text) {
        this.anchor = anchor;
        bar = new LinearLayout(anchor.getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.DKGRAY);
        TextView message = new TextView(anchor.getContext());
        message.setId(R.id.snackbar_text);
        message.setText(text);
        message.setTextColor(Color.WHITE);
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        action = new Button(anchor.getContext());
        action.setId(R.id.snackbar_action);
        action.setVisibility(View.GONE);
        bar.addView(action);
    }

    /** Only LENGTH_INDEFINITE is used: the bar stays until its action is clicked. */
    public static Snackbar make(View view, CharSequence text, int duration) {
        // duration is ignored here, unlike Material, whose LENGTH_SHORT and LENGTH_LONG hide the
        // bar by themselves.
        return new Snackbar(view, text);
    }

    public Snackbar setAction(CharSequence text, View.OnClickListener listener) {
        action.setText(text);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(v -> {
            listener.onClick(v);
            ((ViewGroup) bar.getParent()).removeView(bar);
        });
        return this;
    }

    public View getView() {
        return bar;
    }

    public Snackbar setActionTextColor(int color) {
        action.setTextColor(color);
        return this;
    }

    /** Adds the bar at the bottom of the screen's content, on the UI thread of the given view. */
    public void show() {
        anchor.post(() -> {
            ViewGroup content = anchor.getRootView().findViewById(android.R.id.content);
            content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        });
    }
}
