/*
 * Gives typed access to the views of layout activity_main. The two inflate methods inflate the
 * layout and hand its root to bind, which looks up each id once and stores the views in final
 * fields. Callers then use those fields and getRoot instead of repeated findViewById calls. A
 * binding made by bind over an existing hierarchy works the same way, so the view passed in must
 * be the root of this layout.
 */
package com.rallatro.smartsales.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.insets.ProtectionLayout;

import com.rallatro.smartsales.R;

/**
 * View binding of layout activity_main: one field for each view with an id.
 */
public final class ActivityMainBinding {
  @NonNull
  private final ProtectionLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final View notificationAccent;

  @NonNull
  public final LinearLayout notificationContainer;

  @NonNull
  public final Button testPaiement;

  @NonNull
  public final TextView textWait;

  @NonNull
  public final WebView webview;

  private ActivityMainBinding(@NonNull ProtectionLayout rootView, @NonNull Button button,
      @NonNull FrameLayout contentContainer, @NonNull View notificationAccent,
      @NonNull LinearLayout notificationContainer, @NonNull Button testPaiement,
      @NonNull TextView textWait, @NonNull WebView webview) {
    this.rootView = rootView;
    this.button = button;
    this.contentContainer = contentContainer;
    this.notificationAccent = notificationAccent;
    this.notificationContainer = notificationContainer;
    this.testPaiement = testPaiement;
    this.textWait = textWait;
    this.webview = webview;
  }

  @NonNull
  public ProtectionLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the inflated root itself rather than the parent,
    // and the layout params still come from the parent; the root is added by hand below only when
    // asked.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The root must be a ProtectionLayout, or this cast throws ClassCastException before any view
    // is looked up.
    return new ActivityMainBinding((ProtectionLayout) rootView,
        rootView.findViewById(R.id.button), rootView.findViewById(R.id.contentContainer),
        rootView.findViewById(R.id.notificationAccent),
        rootView.findViewById(R.id.notificationContainer),
        rootView.findViewById(R.id.testPaiement), rootView.findViewById(R.id.textWait),
        rootView.findViewById(R.id.webview));
  }
}
