/*
 * Stand-in for the remote ticket service that the app talks to (DataSource's URL1 calls, URL2 long
 * poll, URL4 activation; the app's assets/nxbuyer.properties points them at this machine). A small
 * working server on the JDK's HTTP server: every call is a POST whose body the project's own
 * Packer/HexSerializer wrote, read here with Unpacker/HexUnserializer, and answered the same way.
 * Its stations, runs, passenger station, latest version and notices come from data.txt beside this
 * folder; orders, held and sold seats, codes and messages are its own state. Nothing is paid unless a
 * test calls recordPayment; an unpaid order is cancelled once its pay time has run out. The SMS
 * gateway is this console, and the station's staff answer messages from it (reply) or a test does.
 */
package stub.server;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.TransientMetadata;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.SerializeMapped;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.util.Misc;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

public class TicketServer {

	public static final int DEFAULT_PORT = 18750;
	static final long PAY_MILLIS = 10 * 60 * 1000L;
	static final int STATE_CANCELLED = 5, STATE_WAITING = 6, STATE_PAID = 9, COACH_SALE = 1, COACH_DEPART = 4;
	static final int PAY_UNIONPAY = 5, PAY_ALIPAY = 42;
	static final int TYPE_GROUP = 0x47, TYPE_PEER = 0x50;

	static final Metadata COACH = Metadata.valueOf_2("Coach{string id;string name;string number;double fee;"
			+ "date depart_time;string start_station;string dest_station;string end_station;int32 maxload;"
			+ "int32 remainder;string route;int32 can_buy;int32 state;}");
	static final Metadata ORDER = Metadata.valueOf_2("PayOrder{string id;string order_num;string coach_num;"
			+ "string dest;string start;string end;string passenger;string mobile;double price;double amount;"
			+ "date depart_time;string address;date pay_time;string tickets;string etickets;int32 remain_time;"
			+ "int32 count;int32 state;date create_time;date timestamp;}");
	static final Metadata PAY_FORM = Metadata.valueOf_2("PayForm{string data;string test_url;int32 type;}");
	static final Metadata STATION = Metadata.valueOf_2("Station{string name;string area;string province;}");
	static final Metadata STATION_SET = Metadata.valueOf_2("StationSet{variant start;variant dest;}");
	static final Metadata MESSAGE = Metadata.valueOf_2("Message{string id;string content;string reply;"
			+ "date create_time;date reply_time;date timestamp;}");
	static final Metadata P_STATION = Metadata.valueOf_2("PassengerStation{string id;string description;"
			+ "date last_edit;date timestamp;}");
	static final Metadata PUSH = Metadata.valueOf_2("PushMessage{string id;string content;int32 expiry;"
			+ "string from;string reference;date sendTime;string subject;int64 timestamp;int32 type;}");
	static final Metadata PUSHES = Metadata.valueOf_2("PushMessages{array list;}");

	/** An object of a reply: its fields by the names of its metadata. */
	public static class Record extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;
		final Metadata metadata;

