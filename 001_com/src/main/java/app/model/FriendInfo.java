package app.model;

import com.google.android.gms.maps.model.LatLng;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 친구(수신자 기기) 정보: 지도 마커와 친구 목록에 표시 (receiver_device 테이블).
 */
@Getter
@Setter
@ToString
public class FriendInfo {
    private String deviceId;
    private String receiverId;
    private int markerColor;
    private String profileImagePath;
    private String profileThumbnailImagePath;
    private String addr;
    private String nickname;
    private String name;
    private String model;
    private int type;
    /** 위치 갱신 시각 */
    private long time;
    private long regDate;
    private boolean myShareTracking;
    private boolean myLocationShare;
    private int friendState;
    private int safeAreaConnect;
    private LatLng location;
    private int sortOrder;
    private boolean showInMap;
    private boolean pathShare;
    private String lineNumber;
    private int statusCode;
    private String countryCode;
    /** 내 위치 마커이면 false */
    private boolean friend = true;
    /** 긴급 알림이 온 친구: 지도에 늘 보이고, 누르면 알림 기록을 연다 */
    private boolean alarm;
    /** 위치를 공유 중인 친구 */
    private boolean locationSharing;

    public boolean isLocation() {
        return locationSharing;
    }

    public boolean isSafeAreaConnect() {
        return safeAreaConnect == 1;
    }
}
