/*
 * Continues a Kakao login. Once a token arrives it fetches the user profile, then either retries
 * through the Kakao account login or passes the user to the activity's registration check.
 */
package com.lanravex.android.emergency.activity.user;

import kotlin.jvm.functions.Function2;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.User;

import kotlin.Unit;

class KakaoLoginCallback implements Function2 {
	
	final UserLoginActivity loginActivity;
	
	KakaoLoginCallback(UserLoginActivity loginActivity) {
		this.loginActivity = loginActivity;
	}

	/**
	 * Kotlin Function2 entry point. The SDK calls it with untyped arguments, which are cast and
	 * sent to the typed overload.
	 */
	@Override
	public Object invoke(Object token, Object error) {
		return invoke((OAuthToken) token, (Throwable) error);
	}
	
	public Unit invoke(OAuthToken token, Throwable error) {
		// A login error ends the flow with no message.
		if (error != null) return null;
		UserApiClient.getInstance().me((user, meError) -> handleMeResult((User) user, (Throwable) meError));
		return null;
	}

	private Unit handleMeResult(User user, Throwable meError) {
		if(meError != null) {
			loginActivity.log.debug(">>>>>>>>> meError "+meError);
			// If the profile fetch fails, the error is logged and login is retried through the
			// account flow with the activity's session callback.
			UserApiClient.getInstance().loginWithKakaoAccount(loginActivity,  UserLoginActivity.getKakaoSessionCallback(loginActivity));
		} else {
			loginActivity.log.debug(">>>>>>>>> not  meError ");
			// If the profile has no link_auth_token property, the activity's stored value is
			// cleared with null before the registration check.
			if ( null == user.getProperties().get("link_auth_token") ) {
				UserLoginActivity.updateLinkAuthTokenForKakaoOf(loginActivity, null);
			}
			UserLoginActivity.registerCheckUserRegisterForKakaoOf(loginActivity, user);
		}
		return null;
	}

}
