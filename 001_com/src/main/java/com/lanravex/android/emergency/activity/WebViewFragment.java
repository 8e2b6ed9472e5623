/*
 * Hosts an HaWebView that loads the url and settings given through set. It also routes back
 * presses to the page history. set must be called before the view is created, because onCreateView
 * calls setupWebView, which passes both values to load. JavaScript bridges can be added at any
 * time: before the view exists they are queued in pendingInterfaces, and setupWebView attaches
 * them before loading; afterwards they are attached at once. A loading dialog tracks page
 * progress. Back presses go through close, which steps back in the history and lets the activity
 * handle the press only when no history is left.
 */
package com.lanravex.android.emergency.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanravex.android.emergency.webkit.HaWebView;

import app.config.LayoutRes;
import app.config.ViewIds;

import app.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class WebViewFragment extends Fragment {

    private static final Logger log = Logger.getLogger(WebViewFragment.class);

    private FragmentActivity activity;

    private HaWebView webView;

    private LoadingDialog progress;

    private HaWebView.WebViewSettings loadConfig;
    private String url;
    
    // JavaScript interfaces requested before the WebView exists
    private final ArrayList pendingInterfaces = new ArrayList();

    public WebViewFragment() {
        super();
    }

    /**
     * Attaches each queued bridge under its name, then clears the queue so a later call cannot add
     * the same bridges twice.
     */
    private void applyPendingInterfaces() {
        if (webView != null && !pendingInterfaces.isEmpty()) {
            log.debug("Applying " + pendingInterfaces.size() + " pending JavaScript interfaces");
            ArrayList interfacesToApply = pendingInterfaces;
            for (Iterator iterator = interfacesToApply.iterator(); iterator.hasNext();) {
                PendingJsInterface item = (PendingJsInterface) iterator.next();
                webView.addJavascriptInterface(item.bridge, item.name);
                log.debug("Pending JavaScript interface '" + item.name + "' successfully added to WebView");
            }
            pendingInterfaces.clear();
        }
    }

    private void setupWebView(View view) {
        progress = new LoadingDialog(activity);

        webView = view.findViewById(ViewIds.webView);
        // Queued bridges are attached before load, because WebView exposes added interfaces only
        // to pages loaded afterwards, so the first page can already see them.
        if (webView != null) {
            applyPendingInterfaces();
        }

        // The settings, the callback and the url stored by set are all handed to the view here.
        webView.load(loadConfig, new HaWebView.WebViewCallback() {
            @Override
            public void onJsAlert(String message, String result) {

            }

            @Override
            public void onOpenFileChooser(Intent intent, int code) {
                log.debug("onOpenFileChooser  >> " + code);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.debug("onPageFinished  >> " + url);
                progress.hide();
            }

            @Override
            public boolean onPageStarted(WebView view, String url) {
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progressValue) {
                log.debug("onProgressChanged >> " + progressValue);
                // Below 100 the loading dialog is shown, and at 100 it is hidden; for example 40
                // shows it and 100 hides it. onPageFinished also hides it.
                if (progressValue >= 100) {
                    progress.hide();
                } else {
                    progress.show();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                log.error("onReceivedError  >> " + errorCode + " >> " + description);
            }
        }, url);
    }

    /**
     * Attaches the bridge at once if the view exists; otherwise it is queued until setupWebView
     * runs.
     */
    public void addJavascriptInterface(WebViewActivity.JsBridge jsBridge, String s) {
        if (webView != null) {
            webView.addJavascriptInterface(jsBridge, s);
            log.debug("JavaScript interface '" + s + "' successfully added to WebView");
        } else {
            log.debug("WebView not yet initialized. Queueing JavaScript interface '" + s + "' for later");
            pendingInterfaces.add(new PendingJsInterface(jsBridge, s));
        }
    }

    /**
     * Returns false when it handled back by going back one page in the history, and true when
     * there is no history left and the caller may leave.
     */
    public boolean close() {
        if (webView.canGoBack()) {
            webView.goBack();
            return false;
        }

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the history that onSaveInstanceState wrote into the bundle.
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered with this fragment as lifecycle owner, so the callback is active only while
        // the fragment is started and is removed when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // With no history left, the callback disables itself before dispatching back
                // again. Without this, the dispatcher would route the press back into this same
                // callback instead of to the next handler.
                if (close()) {
                    setEnabled(false);
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = getActivity();

        // The fragment instance is kept across configuration changes, so url, loadConfig and the
        // pending queue survive recreation.
        setRetainInstance(true);

        View v = inflater.inflate(LayoutRes.activity_webview, container, false);
        setupWebView(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the WebView state into the bundle so onActivityCreated can restore it.
        webView.saveState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    
    /**
     * Pairs a bridge object with the name under which page scripts reach it.
     */
    private static class PendingJsInterface {
        final WebViewActivity.JsBridge bridge;
        
        final String name;
        
        PendingJsInterface(WebViewActivity.JsBridge bridge, String name) {
            this.bridge = bridge;
            this.name = name;
        }
    }
    
    
    /**
     * Must be called before onCreateView, which reads both fields when the page is loaded.
     */
    public void set(String url, HaWebView.WebViewSettings loadConfig) {
        this.url = url;
        this.loadConfig = loadConfig;
    }

}
