package com.lanravex.android.emergency.mdm;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * MDM 정책의 앱 사용 시간 기록 (IBase 바인더로 전달).
 */
@Getter
@Setter
@ToString
public class UsageRecord implements Parcelable {
    private String date;
    private int deviceType;
    private String workType;
    private String startTime;
    private String endTime;
    private long availableTime;
    private long useTime;
    private long additionalTime;
    private Date modified;

    public UsageRecord() {
    }

    protected UsageRecord(Parcel in) {
        date = in.readString();
        deviceType = in.readInt();
        workType = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        availableTime = in.readLong();
        useTime = in.readLong();
        additionalTime = in.readLong();
        long time = in.readLong();
        modified = time == -1 ? null : new Date(time);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeInt(deviceType);
        dest.writeString(workType);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeLong(availableTime);
        dest.writeLong(useTime);
        dest.writeLong(additionalTime);
        dest.writeLong(modified == null ? -1 : modified.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UsageRecord> CREATOR = new Creator<UsageRecord>() {
        @Override
        public UsageRecord createFromParcel(Parcel in) {
            return new UsageRecord(in);
        }

        @Override
        public UsageRecord[] newArray(int size) {
            return new UsageRecord[size];
        }
    };
}
