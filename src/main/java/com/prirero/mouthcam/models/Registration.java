/*
 * Registration reply mapped to JSON keys through Gson's SerializedName annotations. It carries
 * Firebase uid and custom token, a token, session token, OTP status, refer code, user id, mail
 * status, message and status. Getters and setters wrap each field. Apart from status, which the
 * only constructor sets, every field stays null until it is filled.
 */
package com.prirero.mouthcam.models;

import com.google.gson.annotations.SerializedName;

public class Registration {

    /**
     * SerializedName ties each field to its JSON key, so renaming a Java field leaves the key it
     * reads and writes unchanged.
     */
    @SerializedName("firebase_custom_token")
    private String firebase_custom_token;

    @SerializedName("firebase_uid")
    private String firebase_uid;

    public String getFirebase_uid() {
        return firebase_uid;
    }

    public void setFirebase_uid(String firebase_uid) {
        this.firebase_uid = firebase_uid;
    }

    public String getFirebase_custom_token() {
        return firebase_custom_token;
    }

    public void setFirebase_custom_token(String firebase_custom_token) {
        this.firebase_custom_token = firebase_custom_token;
    }

    @SerializedName("token")
    String token;
    @SerializedName("otp_status")
    String otp_status;
    @SerializedName("refer_code")
    String refer_code;
    @SerializedName("user_id")
    private String user_id;

    public String getRefer_code() {
        return refer_code;
    }

    public void setRefer_code(String refer_code) {
        this.refer_code = refer_code;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    /**
     * The accessor names differ from the otp_status field, but Gson maps fields rather than
     * methods, so these names do not affect the JSON.
     */
    public String getOtpStatus() {
        return otp_status;
    }

    public void setOtpStatus(String otp_status) {
        this.otp_status = otp_status;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getMailStatus() {
        return MailStatus;
    }

    public void setMailStatus(String mailStatus) {
        MailStatus = mailStatus;
    }

    /**
     * Capitalized field names still map to lowercase keys through the annotation: mail_status
     * here, and message and status below.
     */
    @SerializedName("mail_status")
    String MailStatus;

    @SerializedName("message")
    String Message;

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    /**
     * This is the only constructor. Java code must pass a status, and the remaining fields stay
     * null until set.
     */
    public Registration(String Status) {
        this.Status = Status;
    }

    /**
     * The capitalized name is read by getStatus and the constructor, while JSON uses the lowercase
     * status key.
     */
    @SerializedName("status")
    String Status;

    @SerializedName("session_token")
    String session_token;

    public String getSession_token() {
        return session_token;
    }

    public void setSession_token(String session_token) {
        this.session_token = session_token;
    }
}
