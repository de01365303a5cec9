package com.dalsania.ivcalcgo.utilities.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows the screenshot copy at the given path; a tap closes it.
 */
public class ScreenshotPreviewDialog extends Dialog {

    public ScreenshotPreviewDialog(Context context, String path) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setContentView(image);
        Glide.with(context).load(path).into(image);
    }
}
