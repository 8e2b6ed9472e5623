/*
 * Carries the state of one file lock job between processes: its source uris, current path,
 * progress state, option flags, and counters both estimated ahead and counted so far. Lombok
 * generates the accessors, equals, hashCode, toString and the builder, whose build() goes through
 * the all-fields constructor. writeToParcel and readFromParcel move the same seventeen fields in
 * one fixed order. The two methods must stay in step, because Parcel data carries no field names.
 * CREATOR is what the binder helpers pass to rebuild the object on the receiving side.
 */
package com.lanravex.android.emergency.security;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder(builderClassName = "SecurityFileLockInfoBuilder")
public class SecurityFileLockInfo implements Serializable, Parcelable {
    private String sid;
    /**
     * Kept out of the generated toString, so logging an instance does not print every uri.
     */
    @ToString.Exclude
    private List<Uri> uris;
    private String currentPath;
    /**
     * Crosses processes as the enum constant's name rather than its ordinal.
     */
    private FileLockUtils.ProgressState status;
    private String name;
    private String filePath;
    private boolean deleteOnSuccess;

    private boolean copy;
    private boolean resotre;
    private boolean release;

    private int calculateFileCount;
    private int calculateDirCount;
    private long calculateLength;

    private int dirCount;
    private int fileCount;
    private long progress;
    private boolean makeFailed;


    /**
     * Takes every field in declared order, and both the builder and readFromParcel call it. Adding
     * a field therefore means extending this list, the builder call and both parcel methods
     * together.
     */
    SecurityFileLockInfo(String sid, List<Uri> uris, String currentPath, FileLockUtils.ProgressState status, String name, String filePath, boolean deleteOnSuccess, boolean copy, boolean resotre, boolean release, int calculateFileCount, int calculateDirCount, long calculateLength, int dirCount, int fileCount, long progress, boolean makeFailed) {
        this.sid = sid;
        this.uris = uris;
        this.currentPath = currentPath;
        this.status = status;
        this.name = name;
        this.filePath = filePath;
        this.deleteOnSuccess = deleteOnSuccess;
        this.copy = copy;
        this.resotre = resotre;
        this.release = release;
        this.calculateFileCount = calculateFileCount;
        this.calculateDirCount = calculateDirCount;
        this.calculateLength = calculateLength;
        this.dirCount = dirCount;
        this.fileCount = fileCount;
        this.progress = progress;
        this.makeFailed = makeFailed;
    }

    /**
     * Starts a builder with sid and currentPath already set. The other fields keep the builder
     * defaults of null, false or 0 unless they are set.
     */
    public static SecurityFileLockInfo.SecurityFileLockInfoBuilder builder(String sid, String currentPath) {
        return new SecurityFileLockInfo.SecurityFileLockInfoBuilder()
                .sid(sid)
                .currentPath(currentPath);
    }




    /**
     * Never returns null. A missing list is replaced by an empty ArrayList stored in the field, so
     * items added to the result stay on this object.
     */
    public List<Uri> getUris() {
        if (uris == null)
            uris = new ArrayList<>();

        return uris;
    }

    /**
     * Returns null for both a null and an empty list, and unlike getUris it does not create the
     * list.
     */
    public Uri getFirstUri() {
        if (uris == null || uris.isEmpty())
            return null;

        return uris.get(0);
    }






























    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lombok's generated equals calls this on the other object, so a subclass overriding it can
     * refuse equality with a plain instance.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SecurityFileLockInfo;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(sid);
        // A null list is written as length -1 and read back as null by createTypedArrayList.
        // getUris on the receiving side then still yields an empty list.
        dest.writeTypedList(uris);
        dest.writeString(currentPath);
        // A null status is sent as a null string, and readFromParcel turns that back into null.
        dest.writeString(status != null ? status.name() : null);
        dest.writeString(name);
        dest.writeString(filePath);
        // Booleans go out as 1 or 0 ints, and the reader treats any nonzero value as true.
        dest.writeInt(deleteOnSuccess ? 1 : 0);
        dest.writeInt(copy ? 1 : 0);
        dest.writeInt(resotre ? 1 : 0);
        dest.writeInt(release ? 1 : 0);
        dest.writeInt(calculateFileCount);
        dest.writeInt(calculateDirCount);
        dest.writeLong(calculateLength);
        dest.writeInt(dirCount);
        dest.writeInt(fileCount);
        dest.writeLong(progress);
        dest.writeInt(makeFailed ? 1 : 0);
    }

    private static SecurityFileLockInfo readFromParcel(Parcel source) {
        String sid = source.readString();
        List<Uri> uris = source.createTypedArrayList(Uri.CREATOR);
        String currentPath = source.readString();
        String statusName = source.readString();
        // valueOf throws IllegalArgumentException if the sender uses a state name that this side's
        // enum lacks.
        FileLockUtils.ProgressState status = statusName != null ? FileLockUtils.ProgressState.valueOf(statusName) : null;
        String name = source.readString();
        String filePath = source.readString();
        boolean deleteOnSuccess = source.readInt() != 0;
        boolean copy = source.readInt() != 0;
        boolean resotre = source.readInt() != 0;
        boolean release = source.readInt() != 0;
        int calculateFileCount = source.readInt();
        int calculateDirCount = source.readInt();
        long calculateLength = source.readLong();
        int dirCount = source.readInt();
        int fileCount = source.readInt();
        long progress = source.readLong();
        boolean makeFailed = source.readInt() != 0;
        return new SecurityFileLockInfo(sid, uris, currentPath, status, name, filePath, deleteOnSuccess, copy, resotre, release, calculateFileCount, calculateDirCount, calculateLength, dirCount, fileCount, progress, makeFailed);
    }

    /**
     * Both binder helper classes use this to rebuild an instance from the bytes that follow the
     * presence flag.
     */
    public static final Parcelable.Creator<SecurityFileLockInfo> CREATOR = new
            Parcelable.Creator<SecurityFileLockInfo>() {
                @Override
                public SecurityFileLockInfo createFromParcel(android.os.Parcel source) {
                    return readFromParcel(source);
                }

                @Override
                public SecurityFileLockInfo[] newArray(int size) {
                    return new SecurityFileLockInfo[size];
                }
            };
}
