// Stand-in for androidx.viewbinding.ViewBinding, which no registry here serves: only the member
// the generated binding classes use.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: typed fields for a layout's views, with the layout's root view. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
