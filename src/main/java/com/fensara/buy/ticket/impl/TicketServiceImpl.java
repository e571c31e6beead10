/*
 * Implements the ticket service over a DataSource. Nearly every public method sends one named
 * remote call through the data source's invoker with named parameters, then returns the decoded
 * result on success or null on failure. The inner mapper classes convert between Mapped records
 * and coaches, routes, tickets, stations, seats, orders, pay forms and station sets. TicketDiImpl
 * creates the persisters and registers the mappers by name, and the domain objects it is passed to
 * can reach back into it. Station sets fetched from the server are kept in memory for up to thirty
 * minutes and reused by loadStations, while getLocalOrders reads orders back through the order
 * persister.
 */
package com.fensara.buy.ticket.impl;

import android.content.Context;

import com.norsato.mobile.remote.Parameter;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.serialize.SerializeMapped;
import com.norsato.ui.app.PageHelp;
import com.fensara.buy.DataSource;
import com.fensara.buy.system.Awoker;
import com.fensara.buy.system.SystemService;
import com.fensara.buy.ticket.Coach;
import com.fensara.buy.ticket.CoachSearchParams;
import com.fensara.buy.ticket.Order;
import com.fensara.buy.ticket.OrderParams;
import com.fensara.buy.ticket.PayForm;
import com.fensara.buy.ticket.Route;
import com.fensara.buy.ticket.Seat;
import com.fensara.buy.ticket.Station;
import com.fensara.buy.ticket.StationSet;
import com.fensara.buy.ticket.Ticket;
import com.fensara.buy.ticket.TicketDi;
import com.fensara.buy.ticket.TicketService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

public class TicketServiceImpl implements TicketService {
	private DataSource m_DataSource;
	private TicketDiImpl m_Di;
	private SystemService m_SystemService;
	/**
	 * Compared inclusively against elapsed time in getStationsCache: 30*60*1000 = 1,800,000, so a
	 * list stored at 10:00:00.000 is still served at exactly 10:30:00.000 and refetched after
	 * that.
	 */
	private long CACHE_VALID = 30*60*1000;//单位为毫秒，30分钟
	/**
	 * Holds the list most recently fetched by loadStations, or nothing before the first successful
	 * fetch; resetCache empties it rather than dropping the reference.
	 */
	private List<StationSet> m_StationListRecords = null;  //线路缓存表
	private Date m_UpdateTimeRecords = null;  //缓存刷新时间
	/**
	 * The data source is the single dependency; everything else is derived from it here.
	 */
	public TicketServiceImpl(DataSource ds) {
		m_DataSource = ds;
		// Must come after m_DataSource is assigned, because TicketDiImpl's field initializers call
		// m_DataSource.createPersister and its constructor reads m_DataSource.getMappers.
		m_Di = new TicketDiImpl();
		// Read later by updateOrders for the notice time and the notice on/off switch.
		m_SystemService = m_DataSource.getService(SystemService.class);
	}
	
	@Override
	public Ticket scantTicketCheck(String code){
		// The scanned code goes to the server under the key "qrcode"; a successful response is
		// cast to Ticket, so a result of another type throws ClassCastException rather than
		// returning null.
		Response res = m_DataSource.getInvoker().invoke("ticketScanCheck",
				Parameter.valueOf("qrcode", code));
		return res.isSuccess() ? (Ticket)res.getResult() : null;
	}

	/**
	 * Decodes a raw array of Variants, each wrapping a SerializeMapped, choosing a mapper per
	 * element from the element's own metadata name, so one array may mix types. Input that is null
	 * or not an array yields null, and an empty array yields an immutable empty list.
	 */
	@SuppressWarnings("unchecked")
	<E> List<E> fromMappedList(Object objArray) {
		if (objArray != null && objArray.getClass().isArray()) {
			Object[] array = (Object[]) objArray;
			List<E> ls;
			if (array.length == 0) {
				ls = Collections.emptyList();
			} else {
				ls = new ArrayList<E>(array.length);
				for (int i = 0; i < array.length; i++) {
					// Each element must be a Variant whose object is a SerializeMapped; anything
					// else fails with ClassCastException.
					Variant v = (Variant) array[i];
					SerializeMapped nextMapped = (SerializeMapped) v.getObject();
					// The lookup is by name, so it only succeeds for names registered in the
					// MapperSet, such as those added in the TicketDiImpl constructor.
					Mapper<?> mapper = m_DataSource.getMappers().getMapper(
							nextMapped.getMetadata().getName());
					if (mapper == null) {
						// A single unknown element aborts the whole conversion; no partial list is
						// returned.
						throw new NoSuchElementException("没有合适的映射器："
								+ nextMapped.getMetadata());
					}
					ls.add((E) mapper.fromMapped(nextMapped));
				}
			}
			return ls;
		}
		return null;
	}
	/**
	 * Converts coaches using fixed record keys; fromMapped reads back every key that toMapped
	 * writes, and the metadata lists the same keys in a different order, which does not matter
	 * because access is always by key.
	 */
	class MapperCoach implements Mapper<Coach> {

