/*
 * Mutable holder for call and resident identifiers: the constructor fills six core fields and
 * setters fill the rest later. getFlatId and getNonce turn a null into an empty string, while
 * every other getter returns its field as stored, which may be null. toString prints five fields
 * and leaves out the user, initiator and stay ids, the picture and the incoming-call flag.
 */
package com.model;

public class ResidentData {

    /**
     * The initiator ids are reached only through setters; the constructor leaves them null.
     */
    String initiatorFlatId;
    String initiatorUserId;

    String flatId;
    String callId;
    String societyId;
    String userId;

    String token;
    String nonce;

    String profilepic = null;

    boolean fromIncomingCall = false;

    /**
     * Both stay ids start as empty strings rather than null, so their getters return an empty
     * string until set, though a setter can still store null.
     */
    String userPropertyStayId = "";
    String reciverPropertyStayid = "";


    public String getCallId() {
        return callId;
    }

    public String getFlatId() {
        // Example: after new ResidentData(id, null, ...), getFlatId() returns an empty string
        // rather than null, so callers can concatenate or compare it without a null check.
        if (flatId == null) {
            return "";
        } else {
            return flatId;
        }
    }

    public String getInitiatorFlatId() {
        return initiatorFlatId;
    }

    public String getInitiatorUserId() {
        return initiatorUserId;
    }

    public String getNonce() {
        if (nonce == null) {
            return "";
        } else {
            return nonce;
        }
    }

    public String getProfilepic() {
        return profilepic;
    }

    public String getReciverPropertyStayid() {
        return reciverPropertyStayid;
    }

    public String getSocietyId() {
        return societyId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }


    public String getUserPropertyStayId() {
        return userPropertyStayId;
    }

    public boolean isFromIncomingCall() {
        return fromIncomingCall;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setFlatId(String flatId) {
        this.flatId = flatId;
    }

    public void setFromIncomingCall(boolean fromIncomingCall) {
        this.fromIncomingCall = fromIncomingCall;
    }

    public void setInitiatorFlatId(String initiatorFlatId) {
        this.initiatorFlatId = initiatorFlatId;
    }

    public void setInitiatorUserId(String initiatorUserId) {
        this.initiatorUserId = initiatorUserId;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setProfilepic(String profilepic) {
        this.profilepic = profilepic;
    }

    public void setReciverPropertyStayid(String reciverPropertyStayid) {
        this.reciverPropertyStayid = reciverPropertyStayid;
    }

    public void setSocietyId(String societyId) {
        this.societyId = societyId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserPropertyStayId(String userPropertyStayId) {
        this.userPropertyStayId = userPropertyStayId;
    }

    /**
     * The parameter order differs from the field order, with nonce before userId; the initiator
     * ids, picture, stay ids and incoming flag keep their defaults.
     */
    public ResidentData(String callId, String flatId, String societyId, String token, String nonce,String userId) {
        this.callId = callId;
        this.flatId = flatId;
        this.societyId = societyId;
        this.token = token;
        this.nonce = nonce;
        this.userId = userId;
    }


    @Override
    public String toString() {
        return "ResidentData{" +
                "callId='" + callId + '\'' +
                ", flatId='" + flatId + '\'' +
                ", societyId='" + societyId + '\'' +
                ", token='" + token + '\'' +
                ", nonce='" + nonce + '\'' +
                '}';
    }
}
