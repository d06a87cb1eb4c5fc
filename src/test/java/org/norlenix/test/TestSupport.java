package org.norlenix.test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.norlenix.core.util.FastCrypt;
import org.norlenix.stubs.StandInServer;
import org.norlenix.stubs.StandInStore;

/** What the tests share: the stand-in servers, the JavaFX toolkit, waiting for a condition. */
public final class TestSupport {

	private static StandInServer server;
	private static boolean fxStarted;

	private TestSupport() {
	}

	/** The stand-in servers, started once per test JVM on free ports with a new data folder. */
	public static synchronized StandInServer standIn() throws Exception {
		if (server == null) {
			File dir = Files.createTempDirectory("standin").toFile();
			server = new StandInServer(dir, 0, 0, 0);
			server.start();
		}
		return server;
	}

	/** A user registered at the stand-in servers before the test, with an address of his own. */
	public static StandInStore.Account account(String nick, String password) throws Exception {
		return account(standIn(), nick, password);
	}

	/** As account(nick, password), at those stand-in servers. */
	public static StandInStore.Account account(StandInServer server, String nick, String password) {
		synchronized (server) {
			StandInStore.Account account = new StandInStore.Account();
			account.nick = nick;
			account.passHash = FastCrypt.HashStr(password);
			account.address = server.store.freeAddress();
			server.store.data.accounts.put(nick, account);
			return account;
		}
	}

	/** Starts the JavaFX toolkit once; later calls do nothing. */
	public static synchronized void startFx() throws Exception {
		if (fxStarted)
			return;
		CountDownLatch started = new CountDownLatch(1);
		Platform.startup(started::countDown);
		Platform.setImplicitExit(false);
		started.await();
		fxStarted = true;
	}

	/** Runs the task on the JavaFX thread and gives back its result (or throws what it threw). */
	public static <T> T onFx(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				error.set(e);
			} finally {
				done.countDown();
			}
		});
		done.await();
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** Waits until the condition holds; false when it still doesn't after the given time. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}
}
