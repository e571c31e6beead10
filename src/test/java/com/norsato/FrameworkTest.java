package com.norsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.fensara.buy.BuyApplication;
import com.fensara.buy.DataSource;
import com.fensara.buy.system.Passeger;
import com.fensara.buy.system.SystemService;
import com.norsato.mobile.remote.Invoker;
import com.norsato.mobile.remote.Parameter;
import com.norsato.mobile.remote.Request;
import com.norsato.tern.Mapped;
import com.norsato.tern.Persister;
import com.norsato.tern.UniteId;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Unpacker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

	@Test
	public void requestTravelsWithItsDatesIdsAndLists() throws Exception {
		Date date = new Date(1765000000123L);
		Request request = new Request(7, "coachSearch", Parameter.valueOf("date", date),
				Parameter.valueOf("cid", UniteId.valueOf("Coach@20261217-3")), Parameter.valueOf("count", 2),
				Parameter.valueOf("seats", Arrays.asList("1", "2")), Parameter.valueOf("start", null),
				Parameter.UNNOTIFY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Packer packer = Packer.getInstance(((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource().getMappers());
		packer.begin(new HexSerializer(out));
		packer.push(request, Invoker.MAPPER_REQUEST);
		packer.commit();

		Unpacker unpacker = Unpacker.getInstance(null);
		unpacker.begin(new HexUnserializer(new ByteArrayInputStream(out.toByteArray())));
		Mapped mapped = unpacker.getMapped();
		assertEquals("coachSearch", mapped.get("_method").getString());
		assertEquals(7, mapped.get("_id").getInt());
		assertEquals(date, mapped.get("date").getDate());
		assertEquals("3", UniteId.getOrdinal(mapped.get("cid").getString()).split("-")[1]);
		assertEquals(2, mapped.get("count").getInt());
		assertEquals(2, ((Object[]) mapped.get("seats").getObject()).length);
		assertEquals(true, mapped.get("start").isNull());
	}

	@Test
	public void savedObjectsComeBackFromTheDatabase() {
		DataSource ds = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource();
		ds.getService(SystemService.class).savePasseger("赵六", "13600136000");
		Persister<Passeger> persister = ds.getPersister(Passeger.class);
		Passeger saved = ds.getService(SystemService.class).getPassegers().get(0);
		String id = saved.getPersistenceId().getId();
		assertSame(saved, persister.get(id));

		ds.getPersisters().cleanup();
		Passeger loaded = ds.getObject(id);
		assertNotSame(saved, loaded);
		assertEquals("13600136000", loaded.getMobile());
		assertEquals(saved.getTimestamp(), loaded.getTimestamp());
	}
}
