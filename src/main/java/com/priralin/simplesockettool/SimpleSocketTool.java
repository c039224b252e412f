package com.priralin.simplesockettool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Utilities;

/**
 * One window that runs either a TCP server for one client at a time or a TCP client. Worker
 * threads append received data to displayString and displayArray, and a 100 ms Swing timer paints
 * it.
 */
public class SimpleSocketTool {
	//Main frame
	public JFrame frmMain;
	private final Action actionStartServer = new StartServer();
	//server socket - general
	private ServerSocket minServer = null;
	private Socket clientServerSocket = null;
	private Socket clientSocket = null;
	private BufferedInputStream bufferReader = null;
	private BufferedReader bufferReaderSocket = null;
	private PrintStream socketSend = null;
	//Buttons MenuBar
	private JButton btnCloseserver;
	private JButton btnStartServer;
	private final Action actionClose = new StopServer();
	private final Action connectToServer = new ConnectToServer();
	private final Action clientDisconnect = new ClientDisconnect();
	private final Action sendFile = new SendFile();
	private final Action exitWindow = new ExitWindow();
	private final Action aboutPopup = new AboutPopup();
	private final Action saveToFile = new SaveToFile();
	private final Action clearWindow = new ClearWindow();
	private final Action windowSetting = new WindowSetting();
	private final ChangeListener tabChange = new tabChangeListener();
	public final HexInputTextfield hexInputTextfield = new HexInputTextfield();
	//scrollPane - Output window
	private JScrollPane scrollPane = null;
	//Text area - Output area
	private static JTextArea textArea;
	/**
	 * Written by the socket and file threads, and copied to the output area by the 100 ms timer.
	 */
	private String displayString = "";//The string that represents what is shown in output area
	private ArrayList<Byte> displayArray = new ArrayList<Byte>();//byte array - used to save array
	//Ports - Client & Server
	private int serverport = 2300;
	private JPanel ServerPanel;
	private JTextField portSetting;
	private JLabel lblListenOnPort;
	//Text send panel
	private final Action sendText = new SendText();
	private final JPanel SouthPanel = new JPanel();
	private JTextField dashBoard;
	public final JTextArea txtSendContent = new JTextArea();//Text field to send
	JScrollPane scrollPaneSendText = new JScrollPane(txtSendContent);
	private JButton buttonSendText;
	private JTabbedPane tabbedPane;
	private JPanel ClientPanel;
	private JButton btnConnectTo;
	private JTextField connIP;
	private JTextField connPort;
	private JLabel lblServerIP;
	private JLabel lblServerPort;
	private JButton btnDisconnect;
	//Menu browse to file
	private JMenuBar menuBar = new JMenuBar();
	private JFileChooser fileChooser = new JFileChooser();
	private JButton btnSendFile;
	private JMenu menuFile;
	private JMenu menuAbout;
	private JMenuItem mntmExit;
	private JMenuItem mntmSaveToFile;
	private JMenuItem mntmAbout;
	private JMenuItem mntmClearWindow;
	private JMenuItem mntmSettings;
	//--Threads
	private Thread startSocketThread = null;
	private Thread startSocketServerThread = null;
	private Thread sendFileTh = null;
	//--IP Adresses
	private String currentIP = "";//string containing existing ip-adresses
	//DashBoard temporary msg
	private int tempMsgRemain = 0;//Included in Display loop - viewing length of "temporary msg" if != 0
	private String tempMsgString = "";//String to present in "temporary msg"
	private String permMsgString = "Idle"; //String to present in "dash"
	//Icon
	private ImageIcon logoIcon = new ImageIcon(this.getClass().getClassLoader().getResource("SST_PA3_128.png"));
	//Main class
	public static SimpleSocketTool window;
	//Ints from settings class
	public int[] intSettings = {1,1};
	//boolean indicating incorrect hex string format
	private boolean hexFormatFail = false;
	//displayLength holder
	private int displaylengthOLD = 0;
	//--read Settings from file
	private Properties properties = new Properties();
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built on the event thread. window is kept static because the settings
		// action passes it on.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {					
					window = new SimpleSocketTool();				
					window.frmMain.setVisible(true);
					window.frmMain.setIconImage(new ImageIcon(this.getClass().getClassLoader().getResource("SST_PA3_128.png")).getImage());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Create the application.
	 */
	public SimpleSocketTool() {
		initialize();
		//start timer - display refresh
		new Timer(100, timerEvent).start();
		//get ip-adresses
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();

				// Interfaces that are down are skipped, so their addresses are not shown as listen
				// addresses.
				if(!intf.isUp())
					continue;

				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					String strIPAddr = inetAddress.getHostAddress();
					
					// Only addresses with no colon in their first five characters are listed,
					// which leaves out IPv6 text forms such as "::1" or "fe80::1" and keeps dotted
					// IPv4 ones.
					if (strIPAddr.charAt(0) != ':' && strIPAddr.charAt(1) != ':' && strIPAddr.charAt(2) != ':' && strIPAddr.charAt(3) != ':' && strIPAddr.charAt(4) != ':')
						currentIP = currentIP + strIPAddr + " ";
				}
			}
		} catch (SocketException e1) {
			// Thrown out of the constructor. The catch in main only prints it, so no window is
			// shown and window stays null.
			throw new RuntimeException(e1);
		}
		
	}
	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		
		frmMain = new JFrame();
		frmMain.setTitle("Simple Socket Tool v 0.4");
		// Start position is 10..99 pixels on each axis (nextInt(90) gives 0..89).
		frmMain.setBounds(new Random().nextInt(90)+10, new Random().nextInt(90)+10, 640, 480);//sets the location on window start
		frmMain.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frmMain.getContentPane().setLayout(new BorderLayout(0, 0));
		
		menuFile = new JMenu("File");
		menuFile.setFont(new Font("Dialog", Font.BOLD, 14));
		menuBar.setFont(new Font("Dialog", Font.BOLD, 12));
		//add menu bar
		menuBar.add(menuFile);

		mntmExit = new JMenuItem("Exit & set default");
		mntmExit.setFont(new Font("Dialog", Font.BOLD, 14));
		mntmExit.setToolTipText("Close the application and save current server/client connection setting..");
		mntmExit.addActionListener(exitWindow);
		
		mntmSaveToFile = new JMenuItem("Save to file");
		mntmSaveToFile.setFont(new Font("Dialog", Font.BOLD, 14));
		mntmSaveToFile.setAction(saveToFile);
		menuFile.add(mntmSaveToFile);
		
		mntmClearWindow = new JMenuItem("Clear output window");
		mntmClearWindow.setFont(new Font("Dialog", Font.BOLD, 14));
		mntmClearWindow.addActionListener(clearWindow);
		menuFile.add(mntmClearWindow);
		
		mntmSettings = new JMenuItem("Settings");
		mntmSettings.setFont(new Font("Dialog", Font.BOLD, 14));
		mntmSettings.addActionListener(windowSetting);
		menuFile.add(mntmSettings);
		menuFile.add(mntmExit);
		
		FlowLayout fl_menuBar = new FlowLayout(FlowLayout.LEFT);
		fl_menuBar.setHgap(0);
		fl_menuBar.setAlignOnBaseline(true);
		menuBar.setLayout(fl_menuBar);
		frmMain.setJMenuBar(menuBar);
		
		menuAbout = new JMenu("About");
		menuAbout.setFont(new Font("Dialog", Font.BOLD, 14));
		menuBar.add(menuAbout);
		
		mntmAbout = new JMenuItem("About");
		mntmAbout.setFont(new Font("Dialog", Font.BOLD, 14));
		mntmAbout.addActionListener(aboutPopup);
		menuAbout.add(mntmAbout);
		
		scrollPane = new JScrollPane();
		frmMain.getContentPane().add(scrollPane, BorderLayout.CENTER);
		//Text area - output window
				textArea = new JTextArea();
				textArea.setEditable(false);
				textArea.setFont(new Font("Ubuntu", Font.PLAIN, 14));
				scrollPane.setViewportView(textArea);
		frmMain.getContentPane().add(SouthPanel, BorderLayout.SOUTH);
		SpringLayout sl_SouthPanel = new SpringLayout();
		sl_SouthPanel.putConstraint(SpringLayout.NORTH, scrollPaneSendText, 5, SpringLayout.NORTH, SouthPanel);
		sl_SouthPanel.putConstraint(SpringLayout.WEST, scrollPaneSendText, 5, SpringLayout.WEST, SouthPanel);
		SouthPanel.setLayout(sl_SouthPanel);
		
		buttonSendText = new JButton("Send");
		sl_SouthPanel.putConstraint(SpringLayout.EAST, scrollPaneSendText, -10, SpringLayout.WEST, buttonSendText);
		buttonSendText.setToolTipText("When connected, click to send text in textfield");
		sl_SouthPanel.putConstraint(SpringLayout.NORTH, buttonSendText, 9, SpringLayout.NORTH, SouthPanel);
		SouthPanel.add(buttonSendText);
		buttonSendText.addActionListener(sendText);
		
		btnSendFile = new JButton("Send File");
		sl_SouthPanel.putConstraint(SpringLayout.EAST, buttonSendText, -10, SpringLayout.WEST, btnSendFile);
		sl_SouthPanel.putConstraint(SpringLayout.EAST, btnSendFile, -10, SpringLayout.EAST, SouthPanel);
		btnSendFile.setToolTipText("Open a file selector window, and sends the selected file");
		sl_SouthPanel.putConstraint(SpringLayout.NORTH, btnSendFile, 9, SpringLayout.NORTH, SouthPanel);
		SouthPanel.add(btnSendFile);
		btnSendFile.setAction(sendFile);
		
		dashBoard = new JTextField();
		sl_SouthPanel.putConstraint(SpringLayout.NORTH, dashBoard, -23, SpringLayout.SOUTH, SouthPanel);
		sl_SouthPanel.putConstraint(SpringLayout.WEST, dashBoard, 5, SpringLayout.WEST, SouthPanel);
		sl_SouthPanel.putConstraint(SpringLayout.EAST, dashBoard, -5, SpringLayout.EAST, SouthPanel);
		dashBoard.setColumns(55);
		dashBoard.setEditable(false);
		SouthPanel.add(dashBoard);
		SouthPanel.setPreferredSize(new Dimension(540, 83));

		txtSendContent.setFont(UIManager.getFont("ComboBox.font"));
		txtSendContent.setToolTipText("Enter text string to send. Press ENTER to add <CR><LF>");
		txtSendContent.setRows(3);
		
		SouthPanel.add(scrollPaneSendText);
		
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setFont(new Font("Dialog", Font.BOLD, 12));
		frmMain.getContentPane().add(tabbedPane, BorderLayout.NORTH);
		
		ServerPanel = new JPanel();
		ServerPanel.setToolTipText("Use this tab to create a socket server");
		tabbedPane.addTab("Server", null, ServerPanel, "Use this tab to create a socket server");
		ServerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		btnCloseserver = new JButton("CloseServer");
		btnCloseserver.setFont(new Font("Dialog", Font.BOLD, 12));
		btnCloseserver.setToolTipText("Close active socket server");
		ServerPanel.add(btnCloseserver);
		btnCloseserver.setAction(actionClose);
		
		btnStartServer = new JButton("New button");
		btnStartServer.setFont(new Font("Dialog", Font.BOLD, 12));
		btnStartServer.setToolTipText("Start a socket server on the specified port..->");
		ServerPanel.add(btnStartServer);
		btnStartServer.setAction(actionStartServer);
		
		lblListenOnPort = new JLabel("Listen on port:");
		ServerPanel.add(lblListenOnPort);
		
		portSetting = new JTextField();
		portSetting.setToolTipText("Enter port number to listen on");
		portSetting.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		ServerPanel.add(portSetting);
		portSetting.setColumns(5);
		portSetting.setText("23");
		
		ClientPanel = new JPanel();
		ClientPanel.setToolTipText("Use this tab to connect to a socket server");
		tabbedPane.addTab("Client", null, ClientPanel, "Use this tab to connect to a server");
		
		lblServerIP = new JLabel("Server IP:");
		ClientPanel.add(lblServerIP);
		
		connIP = new JTextField();
		connIP.setToolTipText("Enter server IPv4 adress");
		ClientPanel.add(connIP);
		connIP.setColumns(10);
		
		lblServerPort = new JLabel("Port:");
		ClientPanel.add(lblServerPort);
		
		connPort = new JTextField();
		connPort.setToolTipText("Enter server port to connect to");
		ClientPanel.add(connPort);
		connPort.setColumns(5);
		
		btnConnectTo = new JButton("Connect");
		btnConnectTo.setAction(connectToServer);
		ClientPanel.add(btnConnectTo);
		
		btnDisconnect = new JButton("Disconnect");
		btnDisconnect.setAction(clientDisconnect);
		ClientPanel.add(btnDisconnect);
		//buttons setup
		showDisconnected();
		btnCloseserver.setEnabled(false);
		btnDisconnect.setEnabled(false);
		//add tab change listener
		tabbedPane.addChangeListener(tabChange);
		//try to read imported settings
		try {
			// XML properties despite the .txt name, read from the working directory; the Exit item
			// writes the same file.
			properties.loadFromXML(new FileInputStream("SST_settings.txt"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Overwrites the initial port text. The defaults apply when the settings file is missing
		// or unreadable, or a key is absent.
		portSetting.setText(properties.getProperty("serverport", "2300"));
		connPort.setText(properties.getProperty("clientport", "1025"));
		connIP.setText(properties.getProperty("clientip", "127.0.0.1"));
	}
	//Actions
	private class StartServer extends AbstractAction {
		private static final long serialVersionUID = 697195414734276359L;

		public StartServer() {
			putValue(NAME, "Start server");
			putValue(SHORT_DESCRIPTION, "Start a new server using entered port");
		}
		public void actionPerformed(ActionEvent e) {
			StartSocketServer startSocketServer = new StartSocketServer();
			startSocketServerThread = new Thread(startSocketServer);
			startSocketServerThread.start();
		}
	}
	private class ConnectToServer extends AbstractAction {
		private static final long serialVersionUID = -7785751332783386706L;
		private ConnectToServer() {
			putValue(NAME, "Connect");
			putValue(SHORT_DESCRIPTION, "Connect to entered server");
		}
		public void actionPerformed(ActionEvent arg0) {
			ClientConnect clientConnect = new ClientConnect();
			startSocketThread = new Thread(clientConnect);
			startSocketThread.start();
		}
	}
	private class StopServer extends AbstractAction {
		private static final long serialVersionUID = 907617909339325252L;

		public StopServer() {
			putValue(NAME, "Stop server");
			putValue(SHORT_DESCRIPTION, "Close active server");
		}
		public void actionPerformed(ActionEvent e) {
			closeServer();
		}
	}
	//Display Refresh Action
		ActionListener timerEvent = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Text is only pushed to the output area when its length has changed, so the area is
				// not reset every 100 ms when nothing new arrived. This also holds after the socket
				// closed, so data that arrived just before the close is shown. The length is taken
				// before the text, so what arrives in between is painted at the next tick.
				if(displayString.length() != displaylengthOLD) {
					displaylengthOLD = displayString.length();
					textArea.setText(displayString);
				}
				//handle temporary msg
				if(tempMsgRemain > 0) {
					dashBoard.setText(tempMsgString);
					tempMsgRemain--;
				}else {
					dashBoard.setText(permMsgString);
				}
				//reset title when no socket is open
				if(clientServerSocket == null && clientSocket == null && minServer == null)
					frmMain.setTitle("Simple Socket Tool v 0.4");
			}
		};
	private class SendText extends AbstractAction {
		private static final long serialVersionUID = 8301615952582943606L;
		public void actionPerformed(ActionEvent arg0) {
			// intSettings[0] == 1 means text mode; any other value sends hex. On receive, only 0
			// shows hex.
			if(intSettings[0] != 1) {//OK send message is HEX format
				// CR is dropped, LF becomes a space, and each space-separated token is parsed as
				// base 16, e.g. "0a ff" sends 0x0A 0xFF. The byte cast keeps only the low 8 bits,
				// so "1ff" also sends 0xFF. Spaces in a row count as one, as the hex check lets
				// two through.
				String[] strArray = txtSendContent.getText().replace("\r","").replace("\n"," ").split(" +");
				byte[] byteArray = new byte[strArray.length];
				for(int i = 0 ; i<strArray.length; i++) {
					byteArray[i] = (byte) (Integer.parseInt(strArray[i],16));
				}
				// The Send buttons are only enabled by showConnected, so socketSend has been set
				// by then. It belongs to whichever connection opened last.
				socketSend.write(byteArray, 0, byteArray.length);
				if(intSettings[1] == 1) {//OK add current string to conversation window mode is HEX format, but adjust for new line if necessary
					try {
						// A non-zero distance from the caret to the start of its row means the
						// output does not end on a new line, so CRLF is put before the echoed
						// text.
						if(Utilities.getRowStart(textArea, textArea.getCaretPosition()) - textArea.getCaretPosition() != 0) {
							displayString = displayString + "\r\n"+"S(HEX): "+txtSendContent.getText();
						}else
							displayString = displayString + "S(HEX): "+txtSendContent.getText();
						textArea.setText(displayString);
						//check again whether a new line is needed
						if(Utilities.getRowStart(textArea, textArea.getCaretPosition()) - textArea.getCaretPosition() != 0)
							displayString = displayString + "\r\n";
					} catch (BadLocationException e) {
						e.printStackTrace();
					}
				}
			}
			else {//message OK in TXT format
				socketSend.print(txtSendContent.getText());
				if(intSettings[1] == 1) {//OK add current string to conversation window, but adjust for new line if necessary
					try {
						if(Utilities.getRowStart(textArea, textArea.getCaretPosition()) - textArea.getCaretPosition() != 0) {
							displayString = displayString + "\r\n"+"S: "+txtSendContent.getText();
						}else
							displayString = displayString + "S: "+txtSendContent.getText();
						textArea.setText(displayString);
						//check again whether a new line is needed
						if(Utilities.getRowStart(textArea, textArea.getCaretPosition()) - textArea.getCaretPosition() != 0)
							displayString = displayString + "\r\n";
					} catch (BadLocationException e) {
						e.printStackTrace();
					}
				}
			}
			textArea.setText(displayString);
		}
	}
	//Methods
	//Start Socket server thread
	private class StartSocketServer implements Runnable {
		public void run() {
			//temporary integer
			int readInt = 0;
			//Try get port value
			serverport = Integer.parseInt(portSetting.getText());
			// The Start button's enabled state doubles as the run flag of the loop below;
			// closeServer re-enables it, and that is what ends this thread.
			btnStartServer.setEnabled(false);
			btnCloseserver.setEnabled(true);
			//start server
			while(!btnStartServer.isEnabled()) {
				readInt = 0;
				permMsgString = "Waiting for connection on port:" +serverport+" @ "+currentIP;
				frmMain.setTitle("Simple Socket Tool v 0.4" + " - " + "Server started..." );
				try {
					// A new ServerSocket is opened for every pass and closed after each client
					// leaves, so only one client is served at a time and the port is reopened for
					// the next one.
					minServer = new ServerSocket(serverport);
					// Blocks until a client connects. When closeServer closes minServer, accept
					// throws; the Start button is then already enabled, so no error dialog is
					// shown, clientServerSocket stays null and the loop breaks.
					clientServerSocket = minServer.accept();
					bufferReader = new BufferedInputStream(clientServerSocket.getInputStream());
					socketSend = new PrintStream(clientServerSocket.getOutputStream());
					//Avoiding client disconnections - keep connection alive
					clientServerSocket.setKeepAlive(true);
				}catch (IOException e) {
					if(btnStartServer.isEnabled() == false) {
						JOptionPane.showMessageDialog(frmMain, "Can't start server on port: " + serverport + "\n"+e.getMessage(), "Server error", JOptionPane.ERROR_MESSAGE);
						btnStartServer.setEnabled(true);
						btnCloseserver.setEnabled(false);
						permMsgString = "Server creation failed..:-(";
						e.printStackTrace();
					}
				}
				//no client connected - server failed or was closed
				if(clientServerSocket == null)
					break;
				//server ready
				permMsgString = "Connection done! Client: " + clientServerSocket.getRemoteSocketAddress();
				frmMain.setTitle("Simple Socket Tool v 0.4" + " - " + "Server to " + clientServerSocket.getRemoteSocketAddress().toString().substring(1));
				showConnected();
				//Read values while server operating server port
				while(readInt >= 0 && !clientServerSocket.isClosed()) {
					try {
						readInt = bufferReader.read();
						if(readInt >= 0) {//check if we have value to print
							// displayArray keeps the raw received bytes for Save to file.
							// displayString keeps the shown form, either hex pairs or characters.
							displayArray.add((byte)readInt);
							if(intSettings[0] == 0) {
								displayString = displayString + intToHexString(readInt).toUpperCase();
							} else {
								displayString = displayString + (char)readInt;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						readInt = -1;//a reset connection throws on every read
					}
				}
				permMsgString = "Client Disconnected";
				showDisconnected();
				System.out.println("Disconnected");
				synchronized(SimpleSocketTool.this) {//closeServer may be closing the same connection
					try {//closing open connection
						if(clientServerSocket != null) {
							// Input and output are shut down before closing, and the field is cleared
							// so the next pass and the timer see no open connection.
							clientServerSocket.shutdownInput();
							clientServerSocket.shutdownOutput();
							clientServerSocket.close();
							clientServerSocket = null;
						}
						if(minServer != null)
							minServer.close();
						//destroy server object and open up for new connections...
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Cleared so the timer's title reset and the next loop pass start from no server.
				minServer = null;
				frmMain.setTitle("Simple Socket Tool v 0.4");
			}
		}
	}
	//Client run connection thread
	private class ClientConnect implements Runnable {
		int readInt = 0;
		public void run() {
			try {//get value of IPadress and port and build connection
				clientSocket = new Socket(connIP.getText(),Integer.parseInt(connPort.getText()));
				clientSocket.setKeepAlive(true);
				// The client reads through an InputStreamReader in ISO-8859-1, which maps each byte
				// to the character of the same value, so read() returns the raw bytes as the server
				// side does.
				bufferReaderSocket = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.ISO_8859_1));
				socketSend = new PrintStream(clientSocket.getOutputStream());
				} catch (NumberFormatException e) {
			e.printStackTrace();
			permMsgString = "ServerIPadress format error!";
			JOptionPane.showMessageDialog(frmMain, "Server IP Adress format error!", "Connection error", JOptionPane.ERROR_MESSAGE);
		} catch (UnknownHostException e1) {
			JOptionPane.showMessageDialog(frmMain, "Unknown host!", "Connection error", JOptionPane.ERROR_MESSAGE);
			e1.printStackTrace();
		} catch (IOException e1) {
			JOptionPane.showMessageDialog(frmMain, "Can't connect to server!\n" + e1.getMessage(), "Connection error", JOptionPane.ERROR_MESSAGE);
			permMsgString = "Failed to connect to "+ connIP.getText() + ":" + connPort.getText();
			e1.printStackTrace();
		}
			//no socket was created - connection failed
			if (clientSocket == null)
				return;
			if (clientSocket.isConnected()) {//successfull check if client socket exists
				permMsgString = "Connected!";
				frmMain.setTitle("Simple Socket Tool v 0.4" + " - " + "Client to " + clientSocket.getRemoteSocketAddress().toString().substring(1));
				showConnected();
				btnConnectTo.setEnabled(false);
				btnDisconnect.setEnabled(true);
			}
			//Read socket stream while connected, an add characters to display
			while(readInt >= 0 && !clientSocket.isClosed()) {
				try {
					readInt = bufferReaderSocket.read();
					if(readInt >= 0) {
						displayArray.add((byte)readInt);
						if(intSettings[0] == 0) {//RX in HEX mode activated
							displayString = displayString + intToHexString(readInt).toUpperCase();
						} else {
							displayString = displayString + (char)readInt;
						}
						System.out.println(String.valueOf(displayArray.size()));
					}
				} catch (IOException e) {
					e.printStackTrace();
					readInt = -1;//a reset connection throws on every read
				}
			}
			permMsgString = "Server closed connection";
			frmMain.setTitle("Simple Socket Tool v 0.4");
			clientDisconnectMethod();
			}
	}
	//Client disconnect function
		private class ClientDisconnect extends AbstractAction {
		private static final long serialVersionUID = 8301615952582943606L;

		public ClientDisconnect() {//create/set Action name
			putValue(NAME, "Disconnect");
			putValue(SHORT_DESCRIPTION, "Disconnect from server");
		}
		public void actionPerformed(ActionEvent arg0) {
			clientDisconnectMethod();
		}
	}
	//Send file thread class
	private class SendFile extends AbstractAction {
		private static final long serialVersionUID = -1223126742843943280L;

		public SendFile() {
			//create a name and description
			putValue(NAME, "Send File");
			putValue(SHORT_DESCRIPTION, "Select and send a file");
		}
		public void actionPerformed(ActionEvent arg0) {
			SendFileThread sendFileThread = new SendFileThread();
			sendFileTh = new Thread(sendFileThread);
			sendFileTh.start();
		}
	}
	private class SendFileThread implements Runnable {
		public void run() {
			
			int returnVal = fileChooser.showOpenDialog(btnSendFile);
			int i = 0;
			int sentbytes = 0;
			String fileName = "";
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				File selFile = fileChooser.getSelectedFile();
				fileName = selFile.getName();
				try {//read and send file value
					FileInputStream fin = new FileInputStream(selFile.getAbsolutePath());
					// Sends one byte at a time and updates the dashboard text with the running
					// count, which the timer then shows.
					while((i=fin.read()) != -1) {
						socketSend.write(i);
						sentbytes++;
						permMsgString = "Sending " + fileName + ", sent " + Integer.toString(sentbytes) + " Bytes...";
					}
					fin.close();
					permMsgString = permMsgString + " DONE!";
				} catch (FileNotFoundException e) {
					JOptionPane.showMessageDialog(frmMain, "Can't find file!\n" + e.getMessage(), "File transfer error", JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
				} catch (IOException e) {
					JOptionPane.showMessageDialog(frmMain, "Can't send file!\n" + e.getMessage(), "File transfer error", JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
				}
				//Display file in output window
				FileInputStream sstream = null;
				try {
					sstream = new FileInputStream(selFile.getAbsolutePath());
					System.out.println("File Opened");
					byte[] fileByte = sstream.readAllBytes();
					System.out.println("Byte array created");
					String fileRead = new String(fileByte);
					System.out.println("Temp string created");
					sstream.close();
					// The file is read a second time just to show it. new String decodes with the
					// platform default charset, and displayArray is not updated, so Save to file
					// leaves these bytes out.
					displayString = displayString + fileRead;
					System.out.println("DisplayString updated");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	//Exit window action class
	private class ExitWindow extends AbstractAction {
		private static final long serialVersionUID = -4580945248258333263L;

		public void actionPerformed(ActionEvent arg0) {
			closeServer();
			//add server port into properties
			properties.setProperty("serverport", portSetting.getText());
			properties.setProperty("clientport", connPort.getText());
			properties.setProperty("clientip", connIP.getText());
			try {
				properties.storeToXML(new FileOutputStream("SST_settings.txt"), "Simple Socket Tool settings");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Exits with status 0 after the port and address fields have been stored.
			System.exit(0);
		}
	}
	//About popup class
	private class AboutPopup extends AbstractAction {
		private static final long serialVersionUID = -1893626970505193966L;

		public void actionPerformed(ActionEvent arg0) {
			JOptionPane.showMessageDialog(frmMain, "Simple Socket Tool v0.4\nCreated by Jane Doe 2021\njane.doe@mail.example\nhttps://sockettool.example/\n\nRequires >=Java 8", "About", JOptionPane.INFORMATION_MESSAGE, logoIcon);
		}
	}
	//Save output window text to file action class
	private class SaveToFile extends AbstractAction {
		private static final long serialVersionUID = -7388345114495489187L;

		public SaveToFile() {
			//assign a name and description to the action
			putValue(NAME, "Save to file");
			putValue(SHORT_DESCRIPTION, "Save conversation window content to a file");
		}
		public void actionPerformed(ActionEvent arg0) {
			int returnVal = fileChooser.showSaveDialog(mntmSaveToFile);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				File selFile = fileChooser.getSelectedFile();

				try {
					OutputStream fileWrite = new FileOutputStream(selFile);
					// Only received bytes are saved. Echoed sent text and echoed file content live
					// only in displayString.
					Byte[] writeByte = new Byte[displayArray.size()];
					writeByte = displayArray.toArray(writeByte);
					byte[] writeBytePrim = tobyteArray(writeByte);
					fileWrite.write(writeBytePrim, 0, writeBytePrim.length);
					fileWrite.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}
	//Clear Output window + Array action class
		private class ClearWindow extends AbstractAction {
			private static final long serialVersionUID = 3888641386235198393L;

			public void actionPerformed(ActionEvent arg0) {
				displayString = "";
				textArea.setText(displayString);
				displayArray.clear();
			}
		}
		//Action open settings window
		private class WindowSetting extends AbstractAction {
			private static final long serialVersionUID = 6020367126865631208L;

			  public void actionPerformed(ActionEvent arg0) {
				SSTsettingWindow.CreateSettingsWindow(window);
			}
		}
	//Methods
		private synchronized void closeServer() {
			//restore start and close buttons
			showDisconnected();
			btnStartServer.setEnabled(true);
			btnCloseserver.setEnabled(false);
			permMsgString = "Server terminated..";
			try {
				if(startSocketServerThread != null) {
					if(clientServerSocket != null) {
						clientServerSocket.shutdownInput();
						clientServerSocket.shutdownOutput();
						clientServerSocket.close();
						clientServerSocket = null;
					}
					if(minServer != null) {
						minServer.close();
					}
					//destroy server object and open up for new connections...
					minServer = null;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
		private void showConnected() {
			//enable TX buttons
			buttonSendText.setEnabled(true);
			btnSendFile.setEnabled(true);
		}
		private void showDisconnected() {
			//disable TX
			buttonSendText.setEnabled(false);
			btnSendFile.setEnabled(false);
		}
		/**
		 * Connection state and buttons are only reset when the socket actually reports closed;
		 * otherwise the client stays marked as connected.
		 */
		private synchronized void clientDisconnectMethod() {
			if(clientSocket != null) {//disconnect client socket
				try {
					bufferReaderSocket = null;
					clientSocket.shutdownInput();
					clientSocket.shutdownOutput();
					clientSocket.close();
				} catch (IOException e) {
					JOptionPane.showMessageDialog(frmMain, "Close action failed!\n" + e.getMessage(), "Disconnect error", JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
				}
				if(clientSocket.isClosed()) {//proceeds if client socket closing was successfull
					permMsgString = "Disconnected!";
					clientSocket = null;
					showDisconnected();
					btnConnectTo.setEnabled(true);
					btnDisconnect.setEnabled(false);
				}
			}
		}
		//Tab Change Press Listener - warning msg handler
		private class tabChangeListener implements ChangeListener {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				// Tab index 0 is Server and 1 is Client. An enabled Close button means a server is
				// running. Declining the dialog selects the previous tab again.
				if(tabbedPane.getSelectedIndex() == 1 && btnCloseserver.isEnabled() == true) {//Disconnect server when change to client tab...
					if(JOptionPane.showConfirmDialog(frmMain, "Switching to client mode will stop current server - proceed?","WARNING",JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						closeServer();
						showDisconnected();
					}
					else
						tabbedPane.setSelectedIndex(0);
				}
				if(tabbedPane.getSelectedIndex() == 0 && btnDisconnect.isEnabled() == true) {
					if(JOptionPane.showConfirmDialog(frmMain, "Switching to Server mode will disconnect current client connection - proceed?", "WARNING", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						clientDisconnectMethod();
						showDisconnected();
					}
					else
						tabbedPane.setSelectedIndex(1);	
				}
			}
		}
		/**
		 * Unboxes each element. The result has the same length and order as the input.
		 */
		byte[] tobyteArray(Byte[] oBytes) {
		    byte[] bytes = new byte[oBytes.length];
		    for(int i = 0; i < oBytes.length; i++) {
		        bytes[i] = oBytes[i];
		    }
		    return bytes;
		}
		/**
		 * Pads to two hex digits plus a trailing space, e.g. 10 gives "0a " and 200 gives "c8 ".
		 * Callers upper-case the result. Values above 255 give more than two digits.
		 */
		String intToHexString(int i) {
			String s = "";
			if(i>15) {
				s = Integer.toHexString(i) + " ";
			} else {
				s = "0"+ Integer.toHexString(i) + " ";
			}
			return s;
		}
	/**
	 * Checks the send field against the "hh hh hh" layout. Counting characters from 1, every third
	 * one must be a space and the others hex digits, e.g. "0a ff" passes and "a ff" fails because
	 * its second character is a space.
	 */
	public class HexInputTextfield implements CaretListener {//Caret listener to check hex format on text field
		public void caretUpdate(CaretEvent arg0) {
			int stringpointer = 1;
			hexFormatFail = false;//reset format detection boolean
			if(!txtSendContent.getText().isEmpty()) {
				String contentNoCRLF = txtSendContent.getText().replace("\r","").replace("\n"," ");//remove CR, turn LF into space
				// Each run of two spaces is cut to one, but only once, so three spaces become two
				// and still fail the check.
				contentNoCRLF = contentNoCRLF.toLowerCase().replace("  "," ");
				while(stringpointer <= contentNoCRLF.length()) {
					if(stringpointer%3 > 0) {//check to see if field is a digit
						if((contentNoCRLF.substring(stringpointer-1, stringpointer).matches("[0-9a-f]")) == false) {//check for number
							hexFormatFail = true;
						}
					}
					if(stringpointer%3 == 0){//check to see if field is a white space
						if((contentNoCRLF.substring(stringpointer-1, stringpointer).matches(" ")) == false) {
							hexFormatFail = true;
						}
					}
					stringpointer++;
				}
				if(hexFormatFail) {//signal incorrect format
					dispTempMes("Send text field incorrect formatted for HEX mode, use byte HEX digits with [space] between", 5000);
					txtSendContent.setBackground(Color.RED);
				}else {
					txtSendContent.setBackground(Color.WHITE);
					// A zero time clears a pending warning at the next tick.
					dispTempMes("", 0);
				}
			}else {
				//empty field, reset to white
				txtSendContent.setBackground(Color.WHITE);
				dispTempMes("", 0);
			}
		}
	}
	//Display temporary msg method
	private void dispTempMes(String msg, int time) {
		tempMsgString = msg;
		tempMsgRemain = time;
	}
}
