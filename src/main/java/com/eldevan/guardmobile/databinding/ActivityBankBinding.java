/*
 * Binds the activity_bank layout: three subject buttons, add and back buttons, a grade spinner, a
 * count label and the listBox container, all exposed as public final fields. Callers get an
 * instance through inflate, which delegates to bind. bind finds each view once under the root and
 * throws if any is absent, so a constructed binding never holds a null field. getRoot hands back
 * the ScrollView that holds them all.
 */
package com.eldevan.guardmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldevan.guardmobile.R;

public final class ActivityBankBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button addBtn;

  @NonNull
  public final Button backBtn;

  @NonNull
  public final Button btnChinese;

  @NonNull
  public final Button btnEnglish;

  @NonNull
  public final Button btnMath;

  @NonNull
  public final TextView countText;

  /**
   * Only the container is bound; views added into it later are not tracked by this class and must
   * be reached through the container itself.
   */
  @NonNull
  public final LinearLayout listBox;

  @NonNull
  public final Spinner spinnerGrade;

  private ActivityBankBinding(@NonNull ScrollView rootView, @NonNull Button addBtn,
      @NonNull Button backBtn, @NonNull Button btnChinese, @NonNull Button btnEnglish,
      @NonNull Button btnMath, @NonNull TextView countText, @NonNull LinearLayout listBox,
      @NonNull Spinner spinnerGrade) {
    this.rootView = rootView;
    this.addBtn = addBtn;
    this.backBtn = backBtn;
    this.btnChinese = btnChinese;
    this.btnEnglish = btnEnglish;
    this.btnMath = btnMath;
    this.countText = countText;
    this.listBox = listBox;
    this.spinnerGrade = spinnerGrade;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only supplies layout params; attachment then
    // follows the flag. A true flag with a null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_bank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBankBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported below.
    int id;
    // Checks run in constructor-argument order, and id is reassigned before each lookup so that
    // after a break it still names the view that failed. For example, if both countText and
    // listBox were absent, the block breaks at countText and only that name is reported.
    missingId: {
      id = R.id.addBtn;
      Button addBtn = ViewBindings.findChildViewById(rootView, id);
      if (addBtn == null) {
        break missingId;
      }

      id = R.id.backBtn;
      Button backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.btnChinese;
      Button btnChinese = ViewBindings.findChildViewById(rootView, id);
      if (btnChinese == null) {
        break missingId;
      }

      id = R.id.btnEnglish;
      Button btnEnglish = ViewBindings.findChildViewById(rootView, id);
      if (btnEnglish == null) {
        break missingId;
      }

      id = R.id.btnMath;
      Button btnMath = ViewBindings.findChildViewById(rootView, id);
      if (btnMath == null) {
        break missingId;
      }

      id = R.id.countText;
      TextView countText = ViewBindings.findChildViewById(rootView, id);
      if (countText == null) {
        break missingId;
      }

      id = R.id.listBox;
      LinearLayout listBox = ViewBindings.findChildViewById(rootView, id);
      if (listBox == null) {
        break missingId;
      }

      id = R.id.spinnerGrade;
      Spinner spinnerGrade = ViewBindings.findChildViewById(rootView, id);
      if (spinnerGrade == null) {
        break missingId;
      }

      return new ActivityBankBinding((ScrollView) rootView, addBtn, backBtn, btnChinese,
          btnEnglish, btnMath, countText, listBox, spinnerGrade);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message
    // identifies the view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
