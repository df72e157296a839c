/*
 * Wires a MainActivityFragment to its inflated views. bind looks up each required view by resource
 * id and casts it into the matching target field. It also attaches listeners that forward text
 * changes, check changes and clicks to the target's handler methods. unbind nulls the five view
 * fields again. bind has to run before any of the target's handlers can be reached through these
 * views.
 */
package th.lanvifen.unliminet.topup;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Generic over T so the same binder serves MainActivityFragment or a subclass; it writes the
 * target's package-private fields directly.
 */
public class MainActivityFragment$$ViewBinder<T extends MainActivityFragment > implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is not in the layout, and the description string names
    // the field or method in that error message.
    view = finder.findRequiredView(source, R.id.te_phone_number, "field 'phone_number'");
    target.phone_number = finder.castView(view, R.id.te_phone_number, "field 'phone_number'");
    view = finder.findRequiredView(source, R.id.secret_code, "field 'secret_code' and method 'onSecretChanged'");
    target.secret_code = finder.castView(view, R.id.secret_code, "field 'secret_code'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onSecretChanged(
          (SpannableStringBuilder) finder.castParam(p0, "onTextChanged", 0, "onSecretChanged", 0)
        );
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    });
    view = finder.findRequiredView(source, R.id.remember_secret, "field 'remember_secret' and method 'onRememberSecret'");
    target.remember_secret = finder.castView(view, R.id.remember_secret, "field 'remember_secret'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.onRememberSecret(
            p1
          );
        }
      });
    view = finder.findRequiredView(source, R.id.amount, "field 'amount'");
    target.amount = finder.castView(view, R.id.amount, "field 'amount'");
    view = finder.findRequiredView(source, R.id.unliminet, "field 'unliminet' and method 'onUnliminetLink'");
    target.unliminet = finder.castView(view, R.id.unliminet, "field 'unliminet'");
    // DebouncingOnClickListener drops clicks that arrive before the previous one has been handled,
    // so doClick runs once per burst; the view argument is not used.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View view
        ) {
          target.onUnliminetLink();
        }
      });
    // clear and contact_list have no field in the target, only a click listener, so unbind has
    // nothing to reset for them.
    view = finder.findRequiredView(source, R.id.clear, "method 'onClearNumber'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View view
        ) {
          target.onClearNumber();
        }
      });
    view = finder.findRequiredView(source, R.id.contact_list, "method 'onContactRequest'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View view
        ) {
          target.onContactRequest();
        }
      });
  }

  /**
   * Only the bound fields are nulled; the listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.phone_number = null;
    target.secret_code = null;
    target.remember_secret = null;
    target.amount = null;
    target.unliminet = null;
  }
}
