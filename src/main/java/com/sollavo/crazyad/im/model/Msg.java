/*
 * Holds one chat message as plain strings, read by the chat list, MsgComparator and TimeUtils. The
 * constructor's argument order (msgid, chatroom, type, msg, date, status, contentType,
 * contentLength, progressing) differs from the field order, so callers must match it by position.
 * Only msg, contentType, progressing and status can change after construction, and the copy
 * constructor copies every field reference.
 */
package com.sollavo.crazyad.im.model;

public class Msg {
    private String msgid;
    private String chatroom;
    /**
     * Epoch milliseconds as a decimal string; MsgComparator and TimeUtils parse it with
     * Long.parseLong, so a non-numeric value makes them throw.
     */
    private String date;
    private String status;
    private String msg;
    /**
     * "IN" or "OUT" as ChatListAdapter tests it; anything other than "IN" gets the outgoing
     * layout.
     */
    private String type;
    
    private String contentType;
    private String progressing;
    private String contentLength;
    
    public Msg(String msgid, String chatroom, String type, String msg,
            String date, String status, String contentType,String contentLength,String progressing) {
        super();
        this.msg = msg;
        this.date = date;
        this.type = type;
        this.chatroom = chatroom;
        this.msgid = msgid;
        this.status = status;
        
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.progressing = progressing;
    }

    public Msg(Msg m) {
        super();
        this.msg = m.msg;
        this.date = m.date;
        this.type = m.type;
        this.chatroom = m.chatroom;
        this.msgid = m.msgid;
        this.status = m.status;
        
        this.contentType = m.contentType;
        this.contentLength = m.contentLength;
        this.progressing = m.progressing;
    }
    public String getChatroom() {
        return chatroom;
    }
    
    public String getContentLength() {
        return contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDate() {
        return date;
    }
    
    public String getMsg() {
        return msg;
    }
    public String getMsgid() {
        return msgid;
    }
    public String getProgressing() {
        return progressing;
    }

    public String getStatus() {
        return status;
    }
    
    public String getType() {
        return type;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setProgressing(String progressing) {
        this.progressing = progressing;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
