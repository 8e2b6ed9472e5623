// Stand-in for the Kakao SDK's OAuthToken (com.kakao.sdk:v2-auth, not served here): the token of a Kakao sign-in.
// The app only hands it on, so it carries nothing.
package com.kakao.sdk.auth.model;

public class OAuthToken {
}
