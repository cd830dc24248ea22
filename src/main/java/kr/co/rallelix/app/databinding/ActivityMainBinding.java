package kr.co.rallelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import kr.co.rallelix.app.R;

/**
 * Typed handles to the views of R.layout.activity_main. Instances come only from bind, which
 * throws unless every listed view is found under the root.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * This is the same object as appRoot, because the root view is itself one of the named views.
     */
    @NonNull private final CoordinatorLayout rootView;

    @NonNull public final MaterialButton accessibilityButton;

    @NonNull public final CoordinatorLayout appRoot;

    @NonNull public final BottomNavigationView bottomNavigation;

    @NonNull public final ImageButton connectionButton;

    @NonNull public final ImageButton refreshButton;

    @NonNull public final LinearLayout serviceBanner;

    @NonNull public final TextView serviceStatusText;

    @NonNull public final FrameLayout webContainer;

    @NonNull public final TextView webErrorText;

    @NonNull public final LinearProgressIndicator webProgress;

    /**
     * Private, so every instance has passed the lookups in bind first. It stores the references
     * without checking them again.
     */
    private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
            @NonNull MaterialButton accessibilityButton, @NonNull CoordinatorLayout appRoot,
            @NonNull BottomNavigationView bottomNavigation, @NonNull ImageButton connectionButton,
            @NonNull ImageButton refreshButton, @NonNull LinearLayout serviceBanner,
            @NonNull TextView serviceStatusText, @NonNull FrameLayout webContainer,
            @NonNull TextView webErrorText, @NonNull LinearProgressIndicator webProgress) {
        this.rootView = rootView;
        this.accessibilityButton = accessibilityButton;
        this.appRoot = appRoot;
        this.bottomNavigation = bottomNavigation;
        this.connectionButton = connectionButton;
        this.refreshButton = refreshButton;
        this.serviceBanner = serviceBanner;
        this.serviceStatusText = serviceStatusText;
        this.webContainer = webContainer;
        this.webErrorText = webErrorText;
        this.webProgress = webProgress;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and stays
     * detached.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here so inflate returns the layout root, not the parent.
        // Attaching is done by hand below. Passing parent still lets it supply layout params.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // This is set before each lookup so that, after a break, it still holds the id of the view
        // that was not found.
        int id;
        // A failed lookup breaks out of this block and falls through to the exception. Success
        // returns from inside the block.
        missingId: {
            id = R.id.accessibilityButton;
            MaterialButton accessibilityButton = ViewBindings.findChildViewById(rootView, id);
            if (accessibilityButton == null) {
                break missingId;
            }

            // appRoot is the root itself, so it is cast rather than looked up. A root of any other
            // type throws ClassCastException, not the missing-view error.
            CoordinatorLayout appRoot = (CoordinatorLayout) rootView;

            id = R.id.bottomNavigation;
            BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
            if (bottomNavigation == null) {
                break missingId;
            }

            id = R.id.connectionButton;
            ImageButton connectionButton = ViewBindings.findChildViewById(rootView, id);
            if (connectionButton == null) {
                break missingId;
            }

            id = R.id.refreshButton;
            ImageButton refreshButton = ViewBindings.findChildViewById(rootView, id);
            if (refreshButton == null) {
                break missingId;
            }

            id = R.id.serviceBanner;
            LinearLayout serviceBanner = ViewBindings.findChildViewById(rootView, id);
            if (serviceBanner == null) {
                break missingId;
            }

            id = R.id.serviceStatusText;
            TextView serviceStatusText = ViewBindings.findChildViewById(rootView, id);
            if (serviceStatusText == null) {
                break missingId;
            }

            id = R.id.webContainer;
            FrameLayout webContainer = ViewBindings.findChildViewById(rootView, id);
            if (webContainer == null) {
                break missingId;
            }

            id = R.id.webErrorText;
            TextView webErrorText = ViewBindings.findChildViewById(rootView, id);
            if (webErrorText == null) {
                break missingId;
            }

            id = R.id.webProgress;
            LinearProgressIndicator webProgress = ViewBindings.findChildViewById(rootView, id);
            if (webProgress == null) {
                break missingId;
            }

            return new ActivityMainBinding((CoordinatorLayout) rootView, accessibilityButton,
                    appRoot, bottomNavigation, connectionButton, refreshButton, serviceBanner,
                    serviceStatusText, webContainer, webErrorText, webProgress);
        }
        // getResourceName turns the failing id into a readable name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
