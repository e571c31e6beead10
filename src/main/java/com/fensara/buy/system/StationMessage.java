/*
 * Persistent message whose content is fixed at construction and which may later gain a reply text
 * and a reply time. hasRely is true whenever a reply time is set, whatever the reply text holds;
 * markTimestamp stamps the current time and calls only markUpdate.
 */
package com.fensara.buy.system;

import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class StationMessage extends AbstractPersistent<SystemDi> {
    private String m_Content; // 内容
    private Date m_CreateTime;
    private Date m_ReplyTime;
    private Date m_Timestamp;
    private String m_Reply;

    protected StationMessage(SystemDi di) {
        super(di);
    }

    public StationMessage(SystemDi di, String id, String content) {
        super(di, id);
        m_Content = content;
    }

    public String getContent() {
        return m_Content;
    }

    public String getReply() {
        return m_Reply;
    }

    public void setReply(String reply) {
        m_Reply = reply;
    }

    public Date getCreateTime() {
        return m_CreateTime;
    }

    public void setCreateTime(Date createtime) {
        m_CreateTime = createtime;
    }

    public Date getReplyTime() {
        return m_ReplyTime;
    }

    public void setReplyTime(Date replyTime) {
        m_ReplyTime = replyTime;
    }

    /**
     * Depends on setReplyTime alone: setting just the reply text leaves it false.
     */
    public boolean hasRely() {
        return m_ReplyTime != null;
    }

    public Date getTimestamp() {
        return m_Timestamp;
    }

    public void setTimestamp(Date timestamp) {
        m_Timestamp = timestamp;
    }

    public void markTimestamp() {
        m_Timestamp = new Date();
        markUpdate();
    }
}