		@Override
		public void toMapped(Coach object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("name", Variant.valueOf(object.getName()));
			mapped.put("number", Variant.valueOf(object.getNumber()));
			mapped.put("fee", Variant.valueOf(object.getFee()));
			mapped.put("depart_time", Variant.valueOf(object.getDepTime()));
			mapped.put("start_station", Variant.valueOf(object.getStart()));
			mapped.put("dest_station", Variant.valueOf(object.getDest()));
			mapped.put("end_station", Variant.valueOf(object.getEnd()));
			mapped.put("maxload", Variant.valueOf(object.getSeatNum()));
			mapped.put("remainder", Variant.valueOf(object.getRemainder()));
			mapped.put("route", Variant.valueOf(object.getRoute()));
			mapped.put("state", Variant.valueOf(object.getState()));
			mapped.put("can_buy", Variant.valueOf(object.getCanBuy()));
		}

		@Override
		public Coach fromMapped(Mapped mapped) {
			// The coach receives m_Di so it can later reach the persisters and seatsList.
			Coach coach = new Coach(mapped.get("id").getString(), m_Di);
			coach.setName(mapped.get("name").getString());
			coach.setNumber(mapped.get("number").getString());
			coach.setFee(mapped.get("fee").getDouble());
			coach.setDepTime(mapped.get("depart_time").getDate());
			coach.setStart(mapped.get("start_station").getString());
			coach.setDest(mapped.get("dest_station").getString());
			coach.setEnd(mapped.get("end_station").getString());
			coach.setSeatNum(mapped.get("maxload").getInt());
			coach.setRemainder(mapped.get("remainder").getInt());
			// State and can_buy are carried as ints here, matching the INT32 items in the
			// metadata.
			coach.setState(mapped.get("state").getInt());
			coach.setRoute(mapped.get("route").getString());
			coach.setCanBuy(mapped.get("can_buy").getInt());
			return coach;
		}

