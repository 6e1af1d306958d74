/*
 * Binds the activation screen's layout to typed fields. Either inflate method builds the view tree
 * from the activity_activation layout and passes its root to bind, which looks up all sixteen
 * child views by ID and hands them to the private constructor, so callers get a fully populated
 * object or an exception, never a partial one. The root must be a ConstraintLayout because bind
 * casts it. getRoot returns that root for use as the screen's content view or as a child of a
 * parent.
 */
package com.quabelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quabelix.app.R;

/**
 * View binding for {@code R.layout.activity_activation}.
 */
public final class ActivityActivationBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which is the method the ViewBinding interface
   * requires.
   */
  private final ConstraintLayout rootView;

  /**
   * Each public field holds the descendant whose ID matches its name. bind throws before
   * construction if any lookup fails, so none of these fields is ever null.
   */
  public final MaterialButton activateButton;
  public final LinearLayout buttonRow;
  public final PreviewView cameraPreview;
  public final CardView cameraPreviewCard;
  public final MaterialButton closeCameraButton;
  public final TextView helpText;
  public final TextInputEditText licenseInput;
  public final TextInputLayout licenseInputLayout;
  public final ProgressBar loadingIndicator;
  public final ImageView logoImage;
  public final MaterialButton pasteButton;
  /**
   * Declared as a plain View, so only View methods are available on it without a cast.
   */
  public final View scanOverlay;
  public final MaterialButton scanQrButton;
  public final TextView statusText;
  public final TextView subtitleText;
  public final TextView titleText;

  /**
   * Only bind calls this, and only after every lookup has succeeded.
   */
  private ActivityActivationBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull MaterialButton activateButton,
      @NonNull LinearLayout buttonRow,
      @NonNull PreviewView cameraPreview,
      @NonNull CardView cameraPreviewCard,
      @NonNull MaterialButton closeCameraButton,
      @NonNull TextView helpText,
      @NonNull TextInputEditText licenseInput,
      @NonNull TextInputLayout licenseInputLayout,
      @NonNull ProgressBar loadingIndicator,
      @NonNull ImageView logoImage,
      @NonNull MaterialButton pasteButton,
      @NonNull View scanOverlay,
      @NonNull MaterialButton scanQrButton,
      @NonNull TextView statusText,
      @NonNull TextView subtitleText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.activateButton = activateButton;
    this.buttonRow = buttonRow;
    this.cameraPreview = cameraPreview;
    this.cameraPreviewCard = cameraPreviewCard;
    this.closeCameraButton = closeCameraButton;
    this.helpText = helpText;
    this.licenseInput = licenseInput;
    this.licenseInputLayout = licenseInputLayout;
    this.loadingIndicator = loadingIndicator;
    this.logoImage = logoImage;
    this.pasteButton = pasteButton;
    this.scanOverlay = scanOverlay;
    this.scanQrButton = scanQrButton;
    this.statusText = statusText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the root gets no layout params from a parent and is
    // returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActivationBinding inflate(
      @NonNull LayoutInflater inflater,
      ViewGroup parent,
      boolean attachToParent) {
    // Always passes false so that inflate returns the layout's own root, not the parent, which
    // bind needs. Attaching is done by hand below. With attachToParent true and a null parent,
    // addView is called on null and throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_activation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActivationBinding bind(@NonNull View rootView) {
    // The single local id is reassigned before each lookup, so missingId reports whichever view
    // failed. Lookups run in a fixed order, and only the first missing view is reported.
    int id = R.id.activateButton;
    // findChildViewById returns its result cast to the declared variable type. A view with the
    // right ID but a different class therefore fails here with ClassCastException, not with the
    // missing-view error.
    MaterialButton activateButton = ViewBindings.findChildViewById(rootView, id);
    if (activateButton == null) {
      throw missingId(rootView, id);
    }

    id = R.id.buttonRow;
    LinearLayout buttonRow = ViewBindings.findChildViewById(rootView, id);
    if (buttonRow == null) {
      throw missingId(rootView, id);
    }

    id = R.id.cameraPreview;
    PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
    if (cameraPreview == null) {
      throw missingId(rootView, id);
    }

    id = R.id.cameraPreviewCard;
    CardView cameraPreviewCard = ViewBindings.findChildViewById(rootView, id);
    if (cameraPreviewCard == null) {
      throw missingId(rootView, id);
    }

    id = R.id.closeCameraButton;
    MaterialButton closeCameraButton = ViewBindings.findChildViewById(rootView, id);
    if (closeCameraButton == null) {
      throw missingId(rootView, id);
    }

    id = R.id.helpText;
    TextView helpText = ViewBindings.findChildViewById(rootView, id);
    if (helpText == null) {
      throw missingId(rootView, id);
    }

    id = R.id.licenseInput;
    TextInputEditText licenseInput = ViewBindings.findChildViewById(rootView, id);
    if (licenseInput == null) {
      throw missingId(rootView, id);
    }

    id = R.id.licenseInputLayout;
    TextInputLayout licenseInputLayout = ViewBindings.findChildViewById(rootView, id);
    if (licenseInputLayout == null) {
      throw missingId(rootView, id);
    }

    id = R.id.loadingIndicator;
    ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
    if (loadingIndicator == null) {
      throw missingId(rootView, id);
    }

    id = R.id.logoImage;
    ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
    if (logoImage == null) {
      throw missingId(rootView, id);
    }

    id = R.id.pasteButton;
    MaterialButton pasteButton = ViewBindings.findChildViewById(rootView, id);
    if (pasteButton == null) {
      throw missingId(rootView, id);
    }

    id = R.id.scanOverlay;
    View scanOverlay = ViewBindings.findChildViewById(rootView, id);
    if (scanOverlay == null) {
      throw missingId(rootView, id);
    }

    id = R.id.scanQrButton;
    MaterialButton scanQrButton = ViewBindings.findChildViewById(rootView, id);
    if (scanQrButton == null) {
      throw missingId(rootView, id);
    }

    id = R.id.statusText;
    TextView statusText = ViewBindings.findChildViewById(rootView, id);
    if (statusText == null) {
      throw missingId(rootView, id);
    }

    id = R.id.subtitleText;
    TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
    if (subtitleText == null) {
      throw missingId(rootView, id);
    }

    id = R.id.titleText;
    TextView titleText = ViewBindings.findChildViewById(rootView, id);
    if (titleText == null) {
      throw missingId(rootView, id);
    }

    // A root of any type other than ConstraintLayout throws ClassCastException at this cast, even
    // though every child was found.
    return new ActivityActivationBinding((ConstraintLayout) rootView,
        activateButton,
        buttonRow,
        cameraPreview,
        cameraPreviewCard,
        closeCameraButton,
        helpText,
        licenseInput,
        licenseInputLayout,
        loadingIndicator,
        logoImage,
        pasteButton,
        scanOverlay,
        scanQrButton,
        statusText,
        subtitleText,
        titleText);
  }

  /**
   * Returns the exception instead of throwing it, so each call site can write throw missingId(...)
   * and the compiler treats that branch as ending there. For example, a missing status view
   * produces the message "Missing required view with ID: com.quabelix.app:id/statusText".
   */
  private static NullPointerException missingId(View rootView, int id) {
    // getResourceName gives the package:type/entry form. If the ID is not known to these
    // resources, it throws Resources.NotFoundException instead of this method returning a
    // NullPointerException.
    String resourceName = rootView.getResources().getResourceName(id);
    return new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }
}
