/*
 * Starts MainAPP as its own JVM with this test's classpath, stubs/bin ahead of PATH and SUDO_LOG
 * set to a file in a temp folder, and captures its output in out.txt. launch() returns once the
 * reset button's colour appears on screen. Each test then clicks one button: the reset button must
 * make the process print "restart" and exit, and the button at 230, 670 must leave "shutdown now"
 * in the sudo log. After each test the process is killed, whatever its state.
 */
package future.mohamedIbrahim;

import static future.mohamedIbrahim.MainAPPTest.click;
import static future.mohamedIbrahim.MainAPPTest.pixel;
import static future.mohamedIbrahim.MainAPPTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The monitor as its own process, with stubs/bin first on PATH. */
class RestartShutdownTest {

	@TempDir
	File folder;
	Process monitor;

	Process launch() throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dmonitor.server=http://localhost:9", "future.mohamedIbrahim.MainAPP");
		builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		builder.environment().put("SUDO_LOG", new File(folder, "sudo.log").getPath());
		monitor = builder.redirectErrorStream(true).redirectOutput(new File(folder, "out.txt")).start();
		// The reset button's colour shows once the monitor draws.
		waitFor(() -> pixel(130, 670).equals(new Color(16, 202, 197)), 20);
		return monitor;
	}

	@AfterEach
	void stop() {
		// Forcibly, since after the shutdown click the process is still running.
		monitor.destroyForcibly();
	}

	@Test
	void resetPrintsRestartAndExits() throws Exception {
		launch();
		click(130, 670);
		assertTrue(monitor.waitFor(10, TimeUnit.SECONDS));
		assertTrue(Files.readString(new File(folder, "out.txt").toPath()).contains("restart"));
	}

	@Test
	void shutdownRunsSudoShutdownNow() throws Exception {
		launch();
		click(230, 670);
		File log = new File(folder, "sudo.log");
		waitFor(log::exists, 10);
		assertEquals("shutdown now\n", Files.readString(log.toPath()));
	}
}
