// Stand-in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding, not served here):
// what a generated view binding class implements.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
