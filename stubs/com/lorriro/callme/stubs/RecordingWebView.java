package com.lorriro.callme.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps only the last script Capacitor evaluates; the page stand-in needs every one. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // No script runs here, unlike a real WebView.
        WebPage.fromNative(script);
        super.evaluateJavascript(script, callback);
    }
}
