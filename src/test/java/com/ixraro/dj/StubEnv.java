package com.ixraro.dj;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/** Points the app at the stub vendor server (and a local mosquitto broker) for the tests. */
public final class StubEnv {
	private static int port;
	private static int brokerPort;

	private StubEnv() {
	}

	/** Starts the stub server once and sets server.url, home.url and city.url to it. */
	public static synchronized int server() throws Exception {
		if (port == 0) {
			port = StubServer.start(0);
			String url = "http://127.0.0.1:" + port + "/";
			System.setProperty("server.url", url);
			System.setProperty("home.url", url);
			System.setProperty("city.url", url + "ip/query");
		}
		return port;
	}

	/** Starts a mosquitto broker on a free local port once; push registration answers that port. */
	public static synchronized int broker() throws Exception {
		if (brokerPort == 0) {
			try (ServerSocket s = new ServerSocket(0)) {
				brokerPort = s.getLocalPort();
			}
			Process p = new ProcessBuilder("mosquitto", "-p", Integer.toString(brokerPort)).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			for (int i = 0; i < 100; i++) {
				try (Socket ignored = new Socket("127.0.0.1", brokerPort)) {
					break;
				} catch (IOException e) {
					Thread.sleep(50);
				}
			}
			System.setProperty("mqtt.port", Integer.toString(brokerPort));
		}
		return brokerPort;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
