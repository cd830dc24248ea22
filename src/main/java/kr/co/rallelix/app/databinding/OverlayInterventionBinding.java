package kr.co.rallelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.rallelix.app.R;

/**
 * Typed handles to the views of R.layout.overlay_intervention. It is built only through bind,
 * which fails if any of the eight views is absent.
 */
public final class OverlayInterventionBinding implements ViewBinding {
    /**
     * The root has no named field here. It is reached only through getRoot.
     */
    @NonNull private final ScrollView rootView;

    @NonNull public final AppCompatButton overlayBreak;

    @NonNull public final LinearLayout overlayCard;

    @NonNull public final AppCompatButton overlayContinue;

    @NonNull public final TextView overlayCountdown;

    @NonNull public final ProgressBar overlayCountdownProgress;

    @NonNull public final AppCompatButton overlayDismiss;

    @NonNull public final TextView overlayDuration;

    @NonNull public final AppCompatButton overlayStop;

    /**
     * Private, so that no instance can hold a null view reference.
     */
    private OverlayInterventionBinding(@NonNull ScrollView rootView,
            @NonNull AppCompatButton overlayBreak, @NonNull LinearLayout overlayCard,
            @NonNull AppCompatButton overlayContinue, @NonNull TextView overlayCountdown,
            @NonNull ProgressBar overlayCountdownProgress, @NonNull AppCompatButton overlayDismiss,
            @NonNull TextView overlayDuration, @NonNull AppCompatButton overlayStop) {
        this.rootView = rootView;
        this.overlayBreak = overlayBreak;
        this.overlayCard = overlayCard;
        this.overlayContinue = overlayContinue;
        this.overlayCountdown = overlayCountdown;
        this.overlayCountdownProgress = overlayCountdownProgress;
        this.overlayDismiss = overlayDismiss;
        this.overlayDuration = overlayDuration;
        this.overlayStop = overlayStop;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * This inflates with no parent, and the overlay view is returned unattached.
     */
    @NonNull
    public static OverlayInterventionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static OverlayInterventionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so inflate returns the overlay root itself. The parent, if
        // given, only shapes its layout params unless attaching is requested.
        View root = inflater.inflate(R.layout.overlay_intervention, parent, false);
        // parent must be non-null when this is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OverlayInterventionBinding bind(@NonNull View rootView) {
        // This is updated before every lookup, so on failure it holds the id that was not found.
        int id;
        // Each null lookup jumps past the return to the exception below.
        missingId: {
            id = R.id.overlayBreak;
            AppCompatButton overlayBreak = ViewBindings.findChildViewById(rootView, id);
            if (overlayBreak == null) {
                break missingId;
            }

            id = R.id.overlayCard;
            LinearLayout overlayCard = ViewBindings.findChildViewById(rootView, id);
            if (overlayCard == null) {
                break missingId;
            }

            id = R.id.overlayContinue;
            AppCompatButton overlayContinue = ViewBindings.findChildViewById(rootView, id);
            if (overlayContinue == null) {
                break missingId;
            }

            id = R.id.overlayCountdown;
            TextView overlayCountdown = ViewBindings.findChildViewById(rootView, id);
            if (overlayCountdown == null) {
                break missingId;
            }

            id = R.id.overlayCountdownProgress;
            ProgressBar overlayCountdownProgress = ViewBindings.findChildViewById(rootView, id);
            if (overlayCountdownProgress == null) {
                break missingId;
            }

            id = R.id.overlayDismiss;
            AppCompatButton overlayDismiss = ViewBindings.findChildViewById(rootView, id);
            if (overlayDismiss == null) {
                break missingId;
            }

            id = R.id.overlayDuration;
            TextView overlayDuration = ViewBindings.findChildViewById(rootView, id);
            if (overlayDuration == null) {
                break missingId;
            }

            id = R.id.overlayStop;
            AppCompatButton overlayStop = ViewBindings.findChildViewById(rootView, id);
            if (overlayStop == null) {
                break missingId;
            }

            // The cast requires the root to be a ScrollView. Any other root type throws
            // ClassCastException after all lookups succeed.
            return new OverlayInterventionBinding((ScrollView) rootView, overlayBreak, overlayCard,
                    overlayContinue, overlayCountdown, overlayCountdownProgress, overlayDismiss,
                    overlayDuration, overlayStop);
        }
        // Only the first missing view in lookup order is reported.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
