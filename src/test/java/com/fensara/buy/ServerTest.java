package com.fensara.buy;

import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stub.server.TicketServer;

/**
 * Tests of jobs that run against the ticket server stand-in, started for each test class. Screens
 * are drawn as a phone draws them (Host.draw).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ServerTest {
	protected static TicketServer _Server;

	@BeforeClass
	public static void startServer() throws Exception {
		_Server = Host.startServer();
	}

	@Before
	public void device() {
		Host.device();
	}

	@AfterClass
	public static void stopServer() {
		_Server.stop();
	}

	/** Taps the view while the server is out of reach, and waits for the message the app shows. */
	protected static void tapOffline(android.view.View view, final String message) throws Exception {
		_Server.stop();
		try {
			view.performClick();
			Host.idleUntil(() -> message.equals(toast()));
		} finally {
			_Server.start(TicketServer.DEFAULT_PORT);
		}
	}

	/** The text of the last message the app showed (PageHelp.showMsg). */
	protected static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}
}
