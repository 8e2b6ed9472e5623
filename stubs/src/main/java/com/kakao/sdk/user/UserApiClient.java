// Stand-in for the Kakao SDK's UserApiClient (com.kakao.sdk:v2-user, not served here). A sign-in stand-in: no Kakao
// server and no KakaoTalk sign-in can be had here, so a login signs nobody in (the callback gets an error) unless a
// test's own call has set an account with setAccount(User). Logout ends the sign-in; the callbacks run at once.
package com.kakao.sdk.user;

import android.content.Context;
import android.content.pm.PackageManager;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.model.User;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class UserApiClient {
    private static final UserApiClient INSTANCE = new UserApiClient();

    private User account;
    private User signedIn;

    public static UserApiClient getInstance() {
        return INSTANCE;
    }

    /** Tests only: the account a login signs in (null: nobody can sign in, the default). */
    public synchronized void setAccount(User account) {
        this.account = account;
        signedIn = null;
    }

    /** KakaoTalk's own sign-in needs the KakaoTalk app installed. */
    public boolean isKakaoTalkLoginAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.kakao.talk", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void loginWithKakaoTalk(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    private void login(Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        User user;
        synchronized (this) {
            signedIn = account;
            user = signedIn;
        }
        if (user == null) {
            callback.invoke(null, new IllegalStateException("Kakao login cancelled: no account"));
        } else {
            callback.invoke(new OAuthToken(), null);
        }
    }

    public void me(Function2<? super User, ? super Throwable, Unit> callback) {
        User user = current();
        callback.invoke(user, user == null ? new IllegalStateException("not signed in to Kakao") : null);
    }

    public void updateProfile(Map<String, String> properties, Function1<? super Throwable, Unit> callback) {
        User user = current();
        if (user != null) {
            user.getProperties().putAll(properties);
        }
        callback.invoke(user == null ? new IllegalStateException("not signed in to Kakao") : null);
    }

    public void logout(Function1<? super Throwable, Unit> callback) {
        synchronized (this) {
            signedIn = null;
        }
        callback.invoke(null);
    }

    private synchronized User current() {
        return signedIn;
    }
}
