package com.dalsania.ivcalcgo.utilities.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows the screenshot copy at the given path; a tap closes it.
 */
public class ScreenshotPreviewDialog extends Dialog {

    public ScreenshotPreviewDialog(Context context, String path) {
        super(context);
        // Window features must be requested before setContentView; requesting one after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        // A tap anywhere on the picture closes the dialog.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // A wrap_content height lets Glide size the load: a match_parent picture in a dialog is laid out 0 px high
        setContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Glide.with(context).load(path).into(image);
    }
}
