package app.model;

import android.text.TextUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 수신자(보호자)에게 등록된 기기 (receiver_device 테이블).
 */
@Getter
@Setter
@ToString
public class ReceiverDevice {
    private String deviceId;
    private String nickname;
    private String name;
    private String model;
    private String profileImagePath;
    private String profileThumbnailImagePath;
    private long regDate;
    private Long delDate;
    private String subProductId;

    /** 별명이 있으면 별명, 없으면 이름 */
    public String getDisplayNickname() {
        return TextUtils.isEmpty(nickname) ? name : nickname;
    }
}
