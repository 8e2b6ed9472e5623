/*
 * Carries one policyUid string and relies on DeviceMessage's no-argument constructor, so no type
 * code is set here.
 */
package com.lanravex.android.emergency.mqtt.message;

public class ReqDeviceMdmSyncPolicyMessage extends DeviceMessage {

    private String policyUid;

    public String getPolicyUid() {
        return policyUid;
    }

    public void setPolicyUid(String policyUid) {
        this.policyUid = policyUid;
    }
}
