package com.model;

import java.io.Serializable;

/**
 * A resident's answer to a visitor request: type 1 allows, 2 denies, 3 leaves the parcel at the gate.
 */
public class NotificationResponseRequest implements Serializable {

    String userNumber;
    String childRequestId;
    int type;

    public NotificationResponseRequest(String userNumber, String childRequestId, int type) {
        this.userNumber = userNumber;
        this.childRequestId = childRequestId;
        this.type = type;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public String getChildRequestId() {
        return childRequestId;
    }

    public int getType() {
        return type;
    }
}
