/*
 * Connects WebViewFragment's mWebView field to the R.id.webView view found in the given source,
 * failing when that view is absent, and clears the field again on unbind.
 */
package com.valdeza.plan9records.Fragments;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.valdeza.plan9records.R;

public class WebViewFragment$$ViewBinder<T extends com.valdeza.plan9records.Fragments.WebViewFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webView, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.webView, "field 'mWebView'");
  }

  @Override public void unbind(T target) {
    // After unbind, mWebView stays null until bind runs again.
    target.mWebView = null;
  }
}