		@Override
		public Metadata getMetadata() {
			// The schema name is the class's simple name, "Coach", and the id comes from
			// Metaitem.ID_STRING rather than a named item.
			return Metadata.valueOf(Coach.class.getSimpleName(),
					Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.STRING, "name"),
					Metaitem.valueOf(Metatype.STRING, "number"),
					Metaitem.valueOf(Metatype.DOUBLE, "fee"),
					Metaitem.valueOf(Metatype.DATE, "depart_time"),
					Metaitem.valueOf(Metatype.STRING, "start_station"),
					Metaitem.valueOf(Metatype.STRING, "dest_station"),
					Metaitem.valueOf(Metatype.STRING, "end_station"),
					Metaitem.valueOf(Metatype.INT32, "maxload"),
					Metaitem.valueOf(Metatype.INT32, "remainder"),
					Metaitem.valueOf(Metatype.STRING, "route"),
					Metaitem.valueOf(Metatype.INT32, "can_buy"),
					Metaitem.valueOf(Metatype.INT32, "state"));
		}

	}
	
	/**
	 * Carries only the id and the route name; the route is built around m_Di like the other
	 * persistent types.
	 */
	class MapperRoute implements Mapper<Route>{

		@Override
		public void toMapped(Route object, Mapped mapped) {
			mapped.put("id",Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("route_name", Variant.valueOf(object.getRouteName()));
		}

		@Override
		public Route fromMapped(Mapped mapped) {
			Route route = new Route(m_Di,mapped.get("id").getString());
			route.setRouteName(mapped.get("route_name").getString());
			return route;
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(Route.class.getSimpleName(), Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.STRING, "route_name"));
		}
		
	}

	/**
	 * Reads and writes the public data, testUrl and type fields; getMetadata supplies no schema,
	 * and this mapper is registered by name only, in the TicketDiImpl constructor.
	 */
	class MapperPayForm implements Mapper<PayForm> {
		@Override
		public void toMapped(PayForm payForm, Mapped map) {
			map.put("data", Variant.valueOf(payForm.data));
			map.put("test_url", Variant.valueOf(payForm.testUrl));
			map.put("type",Variant.valueOf(payForm.type));
		}

		@Override
		public PayForm fromMapped(Mapped mapped) {
			return new PayForm(mapped.get("data").getString(),
					mapped.get("test_url").getString(),mapped.get("type").getInt());
		}

		@Override
		public Metadata getMetadata() {
			return null;
		}

	}

	/**
	 * Used only for decoding: toMapped writes nothing. Each end of a station set can arrive either
	 * as an embedded station record or as a string id.
	 */
	class MapperStationSet implements Mapper<StationSet> {

		@Override
		public void toMapped(StationSet object, Mapped mapped) {
		}

		@Override
		public StationSet fromMapped(Mapped mapped) {
			StationSet station = new StationSet();
			Object startValue = mapped.get("start").getObject();
			Station st = null;
			// An embedded record is decoded with the mapper registered for Station.class.
			if(startValue instanceof SerializeMapped ){
				SerializeMapped sm = (SerializeMapped)startValue;
				st = m_DataSource.getMappers()
						.getMapper(Station.class).fromMapped(sm);
			}else if(startValue instanceof String){
				st = m_DataSource.getObject((String)startValue);
			}
			station.setStart(st);
			
			 // Same two-way decoding as the start station, applied to the destination.
			 Object destValue = mapped.get("dest").getObject();
			Station dt = null;
			if(destValue instanceof SerializeMapped ){
				SerializeMapped sm = (SerializeMapped)destValue;
				dt = m_DataSource.getMappers()
						.getMapper(Station.class).fromMapped(sm);
			}else if(destValue instanceof String){
				dt = m_DataSource.getObject((String)destValue);
			}
			station.setDest(dt);
			return station;
		}

		@Override
		public Metadata getMetadata() {
			return null;
		}

	}
	/**
	 * toMapped stores only the coach's id, while fromMapped accepts either that id or a full
	 * embedded coach record, so a round trip through this mapper keeps the coach as a reference.
	 */
	class MapperTicket implements Mapper<Ticket>{

		@Override
		public void toMapped(Ticket ticket, Mapped map) {
			map.put("id", Variant.valueOf(ticket.getPersistenceId().getId()));
			map.put("coach", Variant.valueOf(ticket.getCoach().getPersistenceId().getId()));
			map.put("channel", Variant.valueOf(ticket.getChannel()));
			map.put("check_user",Variant.valueOf(ticket.getCheckUser()));
			map.put("seat", Variant.valueOf(ticket.getSeatNum()));
			map.put("taker_idcard", Variant.valueOf(ticket.getTakerIDCard()));
			map.put("taker_name", Variant.valueOf(ticket.getTakerName()));
			map.put("taker_mobile", Variant.valueOf(ticket.getTakerMobile()));
			map.put("check_state", Variant.valueOf(ticket.getCheckState()));
			map.put("state", Variant.valueOf(ticket.getState()));
		}

		@Override
		public Ticket fromMapped(Mapped mapped) {
			Ticket ticket = new Ticket(m_Di,mapped.get("id").getString());
			// An embedded coach is decoded with the Coach mapper; a string is resolved as an id
			// via the data source; anything else leaves the ticket without a coach.
			Object cachValue = mapped.get("coach").getObject();
			Coach coach = null;
			if(cachValue instanceof SerializeMapped){
				SerializeMapped sm = (SerializeMapped)cachValue;
				coach = m_DataSource.getMappers().getMapper(Coach.class).fromMapped(sm);
			}else if(cachValue instanceof String){
				coach = m_DataSource.getObject((String)cachValue);
			}
			ticket.setCoach(coach);
			ticket.setChannel(mapped.get("channel").getString());
			ticket.setCheckUser(mapped.get("check_user").getString());
			ticket.setSeatNum(mapped.get("seat").getInt());
			ticket.setTakerIDCard(mapped.get("taker_idcard").getString());
			ticket.setTakerMobile(mapped.get("taker_mobile").getString());
			ticket.setTakerName(mapped.get("taker_name").getString());
			// Ticket state is a string, unlike the int state used by coaches, seats and orders;
			// check_state is the int field.
			ticket.setState(mapped.get("state").getString());
			ticket.setCheckState(mapped.get("check_state").getInt());
			return ticket;
		}

		@Override
		public Metadata getMetadata() {
			// The schema lists no "coach" item even though both directions use that key.
			return Metadata.valueOf(Ticket.class.getSimpleName(), Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.STRING, "channel"),
					Metaitem.valueOf(Metatype.STRING, "check_user"),
					Metaitem.valueOf(Metatype.INT32, "seat"),
					Metaitem.valueOf(Metatype.STRING,"taker_idcard"),
					Metaitem.valueOf(Metatype.STRING,"taker_name"),
					Metaitem.valueOf(Metatype.STRING,"taker_mobile"),
					Metaitem.valueOf(Metatype.STRING,"state"),
					Metaitem.valueOf(Metatype.INT32,"check_state"));
		}
		
	}
	
	/**
	 * Stations carry no id: toMapped writes only name, area and province, and the metadata has no
	 * ID item.
	 */
	class MapperStation implements Mapper<Station>{

		@Override
		public void toMapped(Station object, Mapped mapped) {
			mapped.put("name", Variant.valueOf(object.getStationName()));
			mapped.put("area", Variant.valueOf(object.getArea()));
			mapped.put("province",Variant.valueOf(object.getProvince()));
		}

		@Override
		public Station fromMapped(Mapped mapped) {
			// Built from m_Di alone; the three text fields are then copied by key.
			Station station = new Station(m_Di);
			station.setStationName(mapped.get("name").getString());
			station.setArea(mapped.get("area").getString());
			station.setProvince(mapped.get("province").getString());
			return station;
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(Station.class.getSimpleName(),Metaitem.valueOf(Metatype.STRING, "name"),
					Metaitem.valueOf(Metatype.STRING,"area"),Metaitem.valueOf(Metatype.STRING,"province"));
		}
		
	}
	/**
	 * Writes seven keys, including the persistence id and a date timestamp; fromMapped builds the
	 * seat from m_Di and copies the other six by key.
	 */
	class MapperSeat implements Mapper<Seat> {

		@Override
		public void toMapped(Seat seat, Mapped mapper) {
			mapper.put("id", Variant.valueOf(seat.getPersistenceId().getId()));
			mapper.put("number", Variant.valueOf(seat.getNumber()));
			mapper.put("take_task", Variant.valueOf(seat.getTakeTask()));
			mapper.put("passenger", Variant.valueOf(seat.getPassenger()));
			mapper.put("mobile", Variant.valueOf(seat.getMobile()));
			mapper.put("state", Variant.valueOf(seat.getState()));
			mapper.put("timestamp", Variant.valueOf(seat.getTimestamp()));
		}

		@Override
		public Seat fromMapped(Mapped mapped) {
			Seat seat = new Seat(m_Di);
			seat.setNumber(mapped.get("number").getInt());
			seat.setTimestamp(mapped.get("timestamp").getDate());
			seat.setState(mapped.get("state").getInt());
			seat.setPassenger(mapped.get("passenger").getString());
			seat.setMobile(mapped.get("mobile").getString());
			seat.setTakeTask(mapped.get("take_task").getInt());
			return seat;
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(Seat.class.getSimpleName(),
					Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.INT32, "number"),
					Metaitem.valueOf(Metatype.DATE, "timestamp"),
					Metaitem.valueOf(Metatype.INT32, "take_task"),
					Metaitem.valueOf(Metatype.STRING, "passenger"),
					Metaitem.valueOf(Metatype.STRING, "mobile"),
					Metaitem.valueOf(Metatype.INT32, "state"));
		}

	}

	/**
	 * Twenty keys in each direction; tickets and etickets are carried as plain strings.
	 */
	class MapperOrder implements Mapper<Order> {

		@Override
		public void toMapped(Order object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
			mapped.put("order_num", Variant.valueOf(object.getOrderNumber()));
			mapped.put("coach_num", Variant.valueOf(object.getCoachNumber()));
			mapped.put("dest", Variant.valueOf(object.getDestStation()));
			mapped.put("start", Variant.valueOf(object.getStartStation()));
			mapped.put("end", Variant.valueOf(object.getEndStation()));
			mapped.put("passenger", Variant.valueOf(object.getPassegerName()));
			mapped.put("mobile", Variant.valueOf(object.getpassegerMobile()));
			mapped.put("price", Variant.valueOf(object.getPrice()));
			mapped.put("amount", Variant.valueOf(object.getAmount()));
			mapped.put("depart_time", Variant.valueOf(object.getDepartTime()));
			mapped.put("address", Variant.valueOf(object.getTakeAddress()));
			mapped.put("pay_time", Variant.valueOf(object.getPayTime()));
			mapped.put("tickets", Variant.valueOf(object.getTickets()));
			mapped.put("etickets", Variant.valueOf(object.getETickets()));
			mapped.put("count", Variant.valueOf(object.getCount()));
			mapped.put("remain_time", Variant.valueOf(object.getRemainTime()));
			mapped.put("state", Variant.valueOf(object.getState()));
			mapped.put("create_time", Variant.valueOf(object.getCreatTime()));
			mapped.put("timestamp", Variant.valueOf(object.getTimestamp()));
		}

		@Override
		public Order fromMapped(Mapped mapped) {
			// Id, order number, count, amount and creation time go through the constructor; every
			// other field is set afterwards.
			Order order = new Order(m_Di,mapped.get("id").getString(),mapped.get("order_num").getString(),
					mapped.get("count").getInt(), mapped.get("amount").getDouble(),
					mapped.get("create_time").getDate());

			order.setCoachNumber(mapped.get("coach_num").getString());
			order.setDestStation(mapped.get("dest").getString());
			order.setStartStation(mapped.get("start").getString());
			order.setEndStation(mapped.get("end").getString());
			order.setPassegerName(mapped.get("passenger").getString());
			order.setpassegerMobile(mapped.get("mobile").getString());
			order.setPrice(mapped.get("price").getDouble());
			order.setDepartTime(mapped.get("depart_time").getDate());
			order.setTakeAddress(mapped.get("address").getString());

			// pay_time is read as a Date, like depart_time, create_time and timestamp.
			order.setPayTime(mapped.get("pay_time").getDate());
			order.setTicket(mapped.get("tickets").getString());
			order.setETicket(mapped.get("etickets").getString());
			order.setRemainTime(mapped.get("remain_time").getInt());
			order.setState(mapped.get("state").getInt());
			order.setTimestamp(mapped.get("timestamp").getDate());
			return order;
		}

		@Override
		public Metadata getMetadata() {
			return Metadata.valueOf(Order.class.getSimpleName(),
					Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.STRING, "order_num"),
					Metaitem.valueOf(Metatype.STRING, "coach_num"),
					Metaitem.valueOf(Metatype.STRING, "dest"),
					Metaitem.valueOf(Metatype.STRING, "start"),
					Metaitem.valueOf(Metatype.STRING, "end"),
					Metaitem.valueOf(Metatype.STRING, "passenger"),
					Metaitem.valueOf(Metatype.STRING, "mobile"),
					Metaitem.valueOf(Metatype.DOUBLE, "price"),
					Metaitem.valueOf(Metatype.DOUBLE, "amount"),
					Metaitem.valueOf(Metatype.DATE, "depart_time"),
					Metaitem.valueOf(Metatype.STRING, "address"),
					Metaitem.valueOf(Metatype.DATE, "pay_time"),
					Metaitem.valueOf(Metatype.STRING, "tickets"),
					Metaitem.valueOf(Metatype.STRING, "etickets"),
					Metaitem.valueOf(Metatype.INT32, "remain_time"),
					Metaitem.valueOf(Metatype.INT32, "count"),
					Metaitem.valueOf(Metatype.INT32, "state"),
					Metaitem.valueOf(Metatype.DATE, "create_time"),
					Metaitem.valueOf(Metatype.DATE, "timestamp"));
		}

	}

	/**
	 * Field initializers run before the constructor body, so all six persisters, each pairing a
	 * class with a new mapper instance, exist by the time the mappers are registered by name.
	 */
	class TicketDiImpl implements TicketDi {
		Persister<Coach> psCoach = m_DataSource.createPersister(Coach.class,
				new MapperCoach());
		Persister<Order> psOrder = m_DataSource.createPersister(Order.class,
				new MapperOrder());
 		Persister<Route> psRoute = m_DataSource.createPersister(Route.class, 
 				new MapperRoute());
		Persister<Seat> psSeat = m_DataSource.createPersister(Seat.class,
				new MapperSeat());
		Persister<Ticket> psTicket = m_DataSource.createPersister(Ticket.class,
				new MapperTicket());
		Persister<Station> psStation = m_DataSource.createPersister(Station.class,
				new MapperStation());
		TicketDiImpl() {
			// Each mapper is fetched back by class from the shared MapperSet and registered again
			// under a string name; Order's name is "PayOrder", not its class name.
			MapperSet mappers = m_DataSource.getMappers();
			mappers.register(mappers.getMapper(Coach.class), "Coach");
			mappers.register(mappers.getMapper(Order.class), "PayOrder");
			mappers.register(mappers.getMapper(Seat.class), "Seat");
			mappers.register(mappers.getMapper(Route.class), "Route");
			mappers.register(mappers.getMapper(Ticket.class), "Ticket");
			mappers.register(mappers.getMapper(Station.class), "Station");
			// PayForm and StationSet have no persister, so fresh mapper instances are registered
			// directly.
			mappers.register(new MapperPayForm(), "PayForm");
			mappers.register(new MapperStationSet(), "StationSet");
		}

		/**
		 * Goes through the data source's lookup rather than returning one of the fields above.
		 */
		@Override
		public <E extends Persistent> Persister<E> getPersister(Class<E> clazz) {
			return m_DataSource.getPersister(clazz);
		}
		
		/**
		 * Asks the server for a coach's seats, wrapping the id with UniteId.valueOf. A successful
		 * reply with no result becomes an empty list, so null means only that the call failed.
		 */
		@Override
		public List<Seat> seatsList(String coachId) {
			Response res = m_DataSource.getInvoker().invoke(
					"coachSeats",
					Parameter.valueOf("cid", UniteId.valueOf(coachId)));
			if (res.isSuccess()) {
				List<Seat> result = res.<List<Seat>> getResult();
				if(result==null) {
					result = Collections.emptyList();
				}
				return result;
			}
			return null;
		}

	}

	/**
	 * Sends five search filters taken from the params object; like seatsList, success with no
	 * result gives an empty list, while failure gives null.
	 */
	@Override
	public List<Coach> searchCoaches(CoachSearchParams params) {
		Response res = m_DataSource.getInvoker().invoke(
				"coachSearch",
				Parameter.valueOf("route", params.getBelongRoute()),
				Parameter.valueOf("state", params.getReminderState()),
				Parameter.valueOf("date", params.getStartDate()),
				Parameter.valueOf("start", params.getStartStation()),
				Parameter.valueOf("dest", params.getDestStation()));
		if (res.isSuccess()) {
			List<Coach> result = res.<List<Coach>> getResult();
			if(result==null) {
				result = Collections.emptyList();
			}
			return result;
		}
		return null;
	}

	@Override
	public boolean sendOff(Coach coach) {
		return sendOffTrans(coach, Coach.OPTION_SEND_OFF);
	}

	@Override
	public boolean cancelSendOff(Coach coach) {
		return sendOffTrans(coach, Coach.OPTION_CANCEL_SENDOFF);
	}

	/**
	 * sendOff passes OPTION_SEND_OFF and cancelSendOff OPTION_CANCEL_SENDOFF to the same remote
	 * call. The coach is identified by its UUID here.
	 */
	private boolean sendOffTrans(Coach coach, int option){
			// Only the success flag is reported; any result payload is ignored.
			Response res = m_DataSource.getInvoker().invoke(
					"sendOff",
					Parameter.valueOf("cid", coach.getPersistenceId().getUuid()),
					Parameter.valueOf("option", option),
					Parameter.UNNOTIFY);
			return res.isSuccess();
	}

	/** 从服务端获取最新的班车信息 */
	@Override
	public Coach updateCoach(String id) {
		Response res = m_DataSource.getInvoker().invoke(
				"updateCoach",
				Parameter.valueOf("cid", id)
		);
		if (res.isSuccess()) {
			return res.<Coach> getResult();
		}
		return null;
	}

	
	/**
	 * Unlike seatsList, a successful reply with no result is returned as null, so null does not
	 * always mean failure here.
	 */
	@Override
	public List<Seat> loadCoachSeats(String cid) {
		Response res = m_DataSource.getInvoker().invoke("loadCoachSeats",
				Parameter.valueOf("cid", cid));
		if (res.isSuccess()) {
			return res.<List<Seat>> getResult();
		}
		return null;
	}
	
	/**
	 * The coach is identified by its id's ordinal, and the boolean take-task flag is sent as 1 for
	 * true and 0 for false.
	 */
	@Override
	public Order addPayOrder(OrderParams params) {
		Response res = m_DataSource.getInvoker().invoke(
				"addPayOrder",
				Parameter.valueOf("cid", params.getCoachId().getOrdinal()),
				Parameter.valueOf("name", params.getRealName()),
				Parameter.valueOf("mobile", params.getMobile()),
				Parameter.valueOf("address", params.getAddress()),
				Parameter.valueOf("type", params.getType()),
				Parameter.valueOf("takeTask",
						params.getTakeTask() ? Integer.valueOf(1) : 0),
				Parameter.valueOf("city", params.getCity()),
				Parameter.valueOf("area", params.getArea()),
				Parameter.valueOf("count", params.getCount()));
		if (res.isSuccess()) {
			return res.<Order> getResult();
		}
		return null;
	}

	/**
	 * The coach number is sent under the key "cid", next to an int type chosen by the caller.
	 */
	@Override
	public List<Seat> loadPassengers(String coachNumber, int type) {
		Response res = m_DataSource.getInvoker().invoke(
				"loadPassengers",
				Parameter.valueOf("type", type),
				Parameter.valueOf("cid", coachNumber));
		if (res.isSuccess()) {
			return res.<List<Seat>> getResult();
		}
		return null;
	}

	@Override
	public List<Route> loadCompanyRoutes() {
		// Takes no parameters; the server decides which routes are returned.
		Response res = m_DataSource.getInvoker().invoke("searchRoutes");
		if (res.isSuccess()) {
			return res.<List<Route>> getResult();
		}
		return null;
	}

	/**
	 * Returns the server's string result on success; the "cId" and "tId" keys are spelled
	 * differently from the "cid" used elsewhere.
	 */
	@Override
	public String lockSeat(String seatNumber,String cId, String tId) {
		Response res = m_DataSource.getInvoker().invoke(
				"lockSeat",
				Parameter.valueOf("cId", cId),
				Parameter.valueOf("tId", tId),
				Parameter.valueOf("seat", seatNumber));
		if (res.isSuccess()) {
			return res.<String> getResult();
		}
		return null;
	}

	/**
	 * Releases several seats in one call, sending the whole list under "seats" with the same "tId"
	 * key that lockSeat uses.
	 */
	@Override
	public String unLockSeat(List<String> seatNumbers, String tId) {
		Response res = m_DataSource.getInvoker().invoke(
				"unLockSeat",
				Parameter.valueOf("tId", tId),
				Parameter.valueOf("seats", seatNumbers));
		if (res.isSuccess()) {
			return res.<String> getResult();
		}
		return null;
	}

	/**
	 * Same coach, passenger and take-task parameters as addPayOrder, but without city, area and
	 * count, and with a transId from the params.
	 */
	@Override
	public Order AddOrderWithSeats(OrderParams params) {
		Response res = m_DataSource.getInvoker().invoke(
				"createOrderWithSeat",
				Parameter.valueOf("cid", params.getCoachId().getOrdinal()),
				Parameter.valueOf("name", params.getRealName()),
				Parameter.valueOf("mobile", params.getMobile()),
				Parameter.valueOf("address", params.getAddress()),
				Parameter.valueOf("type", params.getType()),
				Parameter.valueOf("takeTask",
						params.getTakeTask() ? Integer.valueOf(1) : 0),
				Parameter.valueOf("transId", params.getTransId()));
		if (res.isSuccess()) {
			return res.<Order> getResult();
		}
		return null;
	}

	@Override
	public List<String> hotSiteForSell() {
		// A successful reply with no result becomes an empty list; failure gives null.
		Response res = m_DataSource.getInvoker().invoke("getHotSites", Parameter.UNNOTIFY);
		if (res.isSuccess()) {
			List<String> result = res.<List<String>> getResult();
			if(result==null){
				result = Collections.emptyList();
			}
			return result;
		}
		return null;
	}
	
	@Override
	public List<Station> loadStations(Date date, boolean isStart) {
		return null;
	}
	
	/**
	 * With a fresh cache, filters it by name and direction without a remote call. Otherwise
	 * fetches station sets for the current date: a non-null list is cached with the fetch time and
	 * then filtered, a null list gives an empty result without touching the cache, and a failed
	 * call gives null.
	 */
	@Override
	public List<Station> loadStations(String stationName, boolean isStart) {
		List<Station> result = null;
		List<StationSet> cache = getStationsCache();
		if (cache != null) {
			if (isStart) {
				result = StationSet.getStartStation(cache, stationName);
			} else {
				result = StationSet.getDestStation(cache, stationName);
			}
		} else {
			Response res = m_DataSource.getInvoker().invoke("loadStationSets",
					Parameter.valueOf("date", new Date()));
			if (res.isSuccess()) {
				List<StationSet> stationList = res.<List<StationSet>> getResult();
				if (stationList == null) {
					result = Collections.emptyList();
				} else {
					// An empty fetched list is stored too, but getStationsCache treats an empty
					// list as a miss, so the next call fetches again.
					updateStationCache(stationList, new Date());
					if (isStart) {
						result = StationSet.getStartStation(stationList,
								stationName);
					} else {
						result = StationSet.getDestStation(stationList,
								stationName);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the cached list only when it is non-empty, has a timestamp and is no older than
	 * CACHE_VALID. For example, with a list stored at 10:00:00, a call at 10:29:59 (1,799,000 ms
	 * elapsed) hits and one at 10:30:01 (1,801,000 ms) returns null.
	 */
	private List<StationSet> getStationsCache() {
		List<StationSet> cache = null;
		if(m_StationListRecords==null||m_StationListRecords.size()==0 || m_UpdateTimeRecords==null){
			return cache;
		}
		Date now = new Date();
		if(now.getTime()-m_UpdateTimeRecords.getTime() <= CACHE_VALID){
			cache = m_StationListRecords;
		}
		return cache;
	}
	
	private void updateStationCache(List<StationSet> stationList, Date date) {
		// The list reference itself is kept, so resetCache later clears this same list object.
		m_StationListRecords = stationList;
		m_UpdateTimeRecords = date;
	}
	
	@Override
	public void resetCache() {
		if (m_StationListRecords != null) {
			m_StationListRecords.clear();
		}
		if (m_UpdateTimeRecords != null) {
			m_UpdateTimeRecords = null;
		}
	}
	
	@Override
	public Order confirmOrder(String oId) {
		Response res = m_DataSource.getInvoker().invoke("confirmOrder",
				Parameter.valueOf("oid", oId));
		if (res.isSuccess()) {
			return res.<Order> getResult();
		}
		return null;
	}

	@Override
	public PayForm pay(String oid, int type) {
		// The order id and an int payment type go to the server; the decoded PayForm comes back on
		// success.
		Response ret = m_DataSource.getInvoker().invoke("pay",
				Parameter.valueOf("oid", oid), Parameter.valueOf("type", type));
		if (ret.isSuccess()) {
			return ret.<PayForm> getResult();
		}
		return null;
	}

	@Override
	public List<Order> getOrders(String mobile) {
		// Orders are looked up by the caller's phone number under the key "phone".
		Response ret = m_DataSource.getInvoker().invoke("getOrdersByPhone",
				Parameter.valueOf("phone", mobile));
		if (ret.isSuccess()) {
			return ret.<List<Order>> getResult();
		}
		return null;
	}

	/**
	 * Returns true whenever the remote call succeeds, even when it brings back no orders. Each
	 * returned order is timestamped and flushed first; only orders departing after the moment of
	 * the call get an Awoker, and an alarm with the configured notice time is set only when the
	 * notice switch is on.
	 */
	@Override
	public boolean updateOrders(String code, String mobile, Context ctx) {
		Response res = m_DataSource.getInvoker().invoke("updateOrders",
				Parameter.valueOf("code", code),
				Parameter.valueOf("mobile", mobile));
		boolean isSuccess = res.isSuccess();
		Date dateNow = new Date();
		// Both notice settings are read once before the loop, so every order in one call uses the
		// same values.
		int time = m_SystemService.getNoticeTime();
		boolean toggle = m_SystemService.getNoticeState();
		if (isSuccess) {
			List<Order> orders = res.<List<Order>> getResult();
			if (orders != null) {
				for (Order ord : orders) {
					ord.markTimestamp();
					ord.flush();
					// 已经发车的不开启监控
					if (ord.getDepartTime().after(dateNow)) {
						Awoker ak = m_SystemService.registerAwoker(ord,toggle);
						if (toggle)
							PageHelp.setAlarm(ak, ctx,time);
					}
				}
				return true;
			}
			return true;
		}
		// Reached only when the call failed, so this is always false.
		return isSuccess;
	}

	/**
	 * On success a non-null order is timestamped and flushed before it is returned; a null result
	 * is returned as is.
	 */
	@Override
	public Order notifyPay(String oid) {
		Response res = m_DataSource.getInvoker().invoke("notifyPay",
				Parameter.valueOf("oid", oid));
		if (res.isSuccess()) {
			Order result = res.<Order> getResult();
			if (result != null) {
				result.markTimestamp();
				result.flush();
			}
			return result;
		}
		return null;
	}

	@Override
	public Order getOrder(String oid) {
		// A generic remote "get" keyed by "id" fetches a single order.
		Response res = m_DataSource.getInvoker().invoke("get",
				Parameter.valueOf("id", oid));
		if (res.isSuccess()) {
			return res.<Order> getResult();
		}
		return null;
	}

	@Override
	public List<Order> getLocalOrders(int type) {
		// "1=1" matches every stored order, newest create_time first.
		ResultPage<Order> rporders = m_Di.psOrder.search("1=1 ORDER BY create_time DESC");
		List<Order> orders = AbstractResultPage.toList(rporders, -1);
		// Type 1 keeps only paid orders departing strictly within one day either side of now; any
		// other type returns the full sorted list. For example, called at 12:00 on the 5th, the
		// window is 12:00 on the 4th to 12:00 on the 6th, and the sort order is kept.
		if(type == 1){
			List<Order> result = new ArrayList<Order>();
			Calendar calendar = Calendar.getInstance();  
	        calendar.add(Calendar.DAY_OF_MONTH, -1);
	        Date aDate = calendar.getTime();
	        // Adding two days to the already shifted calendar lands one day after the present
	        // moment.
	        calendar.add(Calendar.DAY_OF_MONTH, 2);
	        Date bDate = calendar.getTime();
			for(Order od : orders){
				if(od.hasPay()){
					if(od.getDepartTime().after(aDate) && od.getDepartTime().before(bDate)){
						result.add(od);
					}
				}
			}
			return result;
		}
		return orders;
	}
	
	/**
	 * Builds a new, unsaved station whose name is the Chinese for "no limit" and whose area and
	 * province are left unset, so callers can offer it as an unrestricted choice.
	 */
	@Override
	public Station getNolimitedStation(){
		Station st = new Station(m_Di);
		st.setStationName("不限");
		return st;
	}
	
}
