/*
 * Shows one drawable full-screen, scaled to fit, with a back button. The caller hands the image
 * over through a static field set just before launch, because the Intent carries no extras;
 * onCreate reads it and onDestroy clears it.
 */
package com.zl.ksassist.activity.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.zl.ksassist.R;

public class PhotoActivity extends SecondaryBaseActivity {

    private ImageView img;
    private static Drawable drawable;

    public static void actionLuanch(Context context, Drawable drawable) {
        PhotoActivity.drawable = drawable;
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the application,
        // start this screen.
        context.startActivity(new Intent(context, PhotoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_layout);
        findViewById(R.id.btn_back).setOnClickListener(this);
        img = findViewById(R.id.img);
        if (drawable != null) {
            img.setImageDrawable(drawable);
        }
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override protected void onDestroy() {
        drawable = null;
        super.onDestroy();
    }
}
