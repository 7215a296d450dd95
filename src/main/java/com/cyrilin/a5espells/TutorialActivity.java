package com.cyrilin.a5espells;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.cyrilin.a5espells.Adapter.TutorialAdapter;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tutorial);

        final ViewPager2 pager = findViewById(R.id.tutorialPager);

        // This is the stuff that will go on the pages
        List<String> pages = new ArrayList<>();
        pages.add("Welcome to\n5e Spells");
        pages.add("Add content\nfrom our forums");
        pages.add("third panel");
        pages.add("Enjoy, and please\ngive us your feedback.");

        // Create the adapter that will insert the stuff on the page
        TutorialAdapter adapter = new TutorialAdapter(TutorialActivity.this, pages);
        // Put that stuff in the widget
        pager.setAdapter(adapter);

        final LinearLayout dotLayout = findViewById(R.id.tabLayout);

        // This creates a dot indicator for each page
        for (int i = 0; i < pages.size(); i++) {
            // Creates a new TextView
            TextView tv = new TextView(TutorialActivity.this);
            // Fills the text with a dot
            tv.setText("\u2022");
            // Sets the padding between the dots
            tv.setPadding(6,0,6,0);
            // sets the text size
            tv.setTextSize(44);
            // Sets the text color
            tv.setTextColor(getResources().getColor(R.color.back));
            // Adds it to the dot layout
            dotLayout.addView(tv);
        }

        final TextView nextText = findViewById(R.id.nextID);

        // This sets the click on skip
        findViewById(R.id.skipID).setOnClickListener(new View.OnClickListener() {
            @Override

            // sends you out of the tutorial
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // This sets the click on next
        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks if its the last page
                if (pager.getCurrentItem() == pages.size() - 1) {
                    // exits the tutorial
                    onBackPressed();
                } else {
                    // Otherwise goes to the next page
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        // This sets the listener to the page changes
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Checks if its the last page
                if (pager.getCurrentItem() == pages.size() - 1) {
                    // Changes the text to Got It
                    nextText.setText("Got it!");
                } else {
                    // Otherwise changes the text to next
                    nextText.setText("Next ->");
                }

                // cycles through all the dots in the linear layout
                for (int i = 0; i < dotLayout.getChildCount(); i++) {
                    // gets the dot and sets the text color to back
                    TextView tv = (TextView) dotLayout.getChildAt(i);
                    tv.setTextColor(getResources().getColor(R.color.back));
                }
                TextView tv = (TextView) dotLayout.getChildAt(pager.getCurrentItem());
                tv.setTextColor(getResources().getColor(R.color.colorPrimaryTrans));
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        });
    }
}
