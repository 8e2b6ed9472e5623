package com.lanravex.android.emergency.mqtt.message;

/**
 * cmd 19 : 보호자가 내 초대 코드를 입력함 (수신자 정보)
 */
public class SelectedReceiverMessage extends DeviceMessage {

    private String certNumber;
    private String lineNumber;
    private String name;
    private String os;
    private String model;

    public String getCertNumber() {
        return certNumber;
    }

    public String getLineNumber() {
        return lineNumber;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getOs() {
        return os;
    }

    public void setCertNumber(String certNumber) {
        this.certNumber = certNumber;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOs(String os) {
        this.os = os;
    }
}
