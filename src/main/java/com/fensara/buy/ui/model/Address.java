/*
 * A serializable address made of city, area and detail, where city and area are fixed at
 * construction and the detail can be changed.
 */
package com.fensara.buy.ui.model;

import java.io.Serializable;

public class Address implements Serializable {
	private static final long serialVersionUID = -2048051411719886059L;
	public final String m_City;
	public final String m_Area;
	public String m_Detail;

	public Address(String city, String area, String detail) {
		m_City = city;
		m_Area = area;
		m_Detail = detail;
	}
}
