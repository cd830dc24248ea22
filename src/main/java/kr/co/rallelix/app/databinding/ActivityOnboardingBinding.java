package kr.co.rallelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import kr.co.rallelix.app.R;

/**
 * Typed handles to the views of R.layout.activity_onboarding. bind is the only way to get an
 * instance, and it requires all nine views to be present.
 */
public final class ActivityOnboardingBinding implements ViewBinding {
    /**
     * This is the same object as onboardingRoot, because the root view also carries a named id.
     */
    @NonNull private final ScrollView rootView;

    @NonNull public final MaterialButton accessibilityButton;

    @NonNull public final TextView accessibilityStatus;

    @NonNull public final MaterialButton connectButton;

    @NonNull public final TextView connectionStatus;

    @NonNull public final MaterialButton createAccountButton;

    @NonNull public final ScrollView onboardingRoot;

    @NonNull public final MaterialButton openWebButton;

    @NonNull public final TextInputEditText recoveryCodeInput;

    @NonNull public final TextInputLayout recoveryCodeInputLayout;

    /**
     * Private, so callers must go through bind, which has already checked each argument for null.
     */
    private ActivityOnboardingBinding(@NonNull ScrollView rootView,
            @NonNull MaterialButton accessibilityButton,
            @NonNull TextView accessibilityStatus, @NonNull MaterialButton connectButton,
            @NonNull TextView connectionStatus, @NonNull MaterialButton createAccountButton,
            @NonNull ScrollView onboardingRoot, @NonNull MaterialButton openWebButton,
            @NonNull TextInputEditText recoveryCodeInput,
            @NonNull TextInputLayout recoveryCodeInputLayout) {
        this.rootView = rootView;
        this.accessibilityButton = accessibilityButton;
        this.accessibilityStatus = accessibilityStatus;
        this.connectButton = connectButton;
        this.connectionStatus = connectionStatus;
        this.createAccountButton = createAccountButton;
        this.onboardingRoot = onboardingRoot;
        this.openWebButton = openWebButton;
        this.recoveryCodeInput = recoveryCodeInput;
        this.recoveryCodeInputLayout = recoveryCodeInputLayout;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Same as the three-argument form with no parent. The result is not attached to anything.
     */
    @NonNull
    public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The third argument stays false so the returned view is the layout root, which bind
        // needs. Attaching happens only on request.
        View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
        // This needs a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityOnboardingBinding bind(@NonNull View rootView) {
        // This must be assigned before each lookup so the error path can report which view was
        // missing.
        int id;
        // Breaking out of this label skips the constructor and reaches the exception. Only a
        // complete set of views returns.
        missingId: {
            id = R.id.accessibilityButton;
            MaterialButton accessibilityButton = ViewBindings.findChildViewById(rootView, id);
            if (accessibilityButton == null) {
                break missingId;
            }

            id = R.id.accessibilityStatus;
            TextView accessibilityStatus = ViewBindings.findChildViewById(rootView, id);
            if (accessibilityStatus == null) {
                break missingId;
            }

            id = R.id.connectButton;
            MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
            if (connectButton == null) {
                break missingId;
            }

            id = R.id.connectionStatus;
            TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
            if (connectionStatus == null) {
                break missingId;
            }

            id = R.id.createAccountButton;
            MaterialButton createAccountButton = ViewBindings.findChildViewById(rootView, id);
            if (createAccountButton == null) {
                break missingId;
            }

            // The root is cast rather than searched for by id. If the root is not a ScrollView,
            // the cast throws ClassCastException before any later lookup runs.
            ScrollView onboardingRoot = (ScrollView) rootView;

            id = R.id.openWebButton;
            MaterialButton openWebButton = ViewBindings.findChildViewById(rootView, id);
            if (openWebButton == null) {
                break missingId;
            }

            id = R.id.recoveryCodeInput;
            TextInputEditText recoveryCodeInput = ViewBindings.findChildViewById(rootView, id);
            if (recoveryCodeInput == null) {
                break missingId;
            }

            id = R.id.recoveryCodeInputLayout;
            TextInputLayout recoveryCodeInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (recoveryCodeInputLayout == null) {
                break missingId;
            }

            return new ActivityOnboardingBinding((ScrollView) rootView, accessibilityButton,
                    accessibilityStatus, connectButton, connectionStatus, createAccountButton,
                    onboardingRoot, openWebButton, recoveryCodeInput, recoveryCodeInputLayout);
        }
        // The message names the first missing view in lookup order, not every missing one.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
