/*
 * Record for one locked file: uid, type, name, path, alias, a thumbnail, an iv byte array and a
 * bad flag. It is Serializable. Instances come from the Lombok-generated builder on the
 * package-private constructor and are then read or changed through plain getters and setters. Both
 * byte arrays are stored and returned as the same array objects, without copies.
 */
package com.lanravex.android.emergency.security;

import java.io.Serializable;
import java.util.Arrays;

import lombok.Generated;

public class FileLockMetadata implements Serializable {

  private String uid;
  private String type;
  private String name;
  private String path;
  private String alias;

  private byte[] thumbnail;
  private byte[] iv;

  private boolean bad;

  @lombok.Builder
  FileLockMetadata(String uid, String type, String name, String path, String alias, byte[] thumbnail, byte[] iv, boolean bad) {
    super();
    this.uid = uid;
    this.type = type;
    this.name = name;
    this.path = path;
    this.alias = alias;
    this.thumbnail = thumbnail;
    this.iv = iv;
    this.bad = bad;
  }

  public String getAlias() {
    return alias;
  }

  /**
   * Returns the stored array itself, so a caller that changes it changes this object too.
   */
  public byte[] getIv() {
    return iv;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  public byte[] getThumbnail() {
    return thumbnail;
  }

  public String getType() {
    return type;
  }

  public String getUid() {
    return uid;
  }

  public boolean isBad() {
    return bad;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  /**
   * Marks the entry as bad. The flag is stored only and has no effect within this class.
   */
  public void setBad(boolean bad) {
    this.bad = bad;
  }

  public void setIv(byte[] iv) {
    this.iv = iv;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setThumbnail(byte[] thumbnail) {
    this.thumbnail = thumbnail;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }
}
