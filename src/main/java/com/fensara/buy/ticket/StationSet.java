/*
 * Pairs an optional start station with an optional destination station. The static helpers turn a
 * list of such pairs into the stations a picker can offer, given the name already chosen on the
 * other side. Both helpers dedupe with List.indexOf, which relies on Station.equals.
 */
package com.fensara.buy.ticket;

import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 出发/到达车站配置
 */
public class StationSet {
	/** 出发车站 **/
	private Station m_Start;
	/** 到达车站 */
	private Station m_Dest;

	public void setStart(Station start) {
		this.m_Start = start;
	}

	public Station getStart() {
		return m_Start;
	}

	public void setDest(Station dest) {
		this.m_Dest = dest;
	}

	public Station getDest() {
		return m_Dest;
	}

	/**
	 * A pair counts as single when either end is null. Only complete pairs take part in matching
	 * against a chosen name.
	 */
	public boolean isSingle() {
		return m_Start == null || m_Dest == null;
	}

	/**
	 * 获取可选出发车站 stationSets可以为null
	 */
	public static List<Station> getStartStation(List<StationSet> stationSets,
			String choosed) {
		// A null list gives null. If a real name is chosen (non-empty and not "不限"), the method
		// returns the destinations of complete pairs whose start name matches it, ignoring case.
		// For example, pairs A-B and A-C with the choice "a" give [B, C].
		List<Station> stations = null;
		if (stationSets == null) {
			stations = null;
		} else {
			stations = new ArrayList<Station>();
			StationSet sst;
			if (!Misc.isEmpty(choosed) && !choosed.equals("不限")) {
				for (Iterator<StationSet> iterator = stationSets.iterator(); iterator
						.hasNext();) {
					sst = iterator.next();
					if (!sst.isSingle()
							&& -1 == stations.indexOf(sst.getDest())
							&& choosed.equalsIgnoreCase(sst.getStart()
									.getStationName())) {
						stations.add(sst.getDest());
					}
				}
				if (stations.size() > 0) {
					return stations;
				}
			}
			// Fallback, used when nothing is chosen or nothing matched. For each pair, a new start
			// is added; only when the start is null or already listed is the destination tried.
			// For example, A-B then A-C gives [A, C].
			for (Iterator<StationSet> iterator = stationSets.iterator(); iterator
					.hasNext();) {
				sst = iterator.next();
				if (sst.getStart() != null
						&& -1 == stations.indexOf(sst.getStart())) {
					stations.add(sst.getStart());
				} else if (sst.getDest() != null
						&& -1 == stations.indexOf(sst.getDest())) {
					stations.add(sst.getDest());
				}
			}
		}
		return stations;
	}

	/**
	 * 获取可选目的车站 stationSets可以为null
	 */
	public static List<Station> getDestStation(
			List<StationSet> stationSets, String choosed) {
		List<Station> stations = null;
		if (stationSets == null) {
			stations = null;
		} else {
			stations = new ArrayList<Station>();
			StationSet sst;
			// Mirror of the start search: a real choice returns the starts of complete pairs whose
			// destination name matches it.
			if (!Misc.isEmpty(choosed) && !choosed.equals("不限")) {
				for (Iterator<StationSet> iterator = stationSets.iterator(); iterator
						.hasNext();) {
					sst = iterator.next();
					if (!sst.isSingle()
							&& -1 == stations.indexOf(sst.getStart())
							&& choosed.equalsIgnoreCase(sst.getDest()
									.getStationName())) {
						stations.add(sst.getStart());
					}
				}
				if (stations.size() > 0) {
					return stations;
				}
			}
			for (Iterator<StationSet> iterator = stationSets.iterator(); iterator
					.hasNext();) {
				sst = iterator.next();
				// The fallback here prefers the destination and tries the start only when the
				// destination is null or already listed.
				if (sst.getDest() != null
						&& -1 == stations.indexOf(sst.getDest())) {
					stations.add(sst.getDest());
				} else if (sst.getStart() != null
						&& -1 == stations.indexOf(sst.getStart())) {
					stations.add(sst.getStart());
				}
			}
		}
		return stations;
	}

}
