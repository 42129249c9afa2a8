/*
 * Shows a web page in a WebView, loading the URL from its arguments or, when there is none, an
 * HTML string. onCreate reads the title, url, html and header arguments. onCreateView builds the
 * header, back button, loading dialog and browser, then starts the load. onViewCreated puts the
 * title into the action bar. The loading dialog is shown at start and on each link followed, and
 * hidden whenever a page finishes. The back button walks the browser history first, then closes
 * the screen through WebActivity or through the shared container's popFragment.
 */
package com.gardalio.webtic2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

public class WebFragment extends Fragment {

    private MyStateManager stateManager;
    private View rootView;
    private ActionBar actionBar;
    private TextView title;
    private boolean loaded = false;
    public WebView browser;
    private String pagetitle = "";
    private String pageurl = "";
    private String html = "";
    private RelativeLayout header;
    private ProgressDialog pDialog;
    /**
     * Defaults to true, so the header shows unless a "header" argument sets it to false.
     */
    private Boolean haveHeader = true;

    public WebFragment(){
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Each value is read only when its key is present, so missing keys keep the defaults. A
        // key present with a null value stores null, which is why the load step checks for null.
        if(getArguments() != null){
            if(getArguments().containsKey("title")){
                pagetitle = getArguments().getString("title");
            }
            if(getArguments().containsKey("url")){
                pageurl = getArguments().getString("url");
            }
            if(getArguments().containsKey("html")){
                html = getArguments().getString("html");
            }
            if(getArguments().containsKey("header")){
                haveHeader = getArguments().getBoolean("header");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_web, container, false);

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();

        ImageButton back = (ImageButton)rootView.findViewById(R.id.backBtn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Browser history goes first. When it is exhausted, a WebActivity host handles
                // back itself; otherwise the registered container pops this fragment.
                if(browser != null && browser.canGoBack()){
                    browser.goBack();
                } else if(getActivity() != null && getActivity() instanceof WebActivity){
                    getActivity().onBackPressed();
                } else {
                    stateManager.getCurFragment().popFragment();
                }
            }
        });

        header = (RelativeLayout) rootView.findViewById(R.id.header);
        if(!haveHeader) header.setVisibility(View.GONE);

        browser = (WebView) rootView.findViewById(R.id.webview);
        title = (TextView)rootView.findViewById(R.id.page_title);
        title.setText(pagetitle);

        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getActivity().getString(R.string.Loading));
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        // Any exception from show is swallowed, so view creation still finishes without a visible
        // loader.
        try {
            pDialog.show();
        } catch (Exception e) {
        }

        try {
            browser.getSettings().setJavaScriptEnabled(true);
            browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            browser.getSettings().setLoadWithOverviewMode(true);
            browser.getSettings().setDomStorageEnabled(true);
            browser.getSettings().setSupportZoom(true);
            browser.getSettings().setUseWideViewPort(true);
            browser.getSettings().setPluginState(WebSettings.PluginState.ON);

            // A non-empty URL takes priority. The HTML string is loaded only when the URL is null
            // or empty, and nothing is loaded when both are empty.
            if(pageurl != null && !pageurl.equals("")){
                browser.loadUrl(pageurl);
            } else if(html != null && !html.equals("")){
                browser.loadData(html, "text/html", "UTF-8");
            }
        } catch(Exception e){
            // Load errors are logged only when Constants.DEBUG is set; otherwise they are silently
            // dropped.
            if(Constants.DEBUG) Log.e("WebFragment", e.getLocalizedMessage());
        }
        browser.setWebViewClient(new WebViewClient(){
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                if(pDialog != null){
                    try {
                        pDialog.show();
                    } catch(Exception e){}
                }
                // Returning true after loading the URL here keeps every link inside this WebView
                // and re-shows the loader for each navigation.
                view.loadUrl(url);
                return true;
            }

            /**
             * Hide loader
             */
            @Override
            public void onPageFinished(WebView view, String url){
                if(pDialog != null){
                    try {
                        pDialog.hide();
                    } catch(Exception e){}
                }
            }

        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null){
            // The up arrow is turned on; inside WebActivity, up is mapped to back.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            TextView actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
            actionBarTitle.setText(pagetitle);
        }
    }

    public void onResume(){
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The loader and the WebView belong to the view, so they go with it; a new view makes
        // new ones.
        if(pDialog != null) pDialog.dismiss();
        if(browser != null) browser.destroy();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }
}
