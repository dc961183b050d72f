// Stand-in for material-intro's com.heinrichreimersoftware.materialintro.app.IntroActivity: a small
// slide host built in code (no resources). It shows the current slide's title, description and
// call-to-action button, with a next button below (the app hides the back/skip button, so none is
// built). A slide that cannot go forward/backward blocks navigation and the OnNavigationBlockedListeners
// are told; moving on from the last slide finishes the activity with RESULT_OK. View ids:
// android.R.id.title (title), android.R.id.summary (description), android.R.id.button3 (call to action),
// android.R.id.button1 (next).
package com.heinrichreimersoftware.materialintro.app;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;
import com.heinrichreimersoftware.materialintro.slide.Slide;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity {
    public static final int BUTTON_NEXT_FUNCTION_NEXT = 1;
    public static final int BUTTON_NEXT_FUNCTION_NEXT_FINISH = 2;

    public static final int BUTTON_BACK_FUNCTION_SKIP = 2;

    private final List<Slide> slides = new ArrayList<Slide>();
    private final List<OnNavigationBlockedListener> navigationBlockedListeners = new ArrayList<OnNavigationBlockedListener>();
    private int position = 0;
    private boolean buttonNextVisible = true;
    private int buttonNextFunction = BUTTON_NEXT_FUNCTION_NEXT_FINISH;

    private LinearLayout frame;
    private TextView titleView;
    private TextView descriptionView;
    private Button buttonCta;
    private Button buttonNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);

        frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setPadding(pad, pad, pad, pad);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        titleView = new TextView(this);
        titleView.setId(android.R.id.title);
        titleView.setTextSize(24);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        descriptionView = new TextView(this);
        descriptionView.setId(android.R.id.summary);
        descriptionView.setTextSize(16);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setPadding(0, pad, 0, pad);
        buttonCta = new Button(this);
        buttonCta.setId(android.R.id.button3);
        content.addView(titleView);
        content.addView(descriptionView);
        content.addView(buttonCta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout navigation = new LinearLayout(this);
        navigation.setOrientation(LinearLayout.HORIZONTAL);
        buttonNext = new Button(this);
        buttonNext.setId(android.R.id.button1);
        // Only this button moves forward: there is no ViewPager here, so swiping does nothing,
        // unlike material-intro.
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSlide();
            }
        });
        navigation.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        navigation.addView(buttonNext);
        frame.addView(navigation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(frame);
        updateViews();
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** The app hides the back button, which is therefore not built. */
    public void setButtonBackVisible(boolean visible) {
    }

    public void setButtonNextVisible(boolean visible) {
        buttonNextVisible = visible;
        updateViews();
    }

    /**
     * Ignored, since no back/skip button is built, whereas material-intro switches that button
     * between going back and skipping.
     */
    public void setButtonBackFunction(int function) {
    }

    public void setButtonNextFunction(int function) {
        buttonNextFunction = function;
        updateViews();
    }

    public boolean addSlide(Slide slide) {
        boolean added = slides.add(slide);
        updateViews();
        return added;
    }

    /** Replaces the slide at location (the host shows the new one at once) and returns the old one. */
    public Slide setSlide(int location, Slide slide) {
        Slide old = slides.set(location, slide);
        updateViews();
        return old;
    }

    public Slide getSlide(int location) {
        return slides.get(location);
    }

    public int getCount() {
        return slides.size();
    }

    public int getCurrentSlidePosition() {
        return position;
    }

    public void addOnNavigationBlockedListener(OnNavigationBlockedListener listener) {
        navigationBlockedListeners.add(listener);
    }

    public void nextSlide() {
        if (position >= getCount()) return;
        if (canGoForward(position)) {
            goTo(position + 1);
        }
    }

    public void previousSlide() {
        if (position <= 0) return;
        if (canGoBackward(position)) {
            goTo(position - 1);
        }
    }

    @Override
    public void onBackPressed() {
        if (position > 0) {
            previousSlide();
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    private boolean canGoForward(int location) {
        if (buttonNextFunction == BUTTON_NEXT_FUNCTION_NEXT && location >= getCount() - 1) {
            // Finishing is only allowed when the next button's function is "finish".
            return false;
        }
        boolean canGoForward = getSlide(location).canGoForward();
        if (!canGoForward) {
            for (OnNavigationBlockedListener listener : new ArrayList<OnNavigationBlockedListener>(navigationBlockedListeners)) {
                listener.onNavigationBlocked(location, OnNavigationBlockedListener.DIRECTION_FORWARD);
            }
        }
        return canGoForward;
    }

    private boolean canGoBackward(int location) {
        boolean canGoBackward = getSlide(location).canGoBackward();
        if (!canGoBackward) {
            for (OnNavigationBlockedListener listener : new ArrayList<OnNavigationBlockedListener>(navigationBlockedListeners)) {
                listener.onNavigationBlocked(location, OnNavigationBlockedListener.DIRECTION_BACKWARD);
            }
        }
        return canGoBackward;
    }

    private void goTo(int location) {
        position = location;
        if (position >= getCount()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        updateViews();
    }

    private void updateViews() {
        if (frame == null) return;
        boolean hasSlide = position < getCount();
        Slide slide = hasSlide ? getSlide(position) : null;
        boolean last = position >= getCount() - 1;

        titleView.setText("");
        descriptionView.setText("");
        buttonCta.setVisibility(View.GONE);
        if (slide instanceof SimpleSlide) {
            SimpleSlide simpleSlide = (SimpleSlide) slide;
            if (simpleSlide.getTitleRes() != 0) titleView.setText(simpleSlide.getTitleRes());
            if (simpleSlide.getDescriptionRes() != 0) descriptionView.setText(simpleSlide.getDescriptionRes());
            if (simpleSlide.getButtonCtaLabelRes() != 0 && simpleSlide.getButtonCtaClickListener() != null) {
                buttonCta.setText(simpleSlide.getButtonCtaLabelRes());
                buttonCta.setOnClickListener(simpleSlide.getButtonCtaClickListener());
                buttonCta.setVisibility(View.VISIBLE);
            }
        }
        if (slide != null && slide.getBackground() != 0) {
            try {
                frame.setBackgroundColor(getResources().getColor(slide.getBackground(), getTheme()));
            } catch (Resources.NotFoundException e) {
                frame.setBackgroundColor(0);
            }
        }

        boolean finish = buttonNextFunction == BUTTON_NEXT_FUNCTION_NEXT_FINISH;
        buttonNext.setText(last && finish ? "Done" : "Next");
        buttonNext.setVisibility(buttonNextVisible && hasSlide && (finish || !last) ? View.VISIBLE : View.INVISIBLE);
    }
}
