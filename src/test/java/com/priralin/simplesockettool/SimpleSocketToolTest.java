/*
 * Drives the window that Gui.start creates through its buttons, tabs, menu and dialogs, using
 * loopback sockets of the test as peers, and checks the output area, the status line and which
 * buttons are enabled. Each test gets a fresh window in open, and close stops any server or client
 * through the window's own buttons, closes every socket collected in peers, disposes the frame and
 * fails if the event thread threw. The helpers serve and connectClient bring up a connected peer
 * in server or client mode. The exit test runs ExitChild in a separate JVM whose working folder is
 * the temporary folder, so the settings file it stores lands there and a second run reads it.
 */
package com.priralin.simplesockettool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window that main creates through its own buttons, tabs and menu items, with a socket
 * of the test as its peer on loopback.
 */
class SimpleSocketToolTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private SimpleSocketTool app;
	private JFrame frame;
	/**
	 * Sockets and server sockets of the test, closed by close only after the window has stopped
	 * its own server or client.
	 */
	private final List<AutoCloseable> peers = new ArrayList<AutoCloseable>();

	//What the event thread threw: a close that runs twice at the same time fails there
	private final List<Throwable> edtErrors = new CopyOnWriteArrayList<Throwable>();
	/**
	 * JUnit gives each test a new folder; it holds the chooser targets and is the child JVM's
	 * working folder.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void open() {
		// This is the default handler for every thread, but only errors thrown on the event thread
		// are recorded; the others are just printed.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			if(SwingUtilities.isEventDispatchThread())
				edtErrors.add(e);
			e.printStackTrace();
		});
		app = Gui.start();
		frame = app.frmMain;
	}

	@AfterEach
	void close() throws Exception {
		// Runs on the event thread: leftover dialogs are disposed first, then Stop server and
		// Disconnect are clicked with doClick, which runs their listeners before this task ends.
		Gui.run(() -> {
			for(Window w : Window.getWindows())
				if(w != frame && w.isShowing())
					w.dispose();
			// A button is clicked only while enabled, so a test that never started a server or
			// client changes nothing here.
			for(String text : new String[] {"Stop server", "Disconnect"}) {
				AbstractButton button = Gui.find(frame, AbstractButton.class, text);
				if(button.isEnabled())
					button.doClick();
			}
		});
		// Closing a socket that the test already closed does nothing, so peers closed inside a
		// test are safe to list.
		for(AutoCloseable peer : peers)
			peer.close();
		Gui.run(frame::dispose);
		// Reset so that later threads no longer report into this test's list.
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Fails the test on any event-thread error, even if its own checks passed.
		assertEquals(List.of(), edtErrors);
	}

	@Test
	void serverShowsLinesFromItsClient() throws Exception {
		Socket peer = serve();
		peer.getOutputStream().write("first line\r\nsecond line\r\n".getBytes());
		// waitFor polls every 20 ms and gives up after LIMIT_MS; the two lines must appear joined
		// by their CRLF.
		Gui.waitFor("lines shown", () -> Gui.output(frame).contains("first line\r\nsecond line"));
		assertTrue(Gui.status(frame).startsWith("Connection done!"));
		//a reset connection throws on every read: the server drops it and listens again
		peer.setSoLinger(true, 0);
		peer.close();
		Gui.waitFor("listening again", () -> Gui.status(frame).startsWith("Waiting for connection"));
		assertFalse(Gui.enabled(frame, "Send"));
	}

	@Test
	void stopServerClosesThePort() throws Exception {
		//repeated, since the server thread closing the same connection is a matter of timing
		for(int i = 0; i < 20; i++) {
			Socket peer = serve();
			Gui.click(frame, "Stop server");
			Gui.waitFor("Start server enabled", () -> Gui.enabled(frame, "Start server"));
			// -1 means the server closed the connection normally; a reset would throw here
			// instead.
			assertEquals(-1, peer.getInputStream().read());
			assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, peer.getPort()).close());
			assertFalse(Gui.enabled(frame, "Stop server"));
			// Waits until no thread runs StartSocketServer, so the next round does not overlap the
			// previous server.
			Gui.waitForEnd("StartSocketServer");
		}
	}

	@Test
	void serverOnBusyPortReportsAndCanStartAgain() throws Exception {
		// busy stays bound for the whole check, so the program's listen on that port fails.
		try(ServerSocket busy = new ServerSocket(0, 50, LOOPBACK)) {
			Gui.run(() -> Gui.field(frame, "Listen on port:").setText("" + busy.getLocalPort()));
			Gui.click(frame, "Start server");
			assertTrue(Gui.answer("Server error", "OK").startsWith("Can't start server on port: " + busy.getLocalPort()));
			Gui.waitFor("Start server enabled", () -> Gui.enabled(frame, "Start server"));
		}
	}

	@Test
	void clientShowsServerTextAndDisconnectsWithoutError() throws Exception {
		try(ServerSocket server = new ServerSocket(0, 50, LOOPBACK)) {
			// accept throws SocketTimeoutException after LIMIT_MS instead of blocking the test
			// forever.
			server.setSoTimeout((int) Gui.LIMIT_MS);
			clientTab(server.getLocalPort());
			//repeated, since the race depends on timing
			for(int i = 0; i < 20; i++) {
				String line = "hello " + i;
				// The click is queued, so the program connects while this thread waits in accept.
				Gui.click(frame, "Connect");
				try(Socket peer = server.accept()) {
					peer.setSoTimeout((int) Gui.LIMIT_MS);
					peer.getOutputStream().write((line + "\r\n").getBytes());
					Gui.waitFor("text shown", () -> Gui.output(frame).contains(line));
					Gui.click(frame, "Disconnect");
					// The peer sees a normal end of stream, and the next check shows no error
					// dialog was opened.
					assertEquals(-1, peer.getInputStream().read());
					Gui.waitFor("Connect enabled", () -> Gui.enabled(frame, "Connect"));
					assertFalse(Gui.showing("Disconnect error"));
					//a reader still ending would take the next connection for its own
					Gui.waitForEnd("ClientConnect");
				}
			}
		}
		//a reset connection ends the reader and frees Connect
		Socket peer = connectClient();
		peer.setSoLinger(true, 0);
		peer.close();
		// After the reset the client ends by itself; Connect becoming enabled again shows it.
		Gui.waitFor("reset connection dropped", () -> Gui.enabled(frame, "Connect"));
	}

	@Test
	void clientReportsBadPortAndRefusedConnection() throws Exception {
		clientTab(0);
		// An empty port field gives the format error below.
		Gui.run(() -> Gui.field(frame, "Port:").setText(""));
		Gui.click(frame, "Connect");
		assertEquals("Server IP Adress format error!", Gui.answer("Connection error", "OK"));
		int closedPort;
		// The port was free when taken and is closed again before Connect, so the connection is
		// refused.
		try(ServerSocket s = new ServerSocket(0, 50, LOOPBACK)) {
			closedPort = s.getLocalPort();
		}
		Gui.run(() -> Gui.field(frame, "Port:").setText("" + closedPort));
		Gui.click(frame, "Connect");
		assertTrue(Gui.answer("Connection error", "OK").startsWith("Can't connect to server!"));
		assertTrue(Gui.enabled(frame, "Connect"));
		assertFalse(Gui.enabled(frame, "Disconnect"));
	}

	@Test
	void sendTextEchoesOnlyWhileEchoIsOn() throws Exception {
		Socket peer = connectClient();
		send("ping");
		assertEquals("ping", new String(read(peer, 4)));
		// With echo on, sent text appears in the output after the prefix "S: ".
		assertTrue(Gui.output(frame).contains("S: ping"));
		Window settings = openSettings();
		Gui.run(() -> {
			// The first check box of the dialog is the echo switch; it is clicked only if
			// selected, so it ends up off whatever its start state.
			JCheckBox echo = Gui.first(settings, JCheckBox.class);
			if(echo.isSelected())
				echo.doClick();
		});
		saveSettings(settings);
		send("pong");
		assertEquals("pong", new String(read(peer, 4)));
		assertFalse(Gui.output(frame).contains("pong"));
	}

	@Test
	void hexModeSendsShowsAndChecksBytes() throws Exception {
		Window settings = openSettings();
		// Hex mode is saved before the server starts, so it is in force for the whole exchange.
		Gui.click(settings, "HEX Mode");
		saveSettings(settings);
		Socket peer = serve();
		// Space-separated pairs become single bytes: "41 42 0a" is sent as 0x41, 0x42, 0x0A.
		send("41 42 0a");
		assertArrayEquals(new byte[] {0x41, 0x42, 0x0a}, read(peer, 3));
		assertTrue(Gui.output(frame).contains("S(HEX): 41 42 0a"));
		peer.getOutputStream().write(new byte[] {0x01, (byte) 0xFF});
		// Received bytes show as two uppercase hex digits each followed by a space: 0x01, 0xFF
		// gives "01 FF ".
		Gui.waitFor("hex shown", () -> Gui.output(frame).contains("01 FF "));
		// "g" is no hex digit and "4" is a lone digit; the red background is set before the task
		// returns, while the status text is awaited.
		Gui.run(() -> app.txtSendContent.setText("4g 4"));
		assertEquals(Color.RED, Gui.onEdt(app.txtSendContent::getBackground));
		Gui.waitFor("format warning", () -> Gui.status(frame).startsWith("Send text field incorrect formatted for HEX mode"));
		//hex chosen twice, then text: no hex check is left
		Gui.run(() -> app.txtSendContent.setText(""));
		settings = openSettings();
		Gui.click(settings, "HEX Mode");
		Gui.click(settings, "Text Mode");
		saveSettings(settings);
		Gui.run(() -> app.txtSendContent.setText("4g 4"));
		// White after "Text Mode" shows that no hex check is left, even though hex was chosen
		// twice first.
		assertEquals(Color.WHITE, Gui.onEdt(app.txtSendContent::getBackground));
	}

	@Test
	void sendFileSendsAndShowsItsBytes() throws Exception {
		byte[] content = "file body\r\nend".getBytes();
		Path file = Files.write(dir.resolve("data.txt"), content);
		Socket peer = connectClient();
		Gui.click(frame, "Send File");
		// choose sets the file, approves it and waits until the event thread has handled that.
		Gui.choose(file.toFile());
		assertArrayEquals(content, read(peer, content.length));
		Gui.waitFor("file shown", () -> Gui.output(frame).contains("file body\r\nend"));
		Gui.waitFor("done", () -> Gui.status(frame).endsWith("DONE!"));
	}

	@Test
	void saveToFileWritesTheReceivedBytes() throws Exception {
		// A zero byte, 0xFF and a newline check that the saved file holds the raw bytes, not the
		// shown text.
		byte[] received = {'a', 0, (byte) 0xFF, '\n', 'z'};
		Socket peer = connectClient();
		//the last bytes before a close are still shown
		peer.getOutputStream().write(received);
		peer.close();
		// Waiting for the last byte "z" makes sure everything was received before saving.
		Gui.waitFor("bytes shown", () -> Gui.output(frame).endsWith("z"));
		assertArrayEquals(received, Files.readAllBytes(save()));
	}

	@Test
	void clearEmptiesOutputAndSavedBytes() throws Exception {
		Socket peer = serve();
		peer.getOutputStream().write("old data".getBytes());
		Gui.waitFor("data shown", () -> Gui.output(frame).contains("old data"));
		Gui.click(frame, "Clear output window");
		Gui.waitFor("output empty", () -> Gui.output(frame).isEmpty());
		assertEquals(0, Files.size(save()));
	}

	@Test
	void exitStoresFieldsThatTheNextStartReads() throws Exception {
		// In a fresh folder without a settings file the child sees the program's start values.
		assertEquals("2300 127.0.0.1 1025", exitChild("2345", "localhost", "4321"));
		Properties saved = new Properties();
		// The settings file is in the XML properties format.
		try(InputStream in = new FileInputStream(dir.resolve("SST_settings.txt").toFile())) {
			saved.loadFromXML(in);
		}
		assertEquals("2345", saved.getProperty("serverport"));
		assertEquals("localhost", saved.getProperty("clientip"));
		assertEquals("4321", saved.getProperty("clientport"));
		// A second child in the same folder starts with the values the first one stored.
		assertEquals("2345 localhost 4321", exitChild("2345", "localhost", "4321"));
	}

	@Test
	void clientTabAsksBeforeStoppingTheServer() throws Exception {
		Socket peer = serve();
		// Index 0 is the server tab, index 1 the client tab.
		JTabbedPane tabs = Gui.first(frame, JTabbedPane.class);
		// Queued, since switching tabs opens a modal WARNING dialog that would block a waiting
		// caller.
		SwingUtilities.invokeLater(() -> tabs.setSelectedIndex(1));
		Gui.answer("WARNING", "No");
		// Answering No keeps the server tab selected, and the next write shows the server still
		// reads.
		assertEquals(0, (int) Gui.onEdt(tabs::getSelectedIndex));
		peer.getOutputStream().write("still served".getBytes());
		Gui.waitFor("server still reads", () -> Gui.output(frame).contains("still served"));
		SwingUtilities.invokeLater(() -> tabs.setSelectedIndex(1));
		Gui.answer("WARNING", "Yes");
		Gui.waitFor("Start server enabled", () -> Gui.enabled(frame, "Start server"));
		assertEquals(1, (int) Gui.onEdt(tabs::getSelectedIndex));
		// Answering Yes stopped the server: the peer sees end of stream and the port refuses
		// connections.
		assertEquals(-1, peer.getInputStream().read());
		assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, peer.getPort()).close());
	}

	@Test
	void aboutShowsTheIcon() {
		// About is a menu whose first item opens the dialog; clicked later because the dialog is
		// modal.
		JMenuItem about = Gui.find(frame, JMenu.class, "About").getItem(0);
		SwingUtilities.invokeLater(about::doClick);
		JOptionPane pane = Gui.option(Gui.window("About"));
		assertEquals(128, pane.getIcon().getIconWidth());
		assertTrue(String.valueOf(pane.getMessage()).startsWith("Simple Socket Tool"));
		Gui.answer("About", "OK");
	}

	//Starts the server on a free port and connects a peer to it
	private Socket serve() throws Exception {
		int port;
		// Binding port 0 takes a free port, which is closed again so the program can listen on it.
		try(ServerSocket s = new ServerSocket(0, 50, LOOPBACK)) {
			port = s.getLocalPort();
		}
		Gui.run(() -> Gui.field(frame, "Listen on port:").setText("" + port));
		Gui.click(frame, "Start server");
		long end = System.currentTimeMillis() + Gui.LIMIT_MS;
		// Start server is queued and may not listen yet; a refused connect is retried every 20 ms
		// until LIMIT_MS, then rethrown.
		while(true) {
			try {
				Socket peer = new Socket(LOOPBACK, port);
				peer.setSoTimeout((int) Gui.LIMIT_MS);
				// Added before waiting, so close still shuts it if the wait times out.
				peers.add(peer);
				Gui.waitFor("server connected", () -> Gui.status(frame).startsWith("Connection done!"));
				return peer;
			} catch (ConnectException e) {
				if(System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(20);
			}
		}
	}

	private void clientTab(int port) {
		Gui.run(() -> {
			Gui.field(frame, "Server IP:").setText(LOOPBACK.getHostAddress());
			Gui.field(frame, "Port:").setText("" + port);
			// Both fields are filled before the tab switch, all in one event-thread task.
			Gui.first(frame, JTabbedPane.class).setSelectedIndex(1);
		});
	}

	//Connects the client tab to a server socket of the test and returns the accepted peer
	private Socket connectClient() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, LOOPBACK);
		// Added at once, so the server socket is closed after the test even if accept times out.
		peers.add(server);
		server.setSoTimeout((int) Gui.LIMIT_MS);
		clientTab(server.getLocalPort());
		Gui.click(frame, "Connect");
		Socket peer = server.accept();
		peer.setSoTimeout((int) Gui.LIMIT_MS);
		peers.add(peer);
		// Disconnect becoming enabled shows the program's side has finished connecting.
		Gui.waitFor("Disconnect enabled", () -> Gui.enabled(frame, "Disconnect"));
		return peer;
	}

	private void send(String text) {
		Gui.run(() -> app.txtSendContent.setText(text));
		// The click is queued; callers then block on reading from the peer.
		Gui.click(frame, "Send");
	}

	private Window openSettings() {
		Gui.click(frame, "Settings");
		return Gui.window("Settings");
	}

	private void saveSettings(Window settings) {
		Gui.click(settings, "Save & Exit");
		// Waits until the dialog is no longer showing before the test goes on.
		Gui.waitFor("settings closed", () -> !settings.isShowing());
	}

	private Path save() {
		File out = dir.resolve("saved.bin").toFile();
		Gui.click(frame, "Save to file");
		Gui.choose(out);
		return out.toPath();
	}

	private static byte[] read(Socket peer, int n) throws IOException {
		// readNBytes blocks until n bytes arrive or the stream ends, bounded by the socket's
		// timeout, and returns fewer bytes only at end of stream.
		return peer.getInputStream().readNBytes(n);
	}

	//Runs ExitChild in a child JVM in the temporary folder; returns the fields it saw at start
	private String exitChild(String... fields) throws Exception {
		// The child's classpath holds only the folders or jars of the program and of the test
		// classes, joined by the platform separator.
		String cp = Paths.get(SimpleSocketTool.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				+ File.pathSeparator + Paths.get(ExitChild.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// Runs the same java executable as the test JVM.
		List<String> command = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", cp, ExitChild.class.getName()));
		command.addAll(List.of(fields));
		// Standard error is discarded so its output never fills a pipe.
		Process child = new ProcessBuilder(command).directory(dir.toFile())
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Reads standard output until the child closes it; trim drops the line ending.
		String seen = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertTrue(child.waitFor(Gui.LIMIT_MS, TimeUnit.MILLISECONDS));
		// The child must end within LIMIT_MS with status 0.
		assertEquals(0, child.exitValue());
		return seen;
	}

	/**
	 * Prints the port and address fields as the program starts, types the given ones and chooses
	 * Exit &amp; set default.
	 */
	static class ExitChild {
		public static void main(String[] args) {
			SimpleSocketTool app = Gui.start();
			Gui.run(() -> {
				// Printed before the fields are changed, so it shows the values the program
				// started with.
				System.out.println(Gui.field(app.frmMain, "Listen on port:").getText() + " "
						+ Gui.field(app.frmMain, "Server IP:").getText() + " " + Gui.field(app.frmMain, "Port:").getText());
				Gui.field(app.frmMain, "Listen on port:").setText(args[0]);
				Gui.field(app.frmMain, "Server IP:").setText(args[1]);
				Gui.field(app.frmMain, "Port:").setText(args[2]);
			});
			// The click is queued and main returns; the test expects the child JVM to end after
			// this click.
			Gui.click(app.frmMain, "Exit & set default");
		}
	}
}
