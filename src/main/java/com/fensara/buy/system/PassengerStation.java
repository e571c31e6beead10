/*
 * Persistent record of a description, last edit date, timestamp and lock limit, with two images
 * fetched on demand. Unlike the records whose markTimestamp also calls markPersistent, this one
 * only stamps the time and calls markUpdate.
 */
package com.fensara.buy.system;

import android.graphics.Bitmap;

import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class PassengerStation extends AbstractPersistent<SystemDi> {

    public static final String ICON_IMAGE = "icon_image";
    public static final String TITLE_IMAGE = "title_image";

    private String m_Descri;
    private Date m_LastEdit;
    private Date m_Timestamp;
    private int m_LockLimit;

    protected PassengerStation(SystemDi di) {
        super(di);
    }

    public PassengerStation(SystemDi di, String id) {
        super(di, id);
    }

    public String getDescri() {
        return m_Descri;
    }

    public void setDescri(String descri) {
        m_Descri = descri;
    }

    public Date getLastEdit() {
        return m_LastEdit;
    }

    public void setLastEdit(Date lastEdit) {
        m_LastEdit = lastEdit;
    }

    public Date getTimestamp() {
        return m_Timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.m_Timestamp = timestamp;
    }

    public void setLockLimit(int limit) {
        m_LockLimit = limit;
    }

    public int getLockLimit() {
        return m_LockLimit;
    }

    public void markTimestamp() {
        m_Timestamp = new Date();
        markUpdate();
    }

    /**
     * Each call asks the object from getPersistenceDi() to load the image again under the fixed
     * ICON_IMAGE key; nothing is cached here, and no station id is passed.
     */
    public Bitmap getIconImage() {
        return getPersistenceDi().loadImage(ICON_IMAGE);
    }

    public Bitmap getTitleImage() {
        return getPersistenceDi().loadImage(TITLE_IMAGE);
    }

}
