/*
 * Drives the real sketch end to end: a node server stub on a free port, then the sketch started
 * with PApplet.runSketch, then ordered tests that feed it board lines through a pseudo-terminal on
 * /dev/ttyUSB0 and check its fields, screen pixels and server output. All tests share the static
 * app, server and board processes, so their order matters: test 2 needs no port yet, tests 3 to 5
 * each replace the board through board(), and server state carries from one test to the next.
 * Daemon reader threads gather child output line by line into the two lists, and waitFor polls
 * those lists and the sketch's fields until a deadline.
 */
package future.mohamedIbrahim;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;

/**
 * The sketch as main() starts it, under a display, with the server stand-in, and with a board on
 * /dev/ttyUSB0 made with socat (run as root).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainAPPTest {

	/**
	 * Colours expected at the start button's spot when the monitor is stopped (PLAY) or running
	 * (PAUSE).
	 */
	static final Color PLAY = new Color(66, 216, 5);
	static final Color PAUSE = new Color(249, 231, 12);
	static final File PORT = new File("/dev/ttyUSB0");

	static MainAPP app = new MainAPP();
	static Process server, board;
	/**
	 * CopyOnWriteArrayList because reader threads add lines while test threads stream and clear
	 * the same lists.
	 */
	static List<String> serverLines = new CopyOnWriteArrayList<>();
	static List<String> boardLines = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void startSketch() throws Exception {
		int port;
		// Port 0 asks the system for any free port; the socket closes at once, leaving the number
		// for the server to bind through its PORT variable.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ProcessBuilder builder = new ProcessBuilder("node", "stubs/server.js");
		builder.environment().put("PORT", String.valueOf(port));
		server = start(builder, serverLines);
		// The sketch is started only after the server prints a line containing "listening", so the
		// server is accepting before the sketch connects.
		waitFor(() -> serverLines.stream().anyMatch(line -> line.contains("listening")), 10);
		System.setProperty("monitor.server", "http://localhost:" + port + "?token=test");
		PApplet.runSketch(new String[] {"--present", "--window-color=#666666", "--stop-color=#cccccc", "future.mohamedIbrahim.MainAPP"}, app);
		// Frames must be drawn and a connection made before any test clicks or reads fields.
		waitFor(() -> app.frameCount > 2 && app.isConnected, 20);
	}

	@AfterAll
	static void stopAll() throws Exception {
		// Hidden, so that the clicks of other tests reach their own monitor.
		app.noLoop();
		app.getSurface().setVisible(false);
		stop(board);
		stop(server);
	}

	@Test
	@Order(1)
	void drawsFullScreenWithEmptyPanels() throws Exception {
		int frames = app.frameCount;
		// Lets a few more frames draw before the width and panels are read.
		waitFor(() -> app.frameCount > frames + 5, 5);
		assertEquals(app.displayWidth, app.width);
		for(DataArea area : List.of(app.heartRateArea, app.tempArea, app.oxiArea, app.rrIntervalArea, app.hrvArea)) {
			assertEquals("0", area.getData());
		}
	}

	@Test
	@Order(2)
	void startWithoutBoardShowsPauseAndPauseStops() throws Exception {
		// The port link must not exist yet, so starting the monitor leaves myPort null.
		assertFalse(PORT.exists());
		clickStart();
		waitFor(() -> app.isWorking, 5);
		assertNull(app.myPort);
		waitFor(() -> pixel(35, app.height * 4 / 5 + 30).equals(PAUSE), 5);
		clickStart();
		waitFor(() -> !app.isWorking, 5);
		waitFor(() -> pixel(35, app.height * 4 / 5 + 30).equals(PLAY), 5);
	}

	@Test
	@Order(3)
	void boardLinesReachPanelsPastAnEmptyOne() throws Exception {
		// socat makes a pty linked at /dev/ttyUSB0 and passes its stdin to it, so text printed
		// here arrives as serial data.
		PrintStream toBoard = board("socat", "pty,link=/dev/ttyUSB0,raw,echo=0", "-");
		int ecgPoints = app.heartPlotter.getData().size();
		// An empty "SpO2:" and a bare ":" come before the real values; the lines after them must
		// still be parsed.
		toBoard.print("SpO2:\n:\nSpO2:97\nTemp:36.6\nPPG:12.7\nECG:600\nD:HeartRate:1\nC:HR:2\nC:ECG:3\n");
		toBoard.flush();
		// C:ECG:3 is sent last, so once its status shows, every earlier line has been handled.
		waitFor(() -> app.ecgElectrodesConnectingStatus == 3, 5);
		assertEquals("97", app.oxiArea.getData());
		assertEquals("36.6", app.tempArea.getData());
		assertTrue(app.ppgPlotter.getData().contains(50));
		assertEquals(ecgPoints + 1, app.heartPlotter.getData().size());
		assertEquals(1, app.heartRateDeviceStatus);
		assertEquals(2, app.heartRateConnectingStatus);
	}

	@Test
	@Order(4)
	void serverGetsReadingsAndTogglesPins() throws Exception {
		// Relies on device registration logged during earlier steps; serverLines has not been
		// cleared until now.
		assertTrue(serverLines.contains("add device arduino uno test"));
		waitFor(() -> pixel(25, app.height - 20).equals(PLAY), 5);

		PrintStream toBoard = board("socat", "pty,link=/dev/ttyUSB0,raw,echo=0", "-");
		serverLines.clear();
		toBoard.print("SpO2:95\nTemp:37.2\nPPG:3.9\nECG:700\n");
		toBoard.flush();
		// Waits for a heart message whose ECG array holds exactly one sample, then checks that the
		// other readings went out with it.
		waitFor(() -> serverLines.stream().anyMatch(line -> line.matches("heart message .*\"ECG\":\\[-?\\d+\\].*")), 5);
		assertTrue(serverLines.stream().anyMatch(line -> line.contains("\"temp\":37.2") && line.contains("\"PPG\":[15]") && line.contains("\"SpO2\":95")), serverLines::toString);
		// Samples that arrive while a message goes out are in the next one.
		serverLines.clear();
		// 20000 PPG samples flood the port, with C:ECG:4 as an end marker; the wait for status 4
		// shows all were read, and the sleep gives the last message time to go out.
		toBoard.print("PPG:1\n".repeat(20000) + "C:ECG:4\n");
		toBoard.flush();
		waitFor(() -> app.ecgElectrodesConnectingStatus == 4, 30);
		Thread.sleep(1000);
		// Each sample shows as one '4' inside a PPG array, so the sum across all messages must be
		// exactly 20000: none lost and none sent twice.
		assertEquals(20000, serverLines.stream().mapToLong(line -> line.replaceAll(".*\"PPG\":\\[([^\\]]*)\\].*", "$1").chars().filter(c -> c == '4').count()).sum());

		PrintStream toServer = new PrintStream(server.getOutputStream(), true);
		toServer.println("7");
		waitFor(() -> boardLines.contains("toggle:7"), 5);
		// Calls the "toggle pin" handler directly with a two-line payload; the list asserted below
		// shows it sends nothing to the board.
		app.socket.listeners("toggle pin").get(0).call("8\n9");
		toServer.println("5");
		waitFor(() -> boardLines.contains("toggle:5"), 5);
		assertEquals(List.of("toggle:7", "toggle:5"), boardLines);
	}

	@Test
	@Order(5)
	void heartbeatFromTheBoardGivesRateIntervalAndBeats() throws Exception {
		board("node", "stubs/device.js", "72");
		// The first count after the board starts covers part of a window: wait for a whole one.
		long before = app.last_HR_set;
		// The first change may come from a partial window, so a second change is awaited; between
		// them last_HR_set must step by exactly 10.
		waitFor(() -> app.last_HR_set != before, 15);
		long partial = app.last_HR_set;
		waitFor(() -> app.last_HR_set != partial, 15);
		assertEquals(partial + 10, app.last_HR_set);
		assertEquals(72, app.heartRate, 6);
		// 833 is about 60000 / 72, the beat spacing at 72 per minute in milliseconds; a steady
		// rhythm keeps hrv near 0.
		assertEquals(833, app.rrInterval, 50);
		assertEquals(0, app.hrv, 50);
		long beats = app.qrsPlotter.getData().stream().filter(value -> value == 1).count();
		assertEquals(app.qrsPlotter.getData().size() / 208.3, beats, 1);
		assertEquals(1, app.ecgElectrodesConnectingStatus);
	}

	/** Pauses the monitor, puts a new board on the port, starts the monitor on it. */
	static PrintStream board(String... command) throws Exception {
		// A click toggles the monitor, so it is clicked only when running; the wait then confirms
		// it has stopped.
		if(app.isWorking) clickStart();
		waitFor(() -> !app.isWorking, 5);
		stop(board);
		boardLines.clear();
		board = start(new ProcessBuilder(command), boardLines);
		// The monitor can open the port only after the new process has made the link; the
		// assertion below checks that it did.
		waitFor(PORT::exists, 10);
		clickStart();
		waitFor(() -> app.isWorking, 5);
		assertNotNull(app.myPort);
		return new PrintStream(board.getOutputStream(), true);
	}

	static Process start(ProcessBuilder builder, List<String> lines) throws Exception {
		Process process = builder.redirectErrorStream(true).start();
		// Daemon thread, so a child that never closes its output does not keep the JVM alive.
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(lines::add));
		reader.setDaemon(true);
		reader.start();
		return process;
	}

	static void stop(Process process) throws Exception {
		if(process == null) return;
		// Descendants are listed before destroy, because once the process has gone its children
		// can no longer be reached through it.
		List<ProcessHandle> children = process.descendants().toList();
		process.destroy();
		process.waitFor();
		children.forEach(ProcessHandle::destroy);
		// Waits for the pty link to vanish so the next board, or a port-less check, never finds a
		// stale device.
		waitFor(() -> !PORT.exists(), 5);
	}

	static void clickStart() throws Exception {
		// The same point that the PLAY/PAUSE pixel checks read.
		click(35, app.height * 4 / 5 + 30);
	}

	static void click(int x, int y) throws Exception {
		Robot robot = new Robot();
		// Spaces the move, press and release 50 ms apart so the sketch sees them as separate
		// events.
		robot.setAutoDelay(50);
		robot.mouseMove(x, y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	static Color pixel(int x, int y) {
		try {
			return new Robot().getPixelColor(x, y);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while(!condition.getAsBoolean()) {
			// Fails the test with "timed out" once the deadline passes; the condition is always
			// checked at least once.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}
}
