/*
 * Shows a horizontal strip of labelled thumbnails above a preview area that shows the selected
 * background. addInfos appends each request to infos, adds a placeholder thumbnail tagged with its
 * list index, and hands the thumbnail to the request's displayer. Tapping a thumbnail, or calling
 * setCurrentItem, scrolls that item to the screen centre, records it as selected and runs
 * BackgroundLoader. BackgroundLoader decodes the picture, sizes it to the preview and the stored
 * scale preference, and positions it using the stored alignment preferences. The add button picks
 * a picture from the camera or the gallery; results go to the hosting activity with request codes
 * 24 and 25, so activity must be set first. setThumbSize must also be called before any item is
 * added.
 */
package com.galverix.glance.control.scrollimage;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galverix.glance.BackgroundScrollView;
import com.galverix.glance.GlanceApp;
import com.galverix.glance.R;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.BitmapStorage;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays the user selected backgrounds
 */
public class ScrollGalleryView extends LinearLayout {

    /**
     * Each thumbnail's tag is its index in this list at the moment it was added.
     */
    public List<ScrollImageRequest> infos;
    public android.support.v7.app.AppCompatActivity activity;
    /**
     * Static, so the camera output location can be read after the activity gets its result.
     */
    public static Uri customImageUri;

    private Context context;
    private HorizontalScrollView scrollView;
    private LinearLayout itemContainer;
    private View previewArea;
    private ImageView backgroundView;
    private Point displaySize;

    private int selectedIndex;
    private ScrollImageRequest selectedInfo;
    /**
     * Zero until setThumbSize is called; layout params and the centring maths read it.
     */
    private int thumbSize;

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        infos = new ArrayList<>();

        this.setOrientation(VERTICAL);
        displaySize = getDisplaySize();
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Inflates the layout directly into this view, so the findViewById calls below search its
        // children.
        inflater.inflate(R.layout.view_gallery, this, true);

        scrollView = (HorizontalScrollView) findViewById(R.id.scroll_horiz);

