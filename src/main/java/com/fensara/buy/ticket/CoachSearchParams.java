/*
 * Mutable bundle of coach search criteria: route, start date, start and destination stations, and
 * a reminder state. The fields are public, and the getters and setters read and write those same
 * fields. The no-argument constructor leaves the strings and date null and the reminder state 0.
 */
package com.fensara.buy.ticket;

import java.util.Date;

public class CoachSearchParams {

	public CoachSearchParams() {
	}
	
	/**
	 * Sets all five criteria in one call and stores each argument as given, with no checks.
	 */
	public CoachSearchParams(String belongRoute, Date startDate, String startStation, String destStation,int reminderState) {
		this.m_BelongRoute = belongRoute;
		this.m_StartDate = startDate;
		this.m_StartStation = startStation;
		this.m_DestStation = destStation;
		this.m_ReminderState = reminderState;
	}

	public String m_BelongRoute, m_StartStation;
	public String m_DestStation;
	public Date m_StartDate;
	public int m_ReminderState;

	public String getBelongRoute() {
		return m_BelongRoute;
	}

	public void setBelongRoute(String belongRoute) {
		m_BelongRoute = belongRoute;
	}

	public Date getStartDate() {
		return m_StartDate;
	}

	public void setStartDate(Date startDate) {
		m_StartDate = startDate;
	}

	public int getReminderState() {
		return m_ReminderState;
	}

	public void setReminderState(int reminderState) {
		m_ReminderState = reminderState;
	}

	public String getStartStation() {
		return m_StartStation;
	}

	public void setStartStation(String startStation) {
		this.m_StartStation = startStation;
	}

	public void setDestStation(String dest) {
		this.m_DestStation = dest;
	}
	
	public String getDestStation() {
		return m_DestStation;
	}
}
