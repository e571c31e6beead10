/*
 * Persistent push message holding sender, numeric type, type stamp, read flag, subject, content,
 * send time, expiry and reference. Two separate type schemes exist: the NameItem TYPE_* constants
 * are matched by name against the subject, while the MSG_TYPE_* ids are matched through the
 * category parsed from the reference. The class repeats the mask and type constants of BaseMessage
 * without implementing that interface. PushService relies on the subject form to route, store and
 * notify messages.
 */
package com.fensara.buy.system;

import com.norsato.tern.NameItem;
import com.norsato.tern.UniteId;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class PushMessage extends AbstractPersistent<SystemDi> {
    public static long TIMESTAMP_MASK = 0xFFFFFFFFFFFFL;
    public static long SERVER_MASK = 0xFFFF000000000000L;
    public static int TYPE_PEER = 0x50;
    public static int TYPE_BROADCAST = 0x42;
    public static int TYPE_GROUP = 0x47;
    public static int MARK_TYPE = 0xFF;
    public static int MARK_DISCARDED = 0x1000;

    private String m_From;
    private int m_Type;
    private long m_TypeStamp;
    private int m_Readed; // F:未读;T:已读
    private String m_Subject; // 主题
    private String m_Content; // 内容
    private Date m_SendTime; // 发送时间
    private int m_Expiry;
    private String m_Reference;

    /**
     * Ids 1 to 6 here overlap the TYPE_* ids but do not mean the same kinds, so the two sets must
     * not be compared by id. Example: id 2 is the helper kind here but appeal reply among TYPE_*.
     */
    public static NameItem MSG_TYPE_CHAT = new NameItem("群聊消息", 1);
    public static NameItem MSG_TYPE_HELPER = new NameItem("乘车助手消息", 2);
    public static NameItem MSG_TYPE_APPEAL_REPLY = new NameItem("求助回复", 3);
    public static NameItem MSG_TYPE_SYS = new NameItem("系统消息", 4);
    public static NameItem MSG_TYPE_PRAISE = new NameItem("点赞消息", 5);
    public static NameItem MSG_TYPE_FEEDBACK = new NameItem("反馈消息", 6);

    /**
     * The name string is what must equal the subject for isMessageType(NameItem) and getTypeItem
     * to match.
     */
    public static NameItem TYPE_CHAT_MESSAGE = new NameItem("chat", 1);
    public static NameItem TYPE_APPEAL_RELPY = new NameItem("appealrelpy", 2);
    public static NameItem TYPE_RELPY_ACCEPT = new NameItem("relpyaccept", 3);
    public static NameItem TYPE_COMMENT_PRAISE = new NameItem("commentpraise", 4);
    public static NameItem TYPE_RECOMMENT_ROUTE_SUCCESS = new NameItem("recommentroutesuccess", 5);
    public static NameItem TYPE_BECOME_CONDUCTOR = new NameItem("becomeconductor", 6);
    public static NameItem TYPE_FEEDBACK_RELPY = new NameItem("feedbackrelpy", 7);
    public static NameItem TYPE_GROUP_MESSAGE = new NameItem("groupmessage", 8);
    public static NameItem TYPE_CONSULT_RELP = new NameItem("consultrelpy", 9);
    public static NameItem TYPE_ORDER_CHANGE = new NameItem("orderstatus", 10);
    public static NameItem TYPE_REWARD = new NameItem("reward", 11);
    public static NameItem TYPE_GET_TICKET = new NameItem("get_ticket", 12);
    public static NameItem TYPE_CARRIER_REPLY = new NameItem("carrierrelpy", 13); // 承运商回复消息
    public static NameItem TYPE_ORDER_TOKEN = new NameItem("ordertoken", 14);

    /**
     * Names are distinct, so the order, with reward after get_ticket, does not change the single
     * match getTypeItem finds.
     */
    public static final NameItem[] TYPE_ALL = new NameItem[] { //
            TYPE_CHAT_MESSAGE, //
            TYPE_APPEAL_RELPY, //
            TYPE_RELPY_ACCEPT, //
            TYPE_COMMENT_PRAISE, //
            TYPE_RECOMMENT_ROUTE_SUCCESS, //
            TYPE_BECOME_CONDUCTOR, //
            TYPE_FEEDBACK_RELPY, //
            TYPE_GROUP_MESSAGE, //
            TYPE_CONSULT_RELP, //
            TYPE_ORDER_CHANGE, //
            TYPE_GET_TICKET, //
            TYPE_REWARD, //
            TYPE_CARRIER_REPLY, //
            TYPE_ORDER_TOKEN //
    };

    public PushMessage(SystemDi di, String id) {
        super(di, id);
    }

    public String getSubject() {
        return m_Subject;
    }

    public void setSubject(String subject) {
        m_Subject = subject;
    }

    public String getContent() {
        return m_Content;
    }

    public void setContent(String content) {
        m_Content = content;
    }

    public Date getSendTime() {
        return m_SendTime;
    }

    public void setSendTime(Date sendTime) {
        m_SendTime = sendTime;
    }

    public int getReaded() {
        return m_Readed;
    }

    public void setReaded(int readed) {
        m_Readed = readed;
    }

    public String getFrom() {
        return m_From;
    }

    public void setFrom(String from) {
        m_From = from;
    }

    public int getType() {
        return m_Type;
    }

    public void setType(int type) {
        m_Type = type;
    }

    public String getReference() {
        return m_Reference;
    }

    public void setReference(String reference) {
        m_Reference = reference;
    }

    /**
     * Maps the category of the parsed reference to one MSG_TYPE_* id and compares it with type. A
     * reference that does not parse, or has category GroupMessage, counts as system (4); an
     * unknown category matches no id. Example: category ChatRecord returns true only for 1.
     */
    public boolean isMessageType(int type) {
        UniteId uid = UniteId.valueOf(m_Reference);
        if (uid == null) {
            return MSG_TYPE_SYS.id == type;
        }
        if ("GroupMessage".equals(uid.getType())) {
            return MSG_TYPE_SYS.id == type;
        } else if ("AppealReplay".equals(uid.getType())) {
            return MSG_TYPE_APPEAL_REPLY.id == type;
        } else if ("ChatRecord".equals(uid.getType())) {
            return MSG_TYPE_CHAT.id == type;
        } else if ("CommentPraise".equals(uid.getType())) {
            return type == MSG_TYPE_PRAISE.id;
        } else if ("AppMeanFeedBack".equals(uid.getType())) {
            return type == MSG_TYPE_FEEDBACK.id;
        } else if ("ConsultTalk".equals(uid.getType())) {
            return type == MSG_TYPE_HELPER.id;
        }
        return false;
    }

    /**
     * A null type never matches; otherwise the name is compared with the subject,
     * case-sensitively, so a null subject matches nothing.
     */
    public boolean isMessageType(NameItem type) {
        if (type == null)
            return false;
        return type.name.equals(m_Subject);
    }

    /**
     * Linear search of TYPE_ALL by subject; when nothing matches it returns a new item with id -1
     * instead of null, so callers need no null check.
     */
    public NameItem getTypeItem() {
        for (NameItem ni : TYPE_ALL) {
            if (ni.name.equals(m_Subject)) {
                return ni;
            }
        }
        return new NameItem("未知", -1);
    }

    public long getTypeStamp() {
        return m_TypeStamp;
    }

    public void setTypeStamp(long typeStamp) {
        m_TypeStamp = typeStamp;
    }

    public int getExpiry() {
        return m_Expiry;
    }

    public void setExpiry(int expiry) {
        this.m_Expiry = expiry;
    }

    /**
     * Compares with the numeric m_Type field, which neither the subject-based nor the
     * reference-based checks use.
     */
    public boolean isType(int type) {
        return type == m_Type;
    }
}
