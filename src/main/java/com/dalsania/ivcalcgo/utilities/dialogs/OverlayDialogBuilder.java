package com.dalsania.ivcalcgo.utilities.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalsania.ivcalcgo.R;

/**
 * A dialog made of plain views, for use inside an overlay window where no Dialog can be shown.
 * The caller adds getView() to its layout and removes it again from the button listeners.
 */
public class OverlayDialogBuilder {

    private View view;

    public OverlayDialogBuilder(Context context) {
        // Inflated with no parent, so the layout's root params are dropped; the caller supplies
        // them when it adds the view.
        view = View.inflate(context, R.layout.overlay_dialog, null);
    }

    /**
     * Each setter returns this so calls can be chained.
     */
    public OverlayDialogBuilder setTitle(String title) {
        ((TextView) view.findViewById(R.id.overlay_dialog_title)).setText(title);
        return this;
    }

    public OverlayDialogBuilder setMessage(String message) {
        ((TextView) view.findViewById(R.id.overlay_dialog_message)).setText(message);
        return this;
    }

    /**
     * A second call replaces the text and listener set before. The listener does not remove the
     * view; the caller does that.
     */
    public OverlayDialogBuilder setPositiveButton(String text, View.OnClickListener listener) {
        Button button = (Button) view.findViewById(R.id.overlay_dialog_positive);
        button.setText(text);
        button.setOnClickListener(listener);
        return this;
    }

    public OverlayDialogBuilder setNegativeButton(String text, View.OnClickListener listener) {
        Button button = (Button) view.findViewById(R.id.overlay_dialog_negative);
        button.setText(text);
        button.setOnClickListener(listener);
        return this;
    }

    /**
     * Returns the same view on every call; adding it while it still has a parent throws.
     */
    public View getView() {
        return view;
    }
}
