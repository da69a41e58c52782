/*
 * Binds the activity_lock layout: question and explanation text, a tip label, an options
 * container, a read button and a parent-entry button. Inflate and bind produce a holder whose
 * fields are all non-null, resolved once from the ScrollView root. A layout missing any of the six
 * ids fails at bind time with that id's name.
 */
package com.eldevan.guardmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldevan.guardmobile.R;

public final class ActivityLockBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView explainText;

  /**
   * Only the container is bound; views added into it afterward are not tracked here and must be
   * found through the container itself.
   */
  @NonNull
  public final LinearLayout optionsBox;

  @NonNull
  public final Button parentEntryBtn;

  @NonNull
  public final TextView questionText;

  @NonNull
  public final Button readBtn;

  @NonNull
  public final TextView tipText;

  private ActivityLockBinding(@NonNull ScrollView rootView, @NonNull TextView explainText,
      @NonNull LinearLayout optionsBox, @NonNull Button parentEntryBtn,
      @NonNull TextView questionText, @NonNull Button readBtn, @NonNull TextView tipText) {
    this.rootView = rootView;
    this.explainText = explainText;
    this.optionsBox = optionsBox;
    this.parentEntryBtn = parentEntryBtn;
    this.questionText = questionText;
    this.readBtn = readBtn;
    this.tipText = tipText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False here keeps the parent's layout params without attaching; attachment then follows the
    // flag, and a true flag needs a non-null parent or addView throws.
    View root = inflater.inflate(R.layout.activity_lock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLockBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported below.
    int id;
    // Lookup order is explainText, optionsBox, parentEntryBtn, questionText, readBtn, tipText;
    // only the first absent one is reported, so restoring it may surface the next.
    missingId: {
      id = R.id.explainText;
      TextView explainText = ViewBindings.findChildViewById(rootView, id);
      if (explainText == null) {
        break missingId;
      }

      id = R.id.optionsBox;
      LinearLayout optionsBox = ViewBindings.findChildViewById(rootView, id);
      if (optionsBox == null) {
        break missingId;
      }

      id = R.id.parentEntryBtn;
      Button parentEntryBtn = ViewBindings.findChildViewById(rootView, id);
      if (parentEntryBtn == null) {
        break missingId;
      }

      id = R.id.questionText;
      TextView questionText = ViewBindings.findChildViewById(rootView, id);
      if (questionText == null) {
        break missingId;
      }

      id = R.id.readBtn;
      Button readBtn = ViewBindings.findChildViewById(rootView, id);
      if (readBtn == null) {
        break missingId;
      }

      id = R.id.tipText;
      TextView tipText = ViewBindings.findChildViewById(rootView, id);
      if (tipText == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView, otherwise it throws
      // ClassCastException.
      return new ActivityLockBinding((ScrollView) rootView, explainText, optionsBox, parentEntryBtn,
          questionText, readBtn, tipText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
