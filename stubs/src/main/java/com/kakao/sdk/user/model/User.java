// Stand-in for the Kakao SDK's User (com.kakao.sdk:v2-user, not served here): the signed-in Kakao user.
package com.kakao.sdk.user.model;

import java.util.HashMap;
import java.util.Map;

public class User {
    private final Long id;
    private final Account kakaoAccount;
    private final Map<String, String> properties = new HashMap<>();

    public User(Long id, Account kakaoAccount) {
        this.id = id;
        this.kakaoAccount = kakaoAccount;
    }

    public Long getId() {
        return id;
    }

    public Account getKakaoAccount() {
        return kakaoAccount;
    }

    /** the app's own values stored on the user (UserApiClient.updateProfile) */
    public Map<String, String> getProperties() {
        return properties;
    }
}
