/*
 * Persistent route record that holds only a route name and is built from a TicketDi and an
 * existing id.
 */
package com.fensara.buy.ticket;

import com.norsato.tern.ext.AbstractPersistent;

public class Route extends AbstractPersistent<TicketDi> {
	public String getRouteName() {
		return m_RouteName;
	}

	public void setRouteName(String mRouteName) {
		this.m_RouteName = mRouteName;
	}

	public Route(TicketDi di, String id) {
		super(di, id, false);
	}

	/**
	 * 线路名称
	 */
	String m_RouteName;

}
