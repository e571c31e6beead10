/*
 * Tests the framework's serialization, persistence and utility classes under Robolectric, which
 * supplies the application object and its DataSource without a device. Most tests build a value,
 * pass it through one component and read it back, then assert on what survived. Packing writes
 * through a Packer into a HexSerializer and reads the same bytes back with an Unpacker.
 * Persistence saves through a service, then reads through the persister before and after its
 * cached objects are cleaned up.
 */
package com.norsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import com.fensara.buy.BuyApplication;
import com.fensara.buy.DataSource;
import com.fensara.buy.system.Passeger;
import com.fensara.buy.system.SystemService;
import com.norsato.mobile.remote.Invoker;
import com.norsato.mobile.remote.Parameter;
import com.norsato.mobile.remote.Request;
import com.norsato.tern.Mapped;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persister;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.CounterEntry;
import com.norsato.tern.ext.DistributeCounter;
import com.norsato.tern.ext.JsonMapped;
import com.norsato.tern.serialize.SerializeMapped;
import com.norsato.tern.util.BackgroundExecutor;
import com.norsato.tern.util.Cache;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Unpacker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

	/**
	 * Packs a request holding a date, an id, an int, a list, a null and the UNNOTIFY flag with the
	 * app's mappers, then unpacks it with none, so each value must come back readable from the
	 * bytes alone.
	 */
	@Test
	public void requestTravelsWithItsDatesIdsAndLists() throws Exception {
		// The millisecond part is nonzero, so the round trip is checked to the millisecond.
		Date date = new Date(1765000000123L);
		Request request = new Request(7, "coachSearch", Parameter.valueOf("date", date),
				Parameter.valueOf("cid", UniteId.valueOf("Coach@20261217-3")), Parameter.valueOf("count", 2),
				Parameter.valueOf("seats", Arrays.asList("1", "2")), Parameter.valueOf("start", null),
				Parameter.UNNOTIFY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The packer gets the mapper set from the application's DataSource, while the Unpacker
		// below gets null.
		Packer packer = Packer.getInstance(((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource().getMappers());
		packer.begin(new HexSerializer(out));
		packer.push(request, Invoker.MAPPER_REQUEST);
		packer.commit();

		Unpacker unpacker = Unpacker.getInstance(null);
		unpacker.begin(new HexUnserializer(new ByteArrayInputStream(out.toByteArray())));
		// The method name and call id come back under _method and _id, beside the named
		// parameters.
		Mapped mapped = unpacker.getMapped();
		assertEquals("coachSearch", mapped.get("_method").getString());
		assertEquals(7, mapped.get("_id").getInt());
		assertEquals(date, mapped.get("date").getDate());
		// Only the part after the dash of the ordinal is compared; for the id passed above that
		// part is 3.
		assertEquals("3", UniteId.getOrdinal(mapped.get("cid").getString()).split("-")[1]);
		assertEquals(2, mapped.get("count").getInt());
		// A list comes back as an Object array rather than a List, so only its length is compared.
		assertEquals(2, ((Object[]) mapped.get("seats").getObject()).length);
		// The null parameter is still present on the other side as a null Variant, not as a
		// missing name, or get would return nothing to call isNull on.
		assertEquals(true, mapped.get("start").isNull());
	}

	/**
	 * Saves a passenger through the system service, then expects the persister to give back the
	 * same instance while it is cached, and a different but equal one once it is read again after
	 * cleanup.
	 */
	@Test
	public void savedObjectsComeBackFromTheDatabase() {
		DataSource ds = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource();
		ds.getService(SystemService.class).savePasseger("赵六", "13600136000");
		Persister<Passeger> persister = ds.getPersister(Passeger.class);
		// get(0) takes the first passenger listed, which the test expects to be the one just
		// saved.
		Passeger saved = ds.getService(SystemService.class).getPassegers().get(0);
		String id = saved.getPersistenceId().getId();
		assertSame(saved, persister.get(id));

		// After cleanup, getObject must build a new instance, which assertNotSame proves.
		ds.getPersisters().cleanup();
		Passeger loaded = ds.getObject(id);
		assertNotSame(saved, loaded);
		assertEquals("13600136000", loaded.getMobile());
		// The timestamp must come back unchanged, not be reset on load.
		assertEquals(saved.getTimestamp(), loaded.getTimestamp());
	}

	@Test
	public void hexFormReadsCountedStringsAndStreams() throws Exception {
		// 'U': the length counts characters
		assertEquals("汽车", new HexUnserializer(new ByteArrayInputStream("U2汽车".getBytes("utf-8"))).readString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0xAB is above 127, so as a signed Java byte it is -85; the assertion below expects it
		// read back as 171.
		new HexSerializer(out).write(new ByteArrayInputStream(new byte[] { 1, (byte) 0xAB }));
		java.io.InputStream in = new HexUnserializer(new ByteArrayInputStream(out.toByteArray())).readStream();
		assertEquals(1, in.read());
		assertEquals(0xAB, in.read());
		// -1 shows the stream ends after exactly the two bytes written.
		assertEquals(-1, in.read());
		assertEquals(5.0, Variant.valueOf(5).getDouble(), 0);
	}

	/**
	 * Checks that metaitems compare by value, and that a collection put twice under one name keeps
	 * only the second.
	 */
	@Test
	public void metadataItemsAndMappedCollections() {
		// Two separately built items with the same type and name must be equal.
		assertEquals(Metaitem.valueOf(Metatype.valueOf("Custom"), "x"), Metaitem.valueOf(Metatype.valueOf("Custom"), "x"));
		assertEquals(Metaitem.NONE, Metaitem.valueOf(Metatype.NULL, null));
		// a collection put again under its name replaces the first
		SerializeMapped mapped = SerializeMapped.toMapped("run", new com.norsato.tern.Mapper<String>() {
			public Metadata getMetadata() {
				return null;
			}

			public void toMapped(String value, Mapped m) {
				// The first list has one element and the second two; the asserted size of 2 shows
				// the second replaced the first rather than being merged with it, which would give
				// 3.
				m.put("seats", Variant.valueOf(Arrays.asList("1"), Metatype.OBJECT));
				m.put("seats", Variant.valueOf(Arrays.asList("1", "2"), Metatype.OBJECT));
			}

			public String fromMapped(Mapped m) {
				return null;
			}
		}, new MapperSet(), null);
		// The list is held as a child Mapped, so its length is read from properties().
		assertEquals(2, ((Mapped) mapped.get("seats").getObject()).properties().size());
	}

	@Test
	public void jsonStringsAndEmptyObjects() {
		// The Java literal C:\\\\ becomes the JSON text C:\\, which must decode to C: followed by
		// a single backslash.
		JsonMapped json = new JsonMapped("{\"path\":\"C:\\\\\",\"empty\":{},\"n\":2}", "T");
		assertEquals("C:\\", json.get("path").getString());
		assertEquals(2, json.get("n").getInt());
		assertEquals(0, new JsonMapped("{}", "T").properties().size());
	}

	/**
	 * Checks that an increment reaches syncEntrys on sync, and that counts survive the table
	 * growing.
	 */
	@Test
	public void countersGrowAndSyncEveryChange() {
		final List<CounterEntry> synced = new ArrayList<CounterEntry>();
		// syncEntrys is overridden to collect every batch that sync hands over, so the test can
		// count them.
		DistributeCounter counter = new DistributeCounter(16) {
			@Override
			protected void syncEntrys(List<CounterEntry> entrys) {
				synced.addAll(entrys);
			}

			public com.norsato.tern.ResultPage<String> startsWith(String prefix) {
				return null;
			}
		};
		counter.inc("a");
		counter.sync();
		// One increment of one id gives exactly one entry to sync.
		assertEquals(1, synced.size());
		// the 13th id makes the table grow
		for (int i = 0; i < 13; i++) {
			counter.inc("id" + i);
		}
		for (int i = 0; i < 13; i++) {
			// Each of the 13 ids still reads 1 after the growth, so no count was lost or doubled.
			assertEquals(1, counter.get("id" + i));
		}
		// 14 is the 13 new ids plus a from before.
		assertEquals(14, counter.size());
	}

	/**
	 * Puts, discards, puts again and removes a key, then expects no hinted value, so the discarded
	 * old value must not come back once a new one has replaced it.
	 */
	@Test
	public void cacheForgetsADiscardedValueOncePutAgain() {
		// The second argument joins the value 100 and the OPTION_DISCARD flag by bitwise or.
		Cache<String, String> cache = new Cache<String, String>(16, 100 | Cache.OPTION_DISCARD);
		cache.put("k", "old");
		cache.discard("k");
		cache.put("k", "new");
		cache.remove("k");
		assertNull(cache.getHintLoad("k"));
	}

	/**
	 * Fills the executor with a task blocked on busy and one more, submits a delayed task while it
	 * is full, then frees it and expects a later delayed task to still run.
	 */
	@Test
	public void delayedTaskRefusedByAFullPoolLeavesTheTimerRunning() throws Exception {
		BackgroundExecutor executor = new BackgroundExecutor(1, 1);
		final CountDownLatch busy = new CountDownLatch(1);
		executor.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		executor.execute(() -> {
		});
		executor.execute(() -> {
		}, 0, 10);
		// The pause gives the first delayed task time to come due while the first task still
		// blocks.
		Thread.sleep(200);
		busy.countDown();
		CountDownLatch ran = new CountDownLatch(1);
		executor.execute(ran::countDown, 0, 10);
		// If the refused task had stopped the timer, ran would never count down and await would
		// give false after five seconds.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}
}
