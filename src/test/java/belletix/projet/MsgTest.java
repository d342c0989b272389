/*
 * Runs main and msg under Robolectric against a jamod slave that PlcStandIn serves on a loopback
 * port, checking what the two modules leave in msg's static fields, the slave's registers,
 * notifications, alarms and the Notification.csv archive. Before each test, freshProcess zeroes
 * the slave, points external storage at a new temporary folder holding projects P and Q with their
 * two ini files, and clears the static BA links so main and msg start as in a new process. Most
 * tests call msg's subs directly; pollsReadTheNotificationRegisters goes through Launch.play so
 * that alarms and the main looper run as on a device.
 */
package belletix.projet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.IntentWrapper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.wimpi.modbus.procimg.SimpleDigitalIn;
import net.wimpi.modbus.procimg.SimpleProcessImage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import plc.PlcStandIn;

/** The app as its launcher and the device run it, against jamod's slave on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MsgTest {
	/**
	 * port is where the slave listens; closed came from a socket that was opened and closed again,
	 * and the tests use it as an address where nothing listens.
	 */
	static int port, closed;
	/**
	 * Static, so the slave is started once and later tests reuse it; freshProcess resets its
	 * contents.
	 */
	static SimpleProcessImage plc;
	/**
	 * Static so that capture, a static method, can hand the intent back to the test.
	 */
	static Intent startedWith;

	@Rule
	public TemporaryFolder sd = new TemporaryFolder();
	Application app = RuntimeEnvironment.getApplication();
	File project;

	@Before
	public void freshProcess() throws Exception {
		if (plc == null) {
			// Both sockets are open at once, so the two free ports differ; after they close, the
			// slave binds port and nothing binds closed.
			try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
				port = a.getLocalPort();
				closed = b.getLocalPort();
			}
			plc = PlcStandIn.serve(port);
		}
		// Zeroes registers and discrete inputs 0 to 499, so values an earlier test wrote (up to
		// register 120) do not carry over.
		for (int i = 0; i < 500; i++) {
			plc.getRegister(i).setValue(0);
			((SimpleDigitalIn) plc.getDigitalIn(i)).set(false);
		}
		ShadowEnvironment.setExternalStorageDirectory(sd.getRoot().toPath());
		project = new File(sd.getRoot(), "HMIMM/PROJECTS/P");
		project.mkdirs();
		// Q sorts after P, so main._process_globals, which takes the first folder by name, must
		// pick P.
		new File(sd.getRoot(), "HMIMM/PROJECTS/Q").mkdirs();
		// Local and external addresses both point at the live slave, with the control write on.
		plcIni(port, port, "true");
		// Notifications on, address 5 (registers 10 and 11): bit 0 inverted "Off", bit 1 "Fault", bit 17 "High".
		String[] notes = new String[32], inverted = new String[32];
		Arrays.fill(notes, "");
		Arrays.fill(inverted, "false");
		notes[0] = "Off";
		notes[1] = "Fault";
		notes[17] = "High";
		inverted[0] = "true";
		// The file has 70 lines: three flags, the address 5, the 32 texts, the 32 inversion flags
		// and two more values; bit 17 is bit 1 of the second register, 11.
		write("Notification.ini", "true\nfalse\nfalse\n5\n" + String.join("\n", notes) + "\n" + String.join("\n", inverted) + "\ntrue\n2\n");
		// BA's constructor keeps the first context it sees, and main.onCreate treats a null
		// processBA as a first start, so clearing these lets each test begin as a new process on
		// this test's application.
		BA.applicationContext = null;
		msg.processBA = null;
		main.processBA = null;
		// Called directly because main.initializeProcessGlobals runs them only while its static
		// flag is unset, and that flag stays set after the first test.
		main._process_globals();
		msg._process_globals();
	}

	void write(String name, String text) throws Exception {
		Files.writeString(new File(project, name).toPath(), text);
	}

	/** Local and external ports; control value 7 at offset 100 + 20; 5 registers a block. */
	void plcIni(int local, int external, String control) throws Exception {
		// Lines seven and eight are the polling periods, 500 and 1000 ms, that
		// setConnectTakesLocalElseExternal finds in _polling for the local and the external
		// address.
		write("set_PLC.ini", "127.0.0.1\n" + local + "\n1\n100\n0\n3\n500\n1000\n5\n20\n7\n" + control + "\nlocalhost\n" + external + "\n");
	}

	ServiceController<msg> msgService() {
		// Creates msg without an intent and without a startCommand.
		return Robolectric.buildService(msg.class).create();
	}

	ShadowAlarmManager alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class));
	}

	List<String> archive() throws Exception {
		return Files.readAllLines(new File(project, "Notification.csv").toPath());
	}

	@Test
	public void launcherStartsMainThenMsg() {
		// setup runs onCreate, whose activity_create starts msg; Robolectric only records that
		// start, so the test builds msg from the recorded intent.
		Robolectric.buildActivity(main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		assertEquals("P", main._project);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(msg.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(msg.class, started).create();
		assertTrue(msg._enable_notification);
		// Index 0 of _addr_item is unused; items 1 and 2 are registers 10 and 11, from
		// notification address 5.
		assertEquals(2, main._nb_item);
		assertArrayEquals(new int[] { 0, 10, 11 }, Arrays.copyOf(msg._addr_item, 3));
		assertEquals(msg.class.getName(), shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pollsReadTheNotificationRegisters() throws Exception {
		// With the offset 100 from set_PLC.ini, item registers 10 and 11 are read from slave
		// registers 110 and 111.
		plc.getRegister(100 + 10).setValue(0x1234);
		plc.getRegister(100 + 11).setValue(0x00ff);
		// Ends as soon as both words have arrived, or after 10 s; _mw is indexed with the offset
		// added.
		Launch.play(msgService(), 10000, () -> msg._mw[110] == 0x1234 && msg._mw[111] == 0xff);
		// _hw holds each word as four lower-case hex digits, zero-padded, so 0xff gives "00ff".
		assertEquals("1234", msg._hw[110]);
		assertEquals("00ff", msg._hw[111]);
		assertEquals(7, plc.getRegister(120).getValue());
	}

	@Test
	public void aTickDuringAPassStartsNoSecondOne() throws Exception {
		// This socket lets the TCP connection be made but never answers Modbus, so the read
		// started by the first call is still running at the second.
		try (ServerSocket silent = new ServerSocket(0)) {
			plcIni(silent.getLocalPort(), closed, "false");
			msgService();
			msg._nb_read_data = 1;
			msg._read_data_plc();
			msg._read_data_plc();
			// The second call finds the READING_PLC thread alive and starts none.
			assertEquals(1, readingThreads().size());
		}
		// Waiting for the reading thread keeps it from running on into later tests.
		for (Thread t : readingThreads())
			t.join();
	}

	static List<Thread> readingThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("READING_PLC")).toList();
	}

	@Test
	public void readBlocksHoldEachItemOnceWithinNbRegister() throws Exception {
		// Sorted, these are 1, 3, 3, 5, 9, 60 with 5 registers a block: 1 opens block 1; 3 and 5
		// lie less than 5 above 1 and widen it to 5; the second 3 equals the block's end and is
		// skipped; 9 lies 8 above 1 and opens block 2; 60 opens block 3.
		int[] items = { 5, 1, 3, 3, 60, 9 };
		// Items go in from index 1, as _mnurun_click copies indices 1 to _nb_item.
		System.arraycopy(items, 0, msg._addr_item, 1, items.length);
		main._nb_item = items.length;
		msg._nb_register = 5;
		main._mnurun_click();
		assertEquals(3, msg._nb_read_data);
		assertArrayEquals(new int[] { 1, 9, 60 }, Arrays.copyOfRange(msg._addr_min, 1, 4));
		assertArrayEquals(new int[] { 5, 9, 60 }, Arrays.copyOfRange(msg._addr_max, 1, 4));
	}

	@Test
	public void setIpKeepsItsLimitsAndDefaults() throws Exception {
		msgService();
		// Periods 100 and 200, a block size that is no number, "True" with a capital, and an empty
		// external address and port.
		write("set_PLC.ini", "127.0.0.1\n502\n1\n0\n0\n0\n100\n200\nx\nx\nx\nTrue\n\n\n");
		msg._set_ip();
		// The short periods come back as 500 and 1000 ms, "x" gives 50 registers a block, "True"
		// leaves control off, and the external address and port fall back to the local ones.
		assertEquals(500, msg._wifi_polling);
		assertEquals(1000, msg._edge_polling);
		assertEquals(50, msg._nb_register);
		assertFalse(msg._enable_ctrl);
		assertEquals("127.0.0.1", msg._adr_ip_ext);
		assertEquals(502, msg._port_ext);
		// 600 and 1200 are kept, and 0 registers a block is raised to 1.
		write("set_PLC.ini", "127.0.0.1\n502\n1\n0\n0\n0\n600\n1200\n0\n0\n0\ntrue\nlocalhost\n503\n");
		msg._set_ip();
		assertEquals(600, msg._wifi_polling);
		assertEquals(1, msg._nb_register);
		assertTrue(msg._enable_ctrl);
		assertEquals("localhost", msg._adr_ip_ext);
		// 500 registers a block is lowered to 100.
		write("set_PLC.ini", "127.0.0.1\n502\n1\n0\n0\n0\n600\n1200\n500\n0\n0\nfalse\n\n\n");
		msg._set_ip();
		assertEquals(100, msg._nb_register);
	}

	@Test
	public void setConnectTakesLocalElseExternal() throws Exception {
		msgService();
		// With the local port closed and the external one live, the connection uses localhost and
		// the edge period, 1000 ms.
		plcIni(closed, port, "true");
		msg._set_connect();
		assertTrue(msg._connected);
		assertEquals("localhost", msg._adr_ip);
		assertEquals(1000, msg._polling);
		assertEquals(7, plc.getRegister(120).getValue());
		plcIni(port, closed, "false");
		// Each case starts disconnected.
		msg._connected = false;
		msg._set_connect();
		assertEquals("127.0.0.1", msg._adr_ip);
		assertEquals(500, msg._polling);
		plcIni(closed, closed, "false");
		msg._connected = false;
		msg._set_connect();
		assertFalse(msg._connected);
	}

	@Test
	public void litDataCommitsWholePassesOnly() throws Exception {
		msgService();
		msg._set_connect();
		// Register 110 is item 10 with the offset; register 120 gets 0xabcd after _set_connect has
		// written 7 there.
		plc.getRegister(110).setValue(0x1234);
		plc.getRegister(120).setValue(0xabcd);
		msg._addr_min[1] = 10;
		msg._addr_max[1] = 11;
		// Block 2 at 600 lies beyond the slave's registers, yet block 1's value is stored.
		msg._addr_min[2] = 600;
		msg._addr_max[2] = 600;
		msg._nb_read_data = 2;
		msg._lit_data();
		assertEquals(0x1234, msg._mw[110]);
		assertEquals("1234", msg._hw[110]);
		// Block 2 now reads register 120, but the port points where nothing listens.
		msg._addr_min[2] = msg._addr_max[2] = 20;
		msg._port = closed;
		// msg stays connected through two failed passes and drops after the third.
		for (int pass = 1; pass <= 3; pass++) {
			assertTrue(msg._connected);
			msg._lit_data();
		}
		assertFalse(msg._connected);
		// The 0xabcd in register 120 never reaches _mw, since no pass completed.
		assertEquals(0, msg._mw[120]);
	}

	@Test
	public void litOutReadsWordsLowByteFirst() throws Exception {
		msgService();
		msg._set_connect();
		((SimpleDigitalIn) plc.getDigitalIn(0)).set(true);
		((SimpleDigitalIn) plc.getDigitalIn(9)).set(true);
		msg._lit_out(1);
		// The first byte is the low one: 0x01 + 0x02 × 256 = 0x0201.
		assertEquals(0x0201, msg._qw[3]);
	}

	@Test
	public void alarmsNotifyOnChangeArchiveAndClear() throws Exception {
		msgService();
		// Bit 0 clear means "Off" because that bit is inverted; bits 1 and 17 are clear.
		msg._hw[10] = msg._hw[11] = "0000";
		msg._execute_notification();
		// The second call sees no change and neither notifies nor archives again.
		msg._execute_notification();
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals("Off.", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1, archive().size());
		assertTrue(archive().get(0).startsWith("Off.,"));
		// 0x0003 sets bit 0, clearing "Off", and bit 1, "Fault"; 0x0002 in register 11 is bit 17,
		// "High"; the texts are joined, each ending in a period.
		msg._hw[10] = "0003";
		msg._hw[11] = "0002";
		msg._execute_notification();
		assertTrue(archive().get(1).startsWith("Fault.High.,"));
		// Only the inverted bit 0 set leaves no alarm, which is archived as "RAS".
		msg._hw[10] = "0001";
		msg._hw[11] = "0000";
		msg._execute_notification();
		assertEquals(3, archive().size());
		assertTrue(archive().get(2).startsWith("RAS,"));
	}

	@Test
	public void alarmWithNotificationsOffLeavesTheForeground() throws Exception {
		ServiceController<msg> service = msgService();
		// The service is put in the foreground first, so that leaving it can be seen.
		service.get().startForeground(1, new Notification.Builder(app, "c").setSmallIcon(R.drawable.icon).build());
		msg._enable_notification = false;
		msg._ev = true;
		msg._data_plc();
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void closedAppPollsSlowlyAndOnlyForNotifications() throws Exception {
		ActivityController<main> activity = Robolectric.buildActivity(main.class).setup();
		ServiceController<msg> service = msgService();
		// finish makes isFinishing true, so activity_pause sees the user closing the app and sets
		// _stop.
		activity.get().finish();
		activity.pause();
		assertTrue(msg._stop);
		msg._data_plc();
		assertTrue(msg._connected);
		Object tick = alarms().peekNextScheduledAlarm();
		// The next alarm is unchanged after 19 s and replaced by 21 s, so the stopped rate fires
		// between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertSame(tick, alarms().peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotSame(tick, alarms().peekNextScheduledAlarm());
		// With notifications off as well, a stopped pass does not connect.
		msg._enable_notification = false;
		msg._connected = false;
		msg._data_plc();
		assertFalse(msg._connected);
	}

	/**
	 * Takes the place of msg's service_start sub; BA.raiseEvent invokes subs with a null receiver,
	 * so it must be static.
	 */
	public static String capture(IntentWrapper startingIntent) {
		startedWith = startingIntent.getObject();
		return "";
	}

	@Test
	public void bootBroadcastStartsMsgWithTheOriginalIntent() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// idle lets the boot receiver run, and it starts msg.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<msg> service = Robolectric.buildService(msg.class, started).create();
		// Swapped in after create, so only the startCommand that follows reaches capture.
		msg.processBA.htSubs.put("service_start", MsgTest.class.getMethod("capture", IntentWrapper.class));
		service.startCommand(0, 1);
		assertEquals(Intent.ACTION_BOOT_COMPLETED, startedWith.getAction());
	}

	@Test
	public void destroyMarksTheServiceStopped() {
		// destroy clears _servicestarted and BA's service link.
		msgService().destroy();
		assertFalse(msg._servicestarted);
		assertNull(msg.processBA.service);
	}

	@Test
	public void missingFilesAreHarmless() throws Exception {
		new File(project, "Notification.ini").delete();
		new File(project, "set_PLC.ini").delete();
		msgService();
		// Without the files: notifications off, 3 for _polling_exit and no items.
		assertFalse(msg._enable_notification);
		assertEquals(3, msg._polling_exit);
		assertEquals(0, main._nb_item);
		msg._data_plc();
		// With no address, _no_ip is set and msg stays disconnected.
		assertTrue(msg._no_ip);
		assertFalse(msg._connected);
	}
}
