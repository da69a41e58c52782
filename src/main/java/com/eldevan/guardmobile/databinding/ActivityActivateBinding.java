/*
 * Wraps the activity_activate layout so callers get its button, hint text and key input as typed
 * fields instead of repeated id lookups. Both inflate overloads end in bind, which looks up every
 * required view under the root once and builds the holder. A missing view, or a root that is not a
 * ScrollView, fails right there rather than later when a field is used.
 */
package com.eldevan.guardmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldevan.guardmobile.R;

public final class ActivityActivateBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button activateBtn;

  @NonNull
  public final TextView activateHint;

  @NonNull
  public final EditText keyInput;

  private ActivityActivateBinding(@NonNull ScrollView rootView, @NonNull Button activateBtn,
      @NonNull TextView activateHint, @NonNull EditText keyInput) {
    this.rootView = rootView;
    this.activateBtn = activateBtn;
    this.activateHint = activateHint;
    this.keyInput = keyInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActivateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActivateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and adding the view by hand keeps the parent's layout params while
    // leaving attachment to the flag; when the flag is true the parent must not be null, or
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_activate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActivateBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported below.
    int id;
    missingId: {
      id = R.id.activateBtn;
      Button activateBtn = ViewBindings.findChildViewById(rootView, id);
      if (activateBtn == null) {
        break missingId;
      }

      id = R.id.activateHint;
      TextView activateHint = ViewBindings.findChildViewById(rootView, id);
      if (activateHint == null) {
        break missingId;
      }

      id = R.id.keyInput;
      EditText keyInput = ViewBindings.findChildViewById(rootView, id);
      if (keyInput == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView; any other root type throws
      // ClassCastException.
      return new ActivityActivateBinding((ScrollView) rootView, activateBtn, activateHint,
          keyInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
