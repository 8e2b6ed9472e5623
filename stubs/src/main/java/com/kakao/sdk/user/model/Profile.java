// Stand-in for the Kakao SDK's Profile (com.kakao.sdk:v2-user, not served here): a Kakao account's profile.
package com.kakao.sdk.user.model;

public class Profile {
    private final String nickname;
    private final String profileImageUrl;
    private final String thumbnailImageUrl;

    public Profile(String nickname, String profileImageUrl, String thumbnailImageUrl) {
        this.nickname = nickname;
        this.profileImageUrl = profileImageUrl;
        this.thumbnailImageUrl = thumbnailImageUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }
}
