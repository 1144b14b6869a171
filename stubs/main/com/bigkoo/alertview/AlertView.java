package com.bigkoo.alertview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the AlertView library (no registry serves it): a dialog with a title, a message and
 * one button per entry. The listener gets the tapped button's position: CANCELPOSITION for the
 * cancel button, then 0, 1, … for the destructive and the other buttons in order. Without a
 * listener a tap just closes the dialog.
 */
public class AlertView {
    public static final int CANCELPOSITION = -1;

    public enum Style {
        ActionSheet, Alert
    }

    private final Dialog dialog;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, final OnItemClickListener onItemClickListener) {
        dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        for (String text : new String[]{title, msg}) {
            if (text != null) {
                TextView textView = new TextView(context);
                textView.setText(text);
                layout.addView(textView);
            }
        }
        int position = 0;
        for (String[] group : new String[][]{destructive, others}) {
            if (group != null) {
                for (String text : group) {
                    layout.addView(button(context, text, position++, onItemClickListener));
                }
            }
        }
        if (cancel != null) {
            layout.addView(button(context, cancel, CANCELPOSITION, onItemClickListener));
        }
        dialog.setContentView(layout);
    }

    private Button button(Context context, String text, final int position, final OnItemClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemClick(AlertView.this, position);
                }
            }
        });
        return button;
    }

    public AlertView setCancelable(boolean isCancelable) {
        dialog.setCancelable(isCancelable);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
