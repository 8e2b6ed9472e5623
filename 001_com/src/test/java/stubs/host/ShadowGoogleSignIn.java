// Stand-in for Google sign-in on the host (play-services-auth's GoogleSignIn; Google Play services is missing under
// Robolectric, so its sign-in screen answers nothing and the result is an error). A sign-in stand-in: the result of the
// sign-in screen signs in the account a test's own call has set with setAccount, and is a cancelled sign-in otherwise
// (nobody, the default). Takes the place of GoogleSignIn.getSignedInAccountFromIntent where registered
// (robolectric.properties).
package stubs.host;

import android.content.Intent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashSet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GoogleSignIn.class)
public class ShadowGoogleSignIn {
    private static GoogleSignInAccount account;

    /** Tests only: the Google account the sign-in screen signs in (its id, e-mail and name). */
    public static void setAccount(String id, String email, String displayName) {
        // play-services-base's own factory (createDefault's): id, id token, e-mail, name, given and family name, photo, expiry, obfuscated id, scopes
        account = GoogleSignInAccount.zaa(id, null, email, displayName, null, null, null, 0L, id, new HashSet<>());
    }

    @Implementation
    protected static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        return Tasks.forResult(account);
    }

    @Resetter
    public static void reset() {
        account = null;
    }
}
