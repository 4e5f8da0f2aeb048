/*
 * Immutable holder of optional request values: device model name, device name, client metadata,
 * e-mail id and a token. The constructor filters the last two inputs, so their getters return null
 * whenever a value was rejected.
 */
package kr.co.callalin.npaccount.auth.request.model;

import com.callalin.core.util.NXStringUtil;

public class NXToyRequestOptionalBody {

    private String deviceModelName;
    private String deviceName;
    private String mapClientMetadata;
    private String emailId;
    private String fbBizToken;

    public NXToyRequestOptionalBody(String deviceModelName, String deviceName, String mapClientMetadata, String emailId, String fbBizToken) {
        this.deviceModelName = deviceModelName;
        this.deviceName = deviceName;
        this.mapClientMetadata = mapClientMetadata;
        // An emailId that fails NXStringUtil.isValidEmail is dropped and the field stays null.
        // fbBizToken is kept only when isNotNull passes.
        if (NXStringUtil.isValidEmail(emailId)) this.emailId = emailId;
        if (NXStringUtil.isNotNull(fbBizToken)) this.fbBizToken = fbBizToken;
    }

    public String getDeviceModelName() {
        return deviceModelName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMapClientMetadata() {
        return mapClientMetadata;
    }

    public String getEmailId() {
        return emailId;
    }

    public String getFbBizToken() {
        return fbBizToken;
    }
}
