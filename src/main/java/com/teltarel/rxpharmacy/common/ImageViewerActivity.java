/*
 * Full-screen image viewer that takes an image URL and an optional Authorization header from the
 * launching intent and loads the image with Glide. While loading it switches between placeholder,
 * spinner and image states. onCreate binds the views, then runs readIntentExtras before loadImage,
 * because loadImage reads the fields that readIntentExtras fills. Touches reach one
 * ScaleGestureDetector both through the root view's touch listener and through the activity's
 * onTouchEvent, and its listener scales the ImageView. Tapping the root while the placeholder
 * shows starts the load again.
 */
package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.database.ImageLoader;

public class ImageViewerActivity extends AppCompatActivity {
    protected Context context;

    private View placeholderView;
    private View placeholderIcon;
    private View loadingSpinner;
    private View messageView;
    private ImageView imageView;
    private ScaleGestureDetector scaleDetector;
    /**
     * Running zoom factor that builds up over gestures; loadImage does not reset it.
     */
    private float scaleFactor = 1f;

    private String imageUrl;
    private String authorizationHeader;

    private class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies by the step since the last event, then clamps to 0.1–5.0; for example,
            // 4.0 × 1.5 = 6.0 is stored as 5.0.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
            imageView.setScaleX(scaleFactor);
            imageView.setScaleY(scaleFactor);
            return true;
        }
    }

    /**
     * Resets the views to a hidden image over a bare placeholder container, then shows the
     * placeholder state for a missing URL or starts the Glide request with the spinner showing.
     */
    private void loadImage() {
        placeholderView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.INVISIBLE);

        // Show placeholder while image is loading.
        placeholderIcon.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);

        // Null or empty URL makes no request and goes straight to the tappable placeholder state.
        if (TextUtils.isEmpty(imageUrl)) {
            showPlaceholder();
            return;
        }

        GlideUrl glideUrl = new GlideUrl(imageUrl);
        // The header is attached only when non-empty, so the request is rebuilt as a GlideUrl that
        // carries LazyHeaders.
        if (!TextUtils.isEmpty(authorizationHeader)) {
            LazyHeaders headers = new LazyHeaders.Builder().addHeader("Authorization", authorizationHeader).build();
            glideUrl = new GlideUrl(imageUrl, headers);
        }

        // The spinner stays visible until one of the listener callbacks below replaces the state.
        loadingSpinner.setVisibility(View.VISIBLE);
        ImageLoader.with(context).load(glideUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        imageView.setBackground(null);
                        showPlaceholder();
                        // Returning false lets Glide still pass the failure on to the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        showImage();
                        // Returning false lets Glide set the drawable into imageView as it
                        // normally does.
                        return false;
                    }
                })
                .into(imageView);

    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Without an intent both fields stay null, which loadImage turns into the placeholder
        // state.
        if (intent == null) {
            return;
        }

        imageUrl = intent.getStringExtra("rxpharmacy.common.EXTRA_IMAGE_URL");
        authorizationHeader = intent.getStringExtra("rxpharmacy.common.EXTRA_AUTHORIZATION_HEADER");
    }

    /**
     * Showing placeholderView here is also what lets the root click listener retry.
     */
    private void showPlaceholder() {
        imageView.setBackground(null);
        imageView.setVisibility(View.INVISIBLE);
        placeholderView.setVisibility(View.VISIBLE);
        placeholderIcon.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
    }

    private void showImage() {
        imageView.setVisibility(View.VISIBLE);
        placeholderView.setVisibility(View.GONE);
        placeholderIcon.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application context is handed to ImageLoader so the request is not tied to this activity
        // instance.
        context = getApplicationContext();
        setContentView(R.layout.activity_image_viewer);

        View rootView = findViewById(R.id.root);
        imageView = findViewById(R.id.image);
        placeholderView = findViewById(R.id.image_placeholder);
        loadingSpinner = findViewById(R.id.image_loading_spinner);
        messageView = findViewById(R.id.image_message);
        placeholderIcon = findViewById(R.id.image_placeholder_icon);

        scaleDetector = new ScaleGestureDetector(this, new ZoomGestureListener());

        readIntentExtras();
        loadImage();

        // The clickable root receives the touches, so it passes them to the scale detector too.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                // Returning false leaves the event unconsumed, so the root's click listener below
                // still fires.
                return false;
            }
        });

        // If image is in the placeholder state, allow tapping the screen to try again.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (placeholderView.getVisibility() == View.VISIBLE) {
                    loadImage();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_INBOX_ATTACHMENT_VIEWER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Catches touches that no view consumed, so pinches outside the root still reach the
        // detector.
        scaleDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