		Record(Metadata metadata, Object... fields) {
			this.metadata = metadata;
			for (int i = 0; i < fields.length; i += 2) {
				put((String) fields[i], fields[i + 1]);
			}
		}
	}

	static class Reply {
		final int id, status;
		final Object result;

		Reply(int id, int status, Object result) {
			this.id = id;
			this.status = status;
			this.result = result;
		}
	}

	static final Mapper<Reply> REPLY_MAPPER = new Mapper<Reply>() {
		@Override
		public Metadata getMetadata() {
			return new TransientMetadata("Response");
		}

		@Override
		public void toMapped(Reply reply, Mapped mapped) {
			mapped.put("id", Variant.valueOf(reply.id));
			mapped.put("status", Variant.valueOf(reply.status));
			mapped.put("result", toVariant(reply.result, (SerializeMapped) mapped));
		}

		@Override
		public Reply fromMapped(Mapped mapped) {
			return null;
		}
	};

	static Variant toVariant(Object value, SerializeMapped root) {
		if (value instanceof Record) {
			Record record = (Record) value;
			Mapped child = root.createChildMapped(record.metadata);
			for (int i = 0; i < record.metadata.size(); i++) {
				String name = record.metadata.get(i).name;
				child.put(name, toVariant(record.get(name), root));
			}
			return Variant.valueOf(child);
		}
		if (value instanceof List) {
			Mapped array = root.createChildMapped(Metadata.ARRAY);
			for (Object element : (List<?>) value) {
				array.put(null, toVariant(element, root));
			}
			return Variant.valueOf(array);
		}
		return new Variant(value, false);
	}

	final File m_Folder;
	final long m_Started = System.currentTimeMillis();
	final List<String[]> m_Stations = new ArrayList<String[]>();
	final List<String[]> m_Runs = new ArrayList<String[]>();
	final List<String[]> m_Notices = new ArrayList<String[]>();
	String[] m_PStation, m_Version;

	final Map<String, Integer> m_Held = new HashMap<String, Integer>();
	final Map<String, Integer> m_Sold = new HashMap<String, Integer>();
	final Map<String, Record> m_Orders = new LinkedHashMap<String, Record>();
	/** Each order's run: its day and run index, the key of m_Held and m_Sold. */
	final Map<String, String> m_OrderRuns = new HashMap<String, String>();
	final Set<String> m_Payments = new HashSet<String>();
	final Map<String, String> m_Codes = new HashMap<String, String>();
	final List<Record> m_Messages = new ArrayList<Record>();
	/** Feedback-reply pushes, each with the device it goes to. */
	final Map<Record, String> m_Replies = new LinkedHashMap<Record, String>();
	final List<String[]> m_Feedbacks = new ArrayList<String[]>();
	final Map<String, String> m_Activations = new HashMap<String, String>();
	final Random m_Random = new Random();
	int m_Sequence;
	HttpServer m_Http;

	public TicketServer(File folder) throws IOException {
		m_Folder = folder;
		for (String line : Files.readAllLines(new File(folder, "data.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			String[] fields = java.util.Arrays.copyOfRange(f, 1, f.length);
			if ("station".equals(f[0])) {
				m_Stations.add(fields);
			} else if ("run".equals(f[0])) {
				m_Runs.add(fields);
			} else if ("notice".equals(f[0])) {
				m_Notices.add(fields);
			} else if ("pstation".equals(f[0])) {
				m_PStation = fields;
			} else if ("version".equals(f[0])) {
				m_Version = fields;
			}
		}
	}

	public TicketServer start(int port) throws IOException {
		m_Http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_Http.setExecutor(Executors.newCachedThreadPool());
		m_Http.createContext("/", this::handle);
		m_Http.start();
		return this;
	}

	public void stop() {
		m_Http.stop(0);
	}

	/** For tests only: a payment for this order (its ordinal) has come in. */
	public synchronized void recordPayment(String orderOrdinal) {
		m_Payments.add(orderOrdinal);
	}

	public synchronized String getCode(String mobile) {
		return m_Codes.get(mobile);
	}

	/**
	 * The station's staff answer a message (its id, with or without the device part): the reply and
	 * its time are set, and the device that posted it gets a feedback-reply push on its next poll.
	 */
	public synchronized void reply(String messageId, String text) throws RefusedException {
		Record message = getFeedBack(messageId);
		Date now = new Date();
		message.put("reply", text);
		message.put("reply_time", now);
		message.put("timestamp", now);
		String id = (String) message.get("id");
		int dash = id.indexOf('-');
		m_Replies.put(new Record(PUSH, "id", "PushMessage@" + Long.toHexString(now.getTime()) + "-" + m_Replies.size(),
				"content", text, "expiry", 0, "from", "PassengerStation", "reference", id.substring(0, dash),
				"sendTime", now, "subject", "feedbackrelpy", "timestamp", now.getTime(), "type", TYPE_PEER),
				id.substring(dash + 1));
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("stub.port", DEFAULT_PORT);
		TicketServer server = new TicketServer(new File(System.getProperty("stub.data", "stubs/server"))).start(port);
		System.out.println("ticket server stand-in on 127.0.0.1:" + port + "; answer a message with: reply ID TEXT");
		java.io.BufferedReader console = new java.io.BufferedReader(new java.io.InputStreamReader(System.in,
				StandardCharsets.UTF_8));
		for (String line; (line = console.readLine()) != null;) {
			String[] words = line.trim().split("\\s+", 3);
			try {
				if (words.length == 3 && "reply".equals(words[0])) {
					server.reply(words[1], words[2]);
					System.out.println("replied to " + words[1]);
				}
			} catch (RefusedException e) {
				System.out.println(e.getMessage());
			}
		}
	}

	void handle(HttpExchange exchange) throws IOException {
		try {
			Unpacker unpacker = Unpacker.getInstance(null);
			unpacker.begin(new HexUnserializer(exchange.getRequestBody()));
			Mapped request = unpacker.getMapped();
			String method = request.get("_method").getString();
			int id = request.get("_id").getInt();
			String device = Misc.toString(exchange.getRequestHeaders().getFirst("Z-ID"));
			if ("download".equals(method)) {
				download(exchange, request);
				return;
			}
			Reply reply;
			try {
				reply = new Reply(id, 0, call(method, request, device));
			} catch (RefusedException e) {
				reply = new Reply(id, 1, e.getMessage());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Packer packer = Packer.getInstance(null);
			packer.begin(new HexSerializer(out));
			packer.push(reply, REPLY_MAPPER);
			packer.commit();
			send(exchange, out.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "x-omni/hex");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	static class RefusedException extends Exception {
		private static final long serialVersionUID = 1L;

		RefusedException(String message) {
			super(message);
		}
	}

	static String text(Mapped request, String name) {
		Variant v = request.get(name);
		return v == null || v.isNull() ? null : Misc.toString(v.getObject());
	}

	static Date date(Mapped request, String name) {
		Variant v = request.get(name);
		return v == null || v.isNull() ? null : v.getDate();
	}

	static int number(Mapped request, String name) {
		Variant v = request.get(name);
		return v == null || v.isNull() ? 0 : v.getInt();
	}

	static long stamp(Mapped request, String name) {
		Variant v = request.get(name);
		return v == null || v.isNull() ? 0L : v.getLong();
	}

	Object call(String method, Mapped request, String device) throws Exception {
		switch (method) {
		case "loadStationSets":
			return loadStationSets();
		case "coachSearch":
			return coachSearch(date(request, "date"), text(request, "start"), text(request, "dest"));
		case "addPayOrder":
			return addPayOrder(text(request, "cid"), text(request, "name"), text(request, "mobile"),
					text(request, "address"), number(request, "count"), device);
		case "get":
			return order(UniteId.getOrdinal(text(request, "id")));
		case "pay":
			return pay(text(request, "oid"), number(request, "type"));
		case "notifyPay":
			return notifyPay(UniteId.getOrdinal(text(request, "oid")));
		case "ramdonCode":
			return ramdonCode(text(request, "mobile"));
		case "updateOrders":
			return updateOrders(text(request, "code"), text(request, "mobile"));
		case "checkNewVersion":
			return checkNewVersion(text(request, "version"));
		case "pStation":
			return pStation(date(request, "lasttime"));
		case "pmpAppActvation":
		case "pmpAppUpdate":
			return activation(device, text(request, "version"));
		case "feedback":
			return feedback(text(request, "content"), text(request, "mail"));
		case "createMessage":
			return createMessage(text(request, "content"), text(request, "phone"), device);
		case "searchPubMessage":
			return searchMessages(date(request, "last"), null);
		case "searchPriMessage":
			return searchMessages(date(request, "last"), device);
		case "getFeedBack":
			return getFeedBack(text(request, "fid"));
		case "poll":
			return poll(stamp(request, "gts"), stamp(request, "pts"), device);
		default:
			throw new RefusedException("不支持的操作：" + method);
		}
	}

	Record station(String name) {
		for (String[] s : m_Stations) {
			if (s[0].equals(name)) {
				return new Record(STATION, "name", s[0], "area", s[1], "province", s[2]);
			}
		}
		return new Record(STATION, "name", name, "area", "", "province", "");
	}

	List<Record> loadStationSets() {
		List<Record> sets = new ArrayList<Record>();
		Set<String> routes = new HashSet<String>();
		for (String[] run : m_Runs) {
			if (routes.add(run[0] + "-" + run[1])) {
				sets.add(new Record(STATION_SET, "start", station(run[0]), "dest", station(run[1])));
			}
		}
		return sets;
	}

	static String day(Date date) {
		return new SimpleDateFormat("yyyyMMdd").format(date);
	}

	/** The departure of a run on a day: the run's time of day on that local date. */
	static Date departure(String[] run, String day) throws Exception {
		return new SimpleDateFormat("yyyyMMdd HH:mm").parse(day + " " + run[2]);
	}

	synchronized Record coach(int index, String day) throws Exception {
		expire();
		String[] run = m_Runs.get(index);
		Date depart = departure(run, day);
		int seats = Integer.parseInt(run[5]);
		Integer held = m_Held.get(day + "-" + index);
		int remainder = seats - (held == null ? 0 : held);
		boolean left = depart.getTime() <= System.currentTimeMillis();
		return new Record(COACH, "id", "Coach@" + day + "-" + Integer.toHexString(index), "name",
				run[0] + "-" + run[1], "number", run[3], "fee", Double.valueOf(run[4]), "depart_time", depart,
				"start_station", run[0], "dest_station", run[1], "end_station", run[1], "maxload", seats,
				"remainder", remainder, "route", run[0] + "-" + run[1], "can_buy", left ? 0 : 1, "state",
				left ? COACH_DEPART : COACH_SALE);
	}

	List<Record> coachSearch(Date date, String start, String dest) throws Exception {
		String day = day(date == null ? new Date() : date);
		List<Record> coaches = new ArrayList<Record>();
		for (int i = 0; i < m_Runs.size(); i++) {
			String[] run = m_Runs.get(i);
			if ((Misc.isEmpty(start) || run[0].equals(start)) && (Misc.isEmpty(dest) || run[1].equals(dest))) {
				coaches.add(coach(i, day));
			}
		}
		return coaches;
	}

	synchronized Record addPayOrder(String cid, String name, String mobile, String address, int count,
			String device) throws Exception {
		String[] part = Misc.toString(UniteId.getOrdinal(cid)).split("-");
		int index;
		try {
			index = Integer.parseInt(part[part.length - 1], 16);
		} catch (NumberFormatException e) {
			index = -1;
		}
		if (part.length != 2 || index < 0 || index >= m_Runs.size()) {
			throw new RefusedException("没有该班次");
		}
		Record coach = coach(index, part[0]);
		if (((Integer) coach.get("can_buy")) == 0) {
			throw new RefusedException("该班次已发车，不能购票");
		}
		if (count <= 0 || count > (Integer) coach.get("remainder")) {
			throw new RefusedException("余票不足");
		}
		m_Held.put(part[0] + "-" + index, (Integer) coach.get("maxload") - (Integer) coach.get("remainder") + count);
		Date now = new Date();
		String ordinal = String.format("%08x-%04x", now.getTime() / 1000, ++m_Sequence & 0xFFFF);
		double fee = (Double) coach.get("fee");
		Record order = new Record(ORDER, "id", "PayOrder@" + ordinal, "order_num",
				new SimpleDateFormat("yyyyMMddHHmmss").format(now) + String.format("%04d", m_Sequence),
				"coach_num", coach.get("number"), "dest", coach.get("dest_station"), "start",
				coach.get("start_station"), "end", coach.get("end_station"), "passenger", name, "mobile", mobile,
				"price", fee, "amount", fee * count, "depart_time", coach.get("depart_time"), "address", address,
				"count", count, "state", STATE_WAITING, "create_time", now, "timestamp", now);
		m_Orders.put(ordinal, order);
		m_OrderRuns.put(ordinal, part[0] + "-" + index);
		return withRemainTime(order);
	}

	/** Cancels the unpaid orders whose pay time has run out, and frees their seats. */
	synchronized void expire() {
		for (Map.Entry<String, Record> entry : m_Orders.entrySet()) {
			Record order = entry.getValue();
			if ((Integer) order.get("state") == STATE_WAITING && !m_Payments.contains(entry.getKey())
					&& ((Date) order.get("create_time")).getTime() + PAY_MILLIS <= System.currentTimeMillis()) {
				order.put("state", STATE_CANCELLED);
				order.put("timestamp", new Date());
				String run = m_OrderRuns.get(entry.getKey());
				m_Held.put(run, m_Held.get(run) - (Integer) order.get("count"));
			}
		}
	}

	Record withRemainTime(Record order) {
		long left = ((Date) order.get("create_time")).getTime() + PAY_MILLIS - System.currentTimeMillis();
		order.put("remain_time", (Integer) order.get("state") == STATE_WAITING ? (int) Math.max(0, left) : 0);
		return order;
	}

	synchronized Record order(String ordinal) throws RefusedException {
		expire();
		Record order = m_Orders.get(ordinal);
		if (order == null) {
			throw new RefusedException("没有该订单");
		}
		return withRemainTime(order);
	}

	synchronized Record pay(String oid, int type) throws RefusedException {
		Record order = order(UniteId.getOrdinal(oid));
		if ((Integer) order.get("remain_time") <= 0) {
			throw new RefusedException("订单已超过支付时间");
		}
		String data = "partner=\"stub\"&out_trade_no=\"" + order.get("order_num") + "\"&total_fee=\""
				+ order.get("amount") + "\"";
		return new Record(PAY_FORM, "data", data, "test_url", "", "type", type == PAY_ALIPAY ? PAY_ALIPAY : PAY_UNIONPAY);
	}

	/** The order as it stands: paid, with its e-tickets, only once a payment has been recorded. */
	synchronized Record notifyPay(String ordinal) throws RefusedException {
		Record order = order(ordinal);
		if (m_Payments.contains(ordinal) && (Integer) order.get("state") == STATE_WAITING) {
			StringBuilder tickets = new StringBuilder();
			int count = (Integer) order.get("count");
			// seat numbers follow the seats already sold on the run
			String run = m_OrderRuns.get(ordinal);
			int sold = m_Sold.containsKey(run) ? m_Sold.get(run) : 0;
			m_Sold.put(run, sold + count);
			for (int i = 1; i <= count; i++) {
				String ticketNo = order.get("order_num") + "-" + i;
				tickets.append(ticketNo).append('|').append(ticketNo).append('|').append(sold + i).append(';');
			}
			order.put("state", STATE_PAID);
			order.put("pay_time", new Date());
			order.put("etickets", tickets.toString());
			order.put("tickets", String.valueOf(count));
		}
		return withRemainTime(order);
	}

	synchronized String ramdonCode(String mobile) throws RefusedException {
		if (Misc.isEmpty(mobile)) {
			throw new RefusedException("请填写手机号码");
		}
		String code = String.format("%06d", m_Random.nextInt(1000000));
		m_Codes.put(mobile, code);
		System.out.println("SMS to " + mobile + ": " + code);
		return "验证码已发送到" + mobile;
	}

	synchronized List<Record> updateOrders(String code, String mobile) throws RefusedException {
		if (code == null || !code.equals(m_Codes.get(mobile))) {
			throw new RefusedException("验证码错误");
		}
		expire();
		List<Record> orders = new ArrayList<Record>();
		for (Record order : m_Orders.values()) {
			if (order.get("mobile").equals(mobile)) {
				orders.add(withRemainTime(order));
			}
		}
		return orders;
	}

	String checkNewVersion(String version) throws Exception {
		if (compareVersions(m_Version[0], Misc.toString(version)) > 0) {
			return m_Version[1] + "?version=" + URLEncoder.encode(m_Version[0], "UTF-8") + "&content="
					+ URLEncoder.encode(m_Version[2], "UTF-8");
		}
		return "已是最新版本";
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Misc.toInt(x[i]) : 0) - (i < y.length ? Misc.toInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	Record pStation(Date lasttime) {
		Date edit = Misc.parseDate(m_PStation[2]);
		if (lasttime != null && !edit.after(lasttime)) {
			return null;
		}
		return new Record(P_STATION, "id", m_PStation[0], "description", m_PStation[1], "last_edit", edit,
				"timestamp", new Date());
	}

	void download(HttpExchange exchange, Mapped request) throws IOException {
		String name = text(request, "filename");
		Date since = date(request, "lastModified");
		File file = new File(m_Folder, "icon_image".equals(name) ? m_PStation[3]
				: "title_image".equals(name) ? m_PStation[4] : "");
		if (!file.isFile() || !UniteId.getOrdinal(text(request, "id")).equals(UniteId.getOrdinal(m_PStation[0]))) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		Date edit = Misc.parseDate(m_PStation[2]);
		send(exchange, since != null && !edit.after(since) ? new byte[0] : Files.readAllBytes(file.toPath()));
	}

	synchronized String activation(String device, String version) {
		m_Activations.put(device, Misc.isEmpty(version) ? "installed" : "updated from " + version);
		return "ok";
	}

	synchronized String feedback(String content, String mail) throws RefusedException {
		if (Misc.isEmpty(content) || Misc.isEmpty(mail)) {
			throw new RefusedException("请填写反馈内容和邮箱");
		}
		m_Feedbacks.add(new String[] { content, mail });
		return "感谢您的反馈";
	}

	public synchronized Record createMessage(String content, String phone, String device) throws RefusedException {
		if (Misc.isEmpty(content) || Misc.isEmpty(phone)) {
			throw new RefusedException("请填写留言内容和手机号码");
		}
		Date now = new Date();
		Record message = new Record(MESSAGE, "id", "Message@" + Integer.toHexString(++m_Sequence) + "-" + device,
				"content", content, "create_time", now, "timestamp", now);
		m_Messages.add(message);
		System.out.println("message " + message.get("id") + ": " + content);
		return message;
	}

	/** Messages created or answered since last, all of them or (with a device) that device's own. */
	synchronized List<Record> searchMessages(Date last, String device) {
		List<Record> found = new ArrayList<Record>();
		for (Record message : m_Messages) {
			boolean own = device == null || ((String) message.get("id")).endsWith("-" + device);
			if (own && (last == null || ((Date) message.get("timestamp")).after(last))) {
				found.add(message);
			}
		}
		return found;
	}

	synchronized Record getFeedBack(String fid) throws RefusedException {
		String ordinal = UniteId.getOrdinal(fid);
		for (Record message : m_Messages) {
			String id = UniteId.getOrdinal((String) message.get("id"));
			if (id.equals(ordinal) || id.startsWith(ordinal + "-")) {
				return message;
			}
		}
		throw new RefusedException("没有该留言");
	}

	/**
	 * The notices published after the client's group cursor, as group messages, or else the replies
	 * to the device's messages after its peer cursor (one kind an answer: the client moves the cursor
	 * of the last one's kind); with none yet, the request is held until there is one or the hold runs
	 * out, and null is answered.
	 */
	Record poll(long groupCursor, long peerCursor, String device) throws InterruptedException {
		long until = System.currentTimeMillis() + Long.getLong("stub.hold", 20000L);
		while (true) {
			List<Record> pushes = new ArrayList<Record>();
			long now = System.currentTimeMillis();
			for (int i = 0; i < m_Notices.size(); i++) {
				String[] notice = m_Notices.get(i);
				long published = m_Started + Long.parseLong(notice[0]) * 1000L;
				if (published > groupCursor && published <= now) {
					pushes.add(new Record(PUSH, "id", "PushMessage@" + Long.toHexString(published) + "-" + i,
							"content", notice[1], "expiry", 0, "from", "PassengerStation", "reference", notice[2],
							"sendTime", new Date(published), "subject", "groupmessage", "timestamp", published,
							"type", TYPE_GROUP));
				}
			}
			synchronized (this) {
				boolean notices = !pushes.isEmpty();
				for (Map.Entry<Record, String> reply : m_Replies.entrySet()) {
					if (!notices && reply.getValue().equals(device)
							&& (Long) reply.getKey().get("timestamp") > peerCursor) {
						pushes.add(reply.getKey());
					}
				}
			}
			if (!pushes.isEmpty()) {
				return new Record(PUSHES, "list", pushes);
			}
			if (now >= until) {
				return null;
			}
			Thread.sleep(200);
		}
	}
}
