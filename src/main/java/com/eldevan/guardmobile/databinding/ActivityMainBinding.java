/*
 * Binds the activity_main layout, the largest of these: status text, permission, overlay,
 * accessibility and admin buttons, subject and monitor-all checkboxes, a grade spinner, minutes
 * and PIN inputs, and save, start, stop and bank-entry buttons. The two inflate overloads both end
 * in bind, which resolves all sixteen views once from the root and returns them in a single
 * holder. Every field is final and checked before construction, so code using the binding can read
 * any field without null checks. A layout edit that drops an id fails immediately with that id's
 * name.
 */
package com.eldevan.guardmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldevan.guardmobile.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button accessibilityBtn;

  @NonNull
  public final Button adminBtn;

  @NonNull
  public final Button bankEntryBtn;

  @NonNull
  public final CheckBox cbChinese;

  @NonNull
  public final CheckBox cbEnglish;

  @NonNull
  public final CheckBox cbMath;

  @NonNull
  public final CheckBox cbMonitorAll;

  @NonNull
  public final Spinner gradeSpinner;

  /**
   * minutesInput and pinInput are EditText references only; the binding never reads or validates
   * their contents, so parsing and range checks are left to the caller.
   */
  @NonNull
  public final EditText minutesInput;

  @NonNull
  public final Button overlayBtn;

  @NonNull
  public final Button permissionBtn;

  @NonNull
  public final EditText pinInput;

  @NonNull
  public final Button saveSettingsBtn;

  @NonNull
  public final Button startServiceBtn;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final Button stopServiceBtn;

  /**
   * Argument order matches the field order; the constructor only stores references and checks
   * nothing, relying on bind to have rejected nulls.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button accessibilityBtn,
      @NonNull Button adminBtn, @NonNull Button bankEntryBtn, @NonNull CheckBox cbChinese,
      @NonNull CheckBox cbEnglish, @NonNull CheckBox cbMath, @NonNull CheckBox cbMonitorAll,
      @NonNull Spinner gradeSpinner, @NonNull EditText minutesInput, @NonNull Button overlayBtn,
      @NonNull Button permissionBtn, @NonNull EditText pinInput, @NonNull Button saveSettingsBtn,
      @NonNull Button startServiceBtn, @NonNull TextView statusText,
      @NonNull Button stopServiceBtn) {
    this.rootView = rootView;
    this.accessibilityBtn = accessibilityBtn;
    this.adminBtn = adminBtn;
    this.bankEntryBtn = bankEntryBtn;
    this.cbChinese = cbChinese;
    this.cbEnglish = cbEnglish;
    this.cbMath = cbMath;
    this.cbMonitorAll = cbMonitorAll;
    this.gradeSpinner = gradeSpinner;
    this.minutesInput = minutesInput;
    this.overlayBtn = overlayBtn;
    this.permissionBtn = permissionBtn;
    this.pinInput = pinInput;
    this.saveSettingsBtn = saveSettingsBtn;
    this.startServiceBtn = startServiceBtn;
    this.statusText = statusText;
    this.stopServiceBtn = stopServiceBtn;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the parent's layout params while deferring attachment to the flag; with
    // attachToParent true and a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any already-inflated view, so it can also wrap a hierarchy the caller inflated itself,
   * as long as that view is a ScrollView holding all sixteen ids beneath it.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported below.
    int id;
    // Sixteen lookups run in the listed order, each reassigning id first so a break leaves the
    // failing view's id behind. For example, if both cbMath and pinInput were removed, the block
    // breaks at cbMath, the sixth lookup, and pinInput is never checked.
    missingId: {
      id = R.id.accessibilityBtn;
      Button accessibilityBtn = ViewBindings.findChildViewById(rootView, id);
      if (accessibilityBtn == null) {
        break missingId;
      }

      id = R.id.adminBtn;
      Button adminBtn = ViewBindings.findChildViewById(rootView, id);
      if (adminBtn == null) {
        break missingId;
      }

      id = R.id.bankEntryBtn;
      Button bankEntryBtn = ViewBindings.findChildViewById(rootView, id);
      if (bankEntryBtn == null) {
        break missingId;
      }

      id = R.id.cbChinese;
      CheckBox cbChinese = ViewBindings.findChildViewById(rootView, id);
      if (cbChinese == null) {
        break missingId;
      }

      id = R.id.cbEnglish;
      CheckBox cbEnglish = ViewBindings.findChildViewById(rootView, id);
      if (cbEnglish == null) {
        break missingId;
      }

      id = R.id.cbMath;
      CheckBox cbMath = ViewBindings.findChildViewById(rootView, id);
      if (cbMath == null) {
        break missingId;
      }

      id = R.id.cbMonitorAll;
      CheckBox cbMonitorAll = ViewBindings.findChildViewById(rootView, id);
      if (cbMonitorAll == null) {
        break missingId;
      }

      // The spinner is only located here; its adapter and selection are left to the caller.
      id = R.id.gradeSpinner;
      Spinner gradeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (gradeSpinner == null) {
        break missingId;
      }

      id = R.id.minutesInput;
      EditText minutesInput = ViewBindings.findChildViewById(rootView, id);
      if (minutesInput == null) {
        break missingId;
      }

      id = R.id.overlayBtn;
      Button overlayBtn = ViewBindings.findChildViewById(rootView, id);
      if (overlayBtn == null) {
        break missingId;
      }

      id = R.id.permissionBtn;
      Button permissionBtn = ViewBindings.findChildViewById(rootView, id);
      if (permissionBtn == null) {
        break missingId;
      }

      id = R.id.pinInput;
      EditText pinInput = ViewBindings.findChildViewById(rootView, id);
      if (pinInput == null) {
        break missingId;
      }

      id = R.id.saveSettingsBtn;
      Button saveSettingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveSettingsBtn == null) {
        break missingId;
      }

      id = R.id.startServiceBtn;
      Button startServiceBtn = ViewBindings.findChildViewById(rootView, id);
      if (startServiceBtn == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.stopServiceBtn;
      Button stopServiceBtn = ViewBindings.findChildViewById(rootView, id);
      if (stopServiceBtn == null) {
        break missingId;
      }

      // Reaching here means all sixteen lookups succeeded; the cast requires a ScrollView root and
      // throws ClassCastException otherwise.
      return new ActivityMainBinding((ScrollView) rootView, accessibilityBtn, adminBtn,
          bankEntryBtn, cbChinese, cbEnglish, cbMath, cbMonitorAll, gradeSpinner, minutesInput,
          overlayBtn, permissionBtn, pinInput, saveSettingsBtn, startServiceBtn, statusText,
          stopServiceBtn);
    }
    // Resolves the numeric id to its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
