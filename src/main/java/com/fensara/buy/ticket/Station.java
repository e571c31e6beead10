/*
 * Persistent station record holding a province, an area, a station name and a point string, all
 * exposed through plain accessors. It also declares a separator string and three switch-type
 * codes.
 */
package com.fensara.buy.ticket;

import com.norsato.tern.ext.AbstractPersistent;

public class Station extends AbstractPersistent<TicketDi> {
	public final static String STATION_SPLIT = "-";

	/**
	 * Three distinct codes, 1 to 3; no field of this class stores them.
	 */
	public static final int SWITCH_TYPE_NOTLIMIT = 1;
	public static final int SWITCH_TYPE_START = 2;
	public static final int SWITCH_TYPE_DEST = 3;

	public String getProvince() {
		return m_Province;
	}

	public void setProvince(String m_Province) {
		this.m_Province = m_Province;
	}

	public String getArea() {
		return m_Area;
	}

	public void setArea(String m_Area) {
		this.m_Area = m_Area;
	}

	public String getStationName() {
		return m_StationName;
	}

	public void setStationName(String m_StationName) {
		this.m_StationName = m_StationName;
	}

	public String getPoint() {
		return m_Point;
	}

	public void setPoint(String m_Point) {
		this.m_Point = m_Point;
	}

	/**
	 * Builds a station without an id; the next constructor attaches an existing id.
	 */
	public Station(TicketDi di) {
		super(di, false);
	}

	public Station(TicketDi di, String id) {
		super(di, id, false);
	}

	private String m_Province;
	private String m_Area;
	private String m_StationName;
	private String m_Point;

}
