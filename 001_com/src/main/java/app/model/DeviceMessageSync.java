package app.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 기기별 메시지 종류의 동기화 정보 (receiver_device_message_sync 테이블).
 */
@Getter
@Setter
@ToString
public class DeviceMessageSync {
    private String deviceId;
    private int type;
    /** 확인한 마지막 메시지 아이디 */
    private String syncMessageId;
    /** 저장된 마지막 메시지 아이디 */
    private String dbSyncMessageId;
    private boolean syncFocus;
    private long regDate;

    /** 저장된 마지막 메시지까지 확인했으면 true (새 메시지 없음) */
    public boolean isSync() {
        return syncMessageId != null && syncMessageId.equals(dbSyncMessageId);
    }
}
