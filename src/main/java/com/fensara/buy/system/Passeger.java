/*
 * Persistent record of a name and a mobile number with a timestamp. markTimestamp sets the
 * timestamp to now and then calls markPersistent followed by markUpdate, so the record is flagged
 * both for persisting and for update; the name and mobile setters change fields only and flag
 * nothing.
 */
package com.fensara.buy.system;

import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class Passeger extends AbstractPersistent<SystemDi> {
    private String m_Name;
    private String m_Mobile;
    private Date m_Timestamp;

    protected Passeger(SystemDi di) {
        super(di);
    }

    public Passeger(SystemDi di, String id, String name, String mobile) {
        super(di, id);
        m_Name = name;
        m_Mobile = mobile;
    }

    public String getName() {
        return m_Name;
    }

    public void setName(String name) {
        m_Name = name;
    }

    public String getMobile() {
        return m_Mobile;
    }

    public void setMobile(String mobile) {
        m_Mobile = mobile;
    }

    public void markTimestamp() {
        m_Timestamp = new Date();
        markPersistent();
        markUpdate();
    }

    public Date getTimestamp() {
        return m_Timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.m_Timestamp = timestamp;
    }

}
