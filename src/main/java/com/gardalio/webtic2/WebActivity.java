/*
 * Hosts a single WebFragment that shows either a page URL or an HTML string passed as intent
 * extras, with the fragment's own header hidden. updateStatusBarColor lets callers tint the status
 * bar from a colour string. Up navigation is routed to the back handling, which pops a back-stack
 * entry before it finishes the activity.
 */
package com.gardalio.webtic2;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Bundle extras = getIntent().getExtras();
        // Both values default to empty strings when there are no extras. If the extras exist but
        // lack a key, getString returns null, and WebFragment checks for null.
        String html = "";
        String url = "";
        if(extras != null){
            html = extras.getString("html");
            url = extras.getString("url");
        }

        Bundle args = new Bundle();
        args.putString("html", html);
        args.putString("url", url);
        args.putBoolean("header", false);
        WebFragment webFragment = new WebFragment();
        webFragment.setArguments(args);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, so adding it again would stack a duplicate.
        if(savedInstanceState == null){
            getSupportFragmentManager().beginTransaction().replace(R.id.web_container, webFragment).commitAllowingStateLoss();
        }
    }

    public void updateStatusBarColor(String color){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for a string it cannot parse.
            window.setStatusBarColor(Color.parseColor(color));
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed(){
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

}
