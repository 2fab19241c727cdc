/*
 * Shows a five-page image walkthrough on first launch, then hands over to UDPBroadcastScreen. The
 * continue button stores the string "false" under the preference "first_time", which makes later
 * launches skip straight to the next screen. A circle indicator tracks the pager, and the page
 * listener swaps it for the continue button on the last page.
 */
package de.talvanor.ibiscontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.github.jrejaud.viewpagerindicator2.CirclePageIndicator;

public class TutorialScreen extends Activity {
    ViewPager pager;
    CirclePageIndicator indicator;
    Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The walkthrough is shown only until its continue button has saved "first_time".
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("first_time", "").equals("false")) {
            // finish followed by return stops this activity before any layout is built.
            startActivity(new Intent(this, UDPBroadcastScreen.class));
            finish();
            return;
        }

        // Window features must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.walkthrough_activity);

        // Shown only on the last page. Its visibility on the first page comes from the layout,
        // since no page-selected event fires for the initial page.
        this.continueButton = (Button) findViewById(R.id.button);

        pager = (ViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(new WalkthroughAdapter());


        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // With snap set, the filled circle moves only when a page settles, not while dragging.
        indicator.setSnap(true);

        // Set on the indicator, which is bound to the pager above.
        indicator.setOnPageChangeListener(new PageChangeListener());

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPref;
                sharedPref = PreferenceManager.getDefaultSharedPreferences(TutorialScreen.this);
                // Any value other than "false", including the empty default, keeps the walkthrough
                // showing at start.
                sharedPref.edit().putString("first_time", "false").apply();

                Intent mainIntent = new Intent(TutorialScreen.this, UDPBroadcastScreen.class);
                startActivity(mainIntent);
                // Finishing removes the walkthrough from the back stack, so Back does not return
                // to it.
                TutorialScreen.this.finish();
            }
        });
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            // The last page shows the continue button instead of the indicator
            if (i != 4) {
                indicator.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
            } else {
                // Reached only at index 4, the last of the five pages from getCount; a different
                // page count needs this index changed too.
                indicator.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    class WalkthroughAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is its own view, so comparing identity is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; it is attached to the container below.
            View view = inflater.inflate(R.layout.walkthrough_single_view, null);

            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
            switch (position) {
                case 0:
                    imageView.setImageResource(R.drawable.step1);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.step2);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.step3);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.step4);
                    break;
                case 4:
                    imageView.setImageResource(R.drawable.step5);
                    Log.d("IBIS", "Position 5");
                    break;
            }


            // The view itself is returned as the page key, which isViewFromObject matches and
            // destroyItem removes.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Must match the five image cases and the last-page index checked in onPageSelected.
            return 5;
        }
    }
}
