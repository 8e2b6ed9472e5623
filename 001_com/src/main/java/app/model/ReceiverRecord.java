package app.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 수신 녹화 파일 (receiver_record_file 테이블).
 */
@Getter
@Setter
public class ReceiverRecord {
    private long seq;
    private String uid;
    private int type;
    private String deviceId;
    private String streamId;
    private long mediaSeq;
    private String mediaUri;
    private String realPath;
    private Date regDate;
}
