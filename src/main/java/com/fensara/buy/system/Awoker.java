/*
 * Persistent record holding a depet time, station info, an on/off toggle and a triggered flag, the
 * last two stored as ints where only 1 reads as true. markTimestamp stamps the current time and
 * flags the record for persisting and update; getReqCode derives an int from the persistence id.
 */
package com.fensara.buy.system;

import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class Awoker extends AbstractPersistent<SystemDi> {
    Awoker m_Awoker = null;
    private Date m_Timestamp;
    private int m_Toggle; // 开启关闭
    private String m_StationInfo;
    private Date m_DepetTime;
    private int m_Triggered; // 是否已唤醒

    protected Awoker(SystemDi di) {
        super(di);
    }

    public Awoker(SystemDi di, String id, Date depttime, String stationinfo) {
        super(di, id);
        m_DepetTime = depttime;
        m_StationInfo = stationinfo;
    }

    public Date getDepetTime() {
        return m_DepetTime;
    }

    public String getStationInfo() {
        return m_StationInfo;
    }

    /**
     * Any value other than 1, such as 2 or -1, reads as false.
     */
    public boolean getToggleState() {
        return m_Toggle == 1;
    }

    public int getToggle() {
        return m_Toggle;
    }

    public void setToggle(boolean toggle) {
        m_Toggle = toggle ? 1 : 0;
    }

    public void setToggle(int toggle) {
        m_Toggle = toggle;
    }

    public boolean hasTriggered() {
        return m_Triggered == 1;
    }

    public int getTriggerState() {
        return m_Triggered;
    }

    public void setTriggered(boolean triggered) {
        m_Triggered = triggered ? 1 : 0;
    }

    public void setTriggered(int triggered) {
        m_Triggered = triggered;
    }

    /**
     * Parses the last hyphen-separated part of the id ordinal as hex. Example: ordinal "a-b-1f"
     * gives 31. A part that is not hex, or above 7fffffff, throws NumberFormatException.
     */
    public int getReqCode() {
        String[] ad = getPersistenceId().getOrdinal().split("-");
        return Integer.valueOf(ad[ad.length - 1], 16);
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
