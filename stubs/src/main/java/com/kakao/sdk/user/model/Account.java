// Stand-in for the Kakao SDK's Account (com.kakao.sdk:v2-user, not served here): a Kakao account.
package com.kakao.sdk.user.model;

public class Account {
    private final Profile profile;
    private final String email;

    public Account(Profile profile, String email) {
        this.profile = profile;
        this.email = email;
    }

    public Profile getProfile() {
        return profile;
    }

    public String getEmail() {
        return email;
    }
}
