package com.elvalio.itelmobiledialer.newMessaging;

import java.io.Serializable;

/** One instant message or group operation on its way in or out, as MessageProcessor queues it. */
public final class Message implements Serializable, Cloneable {
    /**
     * Fixed so that serialized messages stay readable after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    public enum MessageType {
        IM_100_TRYING,
        IM_SEND,
        IM_RECEIVE,
        IM_200_OK_RECV,
        IM_404_NOT_FOUND,
        IM_ACK_RECV,
        IM_GROUP_SUBSCRIBE_SEND,
        IM_ACK_SEND,
        IM_GROUP_UPDATE_SEND,
        IM_GROUP_QUERY_SEND,
        IM_GROUP_SUBSCRIBE_RECV,
        IM_GROUP_LEAVE_SEND,
        IM_GROUP_UPDATE_RECV
    }

    public enum MessageStatus {
        IM_SEND_TRYING,
        IM_GROUP_CREATE,
        IM_GROUP_UPDATE_SUBJECT_CHANGE,
        IM_GROUP_UPDATE_ADD,
        IM_GROUP_UPDATE_REMOVE,
        IM_GROUP_QUERY,
        IM_GROUP_LEAVE
    }

    /**
     * Text fields default to empty strings, never null.
     */
    private String callId = "";
    private String fromUser = "";
    private String fromTag = "";
    private String toTag = "";
    private String user = "";
    private String branch = "";
    private String msgContent = "";
    private String groupId = "";
    private String groupName = "";
    private String groupMembers = "";
    /**
     * A new message counts as an outgoing send in its first state unless it is set otherwise.
     */
    private MessageStatus msgStatus = MessageStatus.IM_SEND_TRYING;
    private MessageType msgType = MessageType.IM_SEND;
    /**
     * A plain int. A message that is never set keeps 0.
     */
    private int sequenceNumber;
    private long timeStamp;
    private boolean multiPart;
    /**
     * This is kept as a string, not a number.
     */
    private String multiPartNumber = "";
    private boolean successful;

    /**
     * The copy is shallow. Every field is a String, an enum or a primitive, all of them immutable,
     * so the copy shares no changeable state with the original.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public String getCallID() {
        return callId;
    }

    public void setCallID(String callId) {
        this.callId = callId;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getFromTag() {
        return fromTag;
    }

    public void setFromTag(String fromTag) {
        this.fromTag = fromTag;
    }

    public String getToTag() {
        return toTag;
    }

    public void setToTag(String toTag) {
        this.toTag = toTag;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(String groupMembers) {
        this.groupMembers = groupMembers;
    }

    public MessageStatus getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(MessageStatus msgStatus) {
        this.msgStatus = msgStatus;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    public void setMsgType(MessageType msgType) {
        this.msgType = msgType;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isMultiPart() {
        return multiPart;
    }

    public void setMultiPart(boolean multiPart) {
        this.multiPart = multiPart;
    }

    public String getMultiPartNumber() {
        return multiPartNumber;
    }

    public void setMultiPartNumber(String multiPartNumber) {
        this.multiPartNumber = multiPartNumber;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }
}
