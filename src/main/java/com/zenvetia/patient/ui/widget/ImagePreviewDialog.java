/*
 * Shows one picture full screen, building its only view in onCreate. A local file is decoded
 * synchronously in two passes: the first reads only the size to choose a power-of-two sample size,
 * the second decodes at that reduced size. A remote address is instead handed to
 * AppContext.imageLoader, which fills the view.
 */
package com.zenvetia.patient.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.zenvetia.patient.R;
import com.zenvetia.patient.app.AppContext;

/**
 * Full-screen picture preview on black. isLocal says whether path is a file path (decoded here) or
 * an address (loaded by AppContext.imageLoader). A tap closes it.
 */
public class ImagePreviewDialog extends Dialog {

    // Longest side a decoded local picture may keep; larger files are sampled down.
    private static final int MAX_SIDE = 2048;

    private Context context;
    private String path;
    private boolean isLocal;

    public ImagePreviewDialog(Context context, String path, boolean isLocal) {
        super(context, R.style.Transparent_Dialog);
        this.context = context;
        this.path = path;
        this.isLocal = isLocal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePreviewDialog.this.dismiss();
            }
        });
        this.setContentView(imageView);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (isLocal) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass fills only outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sampleSize = 1;
            // Example: for a 5000x3000 file, 5000/1 and 5000/2=2500 are both over 2048, while
            // 5000/4=1250 is not, so sampleSize is 4 and the bitmap comes out about 1250x750. For
            // an unreadable file the sizes stay -1, the loop never runs, and the view stays black.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
        } else {
            AppContext.imageLoader.displayImage(path, imageView);
        }
    }
}