        Button addBg = (Button) findViewById(R.id.btnAddBackground);
        addBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooser();
            }

            // The chooser result arrives in the activity's onActivityResult with request code 25.
            private void launchGallery() {
                Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                activity.startActivityForResult(Intent.createChooser(galleryIntent, context.getString(R.string.title_select_picture)), 25);
            }

            // Inserts a MediaStore row first to get a URI for the camera to write into; the result
            // comes back with request code 24.
            private void launchCamera() {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "CUSTOM_IMAGE");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From camera");
                customImageUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, customImageUri);
                activity.startActivityForResult(intent, 24);
            }

            private void showChooser() {
                final CharSequence items[] = new CharSequence[]{context.getString(R.string.camera), context.getString(R.string.gallery)};
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle(R.string.title_picture_source);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Items are matched by their text. Without storage permission, choosing
                        // either source does nothing.
                        boolean hasPermission = GlanceUtils.checkStoragePermission(context);
                        if (items[which].equals(context.getString(R.string.gallery))) {
                            if (hasPermission)
                                launchGallery();
                        } else if (items[which].equals(context.getString(R.string.camera))) {
                            if (hasPermission)
                                launchCamera();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            }
        });

        previewArea = findViewById(R.id.preview_area);
        backgroundView = (ImageView) findViewById(R.id.backgroundView);
        itemContainer = (LinearLayout) findViewById(R.id.scroll_container);
        // Half-screen padding on each side lets the first and last thumbnails scroll to the screen
        // centre.
        itemContainer.setPadding(displaySize.x / 2, 0, displaySize.x / 2, 0);
    }

    /**
     * Any failure while selecting is logged and the tap is ignored.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                scrollToView(v);
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
            }
        }
    };

    /**
     * Puts the label above the image in a vertical container. The tag is infos.size() - 1, so the
     * request must already be in the list when this runs.
     */
    private ImageView addThumbnail(Bitmap src, String title, String resourceName) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbSize, thumbSize);
        lp.setMargins(10, 10, 10, 10);
        ImageView img = createThumbnailView(lp, scaleThumbnail(src));

        LinearLayout ct = new LinearLayout(itemContainer.getContext());
        ct.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ct.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(itemContainer.getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setText(title);
        textView.setTextSize(10);
        ct.addView(textView);
        ct.addView(img);
        ct.setTag(infos.size() - 1);

        // The generated entry gets a fixed numeric id. Any existing view with that id is removed
        // before the new one is added, so the strip keeps at most one such item.
        if (resourceName.equals(AppConstants.GENERATED_VIEW_ID)) {
            ct.setId(Integer.parseInt(AppConstants.GENERATED_VIEW_ID));
            View viewToRemove = itemContainer.findViewById(Integer.parseInt(AppConstants.GENERATED_VIEW_ID));
            if (viewToRemove != null) {
                itemContainer.removeView(viewToRemove);
            }
        }
        itemContainer.addView(ct);

        return img;
    }

    private ImageView createThumbnailView(LinearLayout.LayoutParams lp, Bitmap src) {
        ImageView img = new ImageView(context);
        img.setLayoutParams(lp);
        img.setImageBitmap(src);
        img.setTag(infos.size() - 1);
        img.setOnClickListener(itemClickListener);
        // The placeholder is centred unscaled; the displayer callback in addInfos switches to
        // FIT_CENTER.
        img.setScaleType(ImageView.ScaleType.CENTER);
        img.setBackgroundColor(Color.BLACK);
        return img;
    }

    /**
     * Centre-crops the source to a thumbSize square.
     */
    private Bitmap scaleThumbnail(Bitmap src) {
        return ThumbnailUtils.extractThumbnail(src, thumbSize, thumbSize);
    }

    /**
     * Example: screen width 1080, thumbSize 200 and a view whose left edge is at 100 give a centre
     * of 200 and a target of 540. Scrolling by -340 moves the content right until the view is
     * centred.
     */
    private void scrollToView(View view) {
        int[] outLoc = new int[2];
        view.getLocationOnScreen(outLoc);
        int currentCenter = outLoc[0] + thumbSize / 2;
        int targetCenter = displaySize.x / 2;
        int requiredScroll = targetCenter - currentCenter;
        scrollView.smoothScrollBy(-requiredScroll, 0);

        // The view must carry an Integer tag; thumbnails and their containers both hold the list
        // index.
        selectedIndex = (Integer) view.getTag();
        selectedInfo = infos.get(selectedIndex);
        loadBackground(selectedInfo.getName());
    }

    /**
     * Runs the loader synchronously on the calling thread; only its retry goes through a Handler.
     */
    private void loadBackground(String resourceName) {
        BackgroundLoader loader = new BackgroundLoader();
        loader.resourceName = resourceName;
        loader.run();
    }

    class BackgroundLoader implements Runnable {
        public String resourceName;
        /**
         * Bound to the looper of the thread that created the loader, which is where retries run.
         */
        private final Handler handler = new Handler();

        public BackgroundLoader() {}

        @Override
        public void run() {
            // Stays 0 for the generated entry, whose picture does not come from a drawable
            // resource.
            int resId = 0;
            try {
                int bmpHeight, bmpWidth;
                Bitmap bitmap = null;
                // Prefers the in-memory bitmap and falls back to the stored "CUSTOM_IMAGE" bitmap.
                if (resourceName.equals(AppConstants.GENERATED_VIEW_ID)) {
                    if(BackgroundScrollView.customBitmap != null)
                        bitmap = BackgroundScrollView.customBitmap;
                    else
                        bitmap = BitmapStorage.loadBitmap(context, "CUSTOM_IMAGE");
                } else {
                    resId = getResources().getIdentifier(resourceName, "drawable", getContext().getPackageName());
                    bitmap = BitmapFactory.decodeResource(getResources(), resId);
                }
                int previewHeight = previewArea.getHeight();
                int previewWidth = previewArea.getWidth();
                if (bitmap != null) {
                    bmpHeight = bitmap.getHeight();
                    bmpWidth = bitmap.getWidth();
                } else {
                    // With no bitmap, the preview size stands in, so the aspect-ratio maths below
                    // still has non-zero sizes once layout is done.
                    bmpWidth = previewWidth;
                    bmpHeight = previewHeight;
                }
                if (previewHeight == 0 && previewWidth == 0) {
                    // Layout not measured yet, retry shortly
                    handler.removeCallbacks(this);
                    // removeCallbacks just before ensures at most one retry of this loader is
                    // pending.
                    handler.postDelayed(this, 1);
                    return;
                }
                float newWidth, newHeight;
                // Examples: a 600x800 image in a 1080x1920 portrait preview becomes 1080x1440. An
                // 800x600 image in a 1920x1080 landscape preview becomes 1080x810, because the
                // width is taken from the preview height.
                boolean previewPortrait = previewHeight > previewWidth;
                float imageRatio = (float)bmpHeight / (float)bmpWidth;
                if(imageRatio > 1) {
                    if(previewPortrait) {
                        newWidth = previewWidth;
                        newHeight = newWidth * imageRatio;
                    } else {
                        newHeight = previewHeight;
                        newWidth = newHeight / imageRatio;
                    }
                } else {
                    if(previewPortrait) {
                        newWidth = previewWidth;
                        newHeight = newWidth * imageRatio;
                    } else {
                        newWidth = previewHeight;
                        newHeight = newWidth * imageRatio;
                    }
                }
                PrefsManager prefs = GlanceApp.getSharedPrefWrapper(previewArea.getContext());
                int fontSize = prefs.getInt("bg_font_size", AppConstants.DEFAULT_BACKGROUND_SIZE);
                // A stored value of 20 keeps the computed size, and 10 halves it.
                newWidth = newWidth * fontSize / 20.0F;
                newHeight = newHeight * fontSize / 20.0F;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Vertical 0, 1 and 2 mean top, centre and bottom, with top as the default;
                // horizontal 0, 1 and 2 mean left, centre and right, with centre as the default.
                // Other values add no rule.
                int bgPositionV = prefs.getInt("KEY_BG_POSITION_VERTICAL", 0);
                int bgPositionH = prefs.getInt("KEY_BG_POSITION_HORIZONTAL", 1);
                if (bgPositionV == 0)
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                else if (bgPositionV == 1)
                    lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                else if (bgPositionV == 2)
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                if (bgPositionH == 0)
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                else if (bgPositionH == 1)
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                else if (bgPositionH == 2)
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                backgroundView.setLayoutParams(lp);
                // Setting equal minimum and maximum sizes pins the view to the computed size.
                backgroundView.setMinimumHeight((int) newHeight);
                backgroundView.setMinimumWidth((int) newWidth);
                backgroundView.setMaxHeight((int) newHeight);
                backgroundView.setMaxWidth((int) newWidth);

                // Resources whose name ends in "_gif" are loaded from resId through Glide at
                // 500x500 and played once. A non-animated result is not shown.
                if (resourceName.endsWith("_gif")) {
                    backgroundView.setBackgroundDrawable(null);
                    // The background is cleared first so the previous picture does not show behind
                    // the animation.
                    Glide
                            .with(previewArea.getContext())
                            .load(Integer.valueOf(resId))
                            .override(500, 500)
                            .into(new com.bumptech.glide.request.target.SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>(500, 500) {
                                @Override
                                public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                                    if (resource.isAnimated()) {
                                        backgroundView.setImageDrawable(resource);
                                        resource.setLoopCount(1);
                                        resource.start();
                                    }
                                }
                            });
                } else if (bitmap == null) {
                    // Without a bitmap the preview shows no picture, not the one picked before.
                    backgroundView.setImageResource(android.R.color.transparent);
                    backgroundView.setBackgroundDrawable(null);
                } else {
                    backgroundView.setImageResource(android.R.color.transparent);
                    // Scaled without filtering to the computed size and shown as the view
                    // background, with the image drawable cleared.
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, false);
                    backgroundView.setBackgroundDrawable(new BitmapDrawable(resizedBitmap));
                }
            } catch (java.lang.Exception ex) {
                // On any failure the message is logged and the preview keeps whatever it showed
                // before.
                Logger.error(ex.getMessage());
            }
        }
    }

    /**
     * Used as the placeholder for every new thumbnail; the drawable must be a BitmapDrawable for
     * the cast to succeed.
     */
    private Bitmap getDefaultThumbnail() {
        return ((android.graphics.drawable.BitmapDrawable) GlanceUtils.getDrawableCompat(getContext(), R.drawable.no_background)).getBitmap();
    }

    private Point getDisplaySize() {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // Display.getSize needs HONEYCOMB_MR2 or later; older versions use the separate width and
        // height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.set(display.getWidth(), display.getHeight());
        }
        return size;
    }

    /**
     * index is a child position in the strip. An out-of-range index gives a null child, which
     * fails inside the try block and is only logged.
     */
    public ScrollGalleryView setCurrentItem(int index) {
        try {
            scrollToView(itemContainer.getChildAt(index));
        } catch (Exception ex) {
            Logger.error("Exception setCurrentItem: " + ex.getMessage());
        }
        return this;
    }

    public ScrollGalleryView addInfo(ScrollImageRequest info) {
        if (info == null) {
            throw new NullPointerException("Infos may not be null!");
        }
        return addInfos(Collections.singletonList(info));
    }

    /**
     * Returns this for chaining. Each request is appended before its thumbnail is built, because
     * addThumbnail tags it with infos.size() - 1.
     */
    public ScrollGalleryView addInfos(List<ScrollImageRequest> infos) {
        if (infos == null) {
            throw new NullPointerException("Infos may not be null!");
        }
        for (final ScrollImageRequest info : infos) {
            // When the new request has the generated name and any entry already has it, the last
            // element of the list is removed once before the new one is appended.
            if (info.getName().equals(AppConstants.GENERATED_VIEW_ID)) {
                for (ScrollImageRequest image : this.infos) {
                    if (image.getName().equals(AppConstants.GENERATED_VIEW_ID)) {
                        this.infos.remove(this.infos.size() - 1);
                        break;
                    }
                }
            }
            this.infos.add(info);

            String title = info.getTitle();
            // A missing or empty title falls back to the string resource given by getResId.
            if (title == null || title.equals("")) {
                title = getResources().getString(info.getResId());
            }

            final ImageView thumbnail = addThumbnail(getDefaultThumbnail(), title, info.getName());
            info.getDisplayer().display(getContext(), thumbnail, new ScrollImageLoader.ScrollImageCallback() {
                @Override
                public void onDisplayed() {
                    // The displayer signals here that the real image is in place, and it is then
                    // scaled to fit the square.
                    thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            });
        }
        return this;
    }

    /**
     * GONE removes the button from the layout rather than only hiding it.
     */
    public void setButtonHidden(boolean isHidden) {
        Button addBg = (Button) findViewById(R.id.btnAddBackground);
        if (isHidden)
            addBg.setVisibility(GONE);
        else
            addBg.setVisibility(VISIBLE);
    }

    public ScrollGalleryView setThumbSize(int size) {
        this.thumbSize = size;
        return this;
    }

    /**
     * Null until the first selection; getSelectedImage returns 0 until then.
     */
    public ScrollImageRequest getSelectedBackground() {
        return selectedInfo;
    }

    public int getSelectedImage() {
        return selectedIndex;
    }
}
