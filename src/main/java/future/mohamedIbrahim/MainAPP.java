/*
 * Runs the monitor screen. setup lays out three DataPlotters on the left four fifths, five
 * DataAreas on the right and bottom, image buttons, and a Socket.IO client. Serial lines from the
 * device reach parseMessage. ECG goes through a filter and a QRS detector into plots, a buffer and
 * readouts; PPG goes into its plot and buffer; SpO2 and temperature go into readouts. Each draw
 * renders everything and, while started and connected, emits the buffered samples and readouts as
 * one JSON message, then empties the buffers. sendData, addECGValue and addPPGValue are
 * synchronized, so a send and clear cannot interleave with an append.
 */
package future.mohamedIbrahim;

import g4p_controls.GEvent;
import g4p_controls.GImageButton;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import osea.OSEAFactory;
import osea.detection.QRSDetector2;

import processing.core.PApplet;
import processing.core.PImage;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.serial.Serial;

/**
 * The MainAPP is the starting point program class.
 * It responsible for initializing and rendering all the required areas 
 * in the graphical user interface.
 * 
 */

public class MainAPP extends PApplet {
	
	// =======================================
	// 			SIGNALS PROCESSING DATA
	// =======================================
	QRSDetector2 qrsDetector;
	/**
	 * Two separate detector instances: signalFilter only uses filterData, while qrsDetector only
	 * runs QRSDet on the already filtered values.
	 */
	QRSDetector2 signalFilter;

	/**
	 * currentSample counts ECG samples received; last_QRS_Detection holds the sample index of the
	 * latest detected beat.
	 */
	long currentSample = 0;
	long ptDataIndex = 0;

	DataPlotter heartPlotter;
	DataPlotter qrsPlotter;
	DataPlotter ppgPlotter;

	final int FS = 250;  // Sampling rate of ECG signal

	// =======================================
	// 			HEART RATE DATA
	// =======================================
	int heartRate = 0;
	int peaks = 0;
	/**
	 * last_QRS_MilliS is a millis() timestamp, while last_HR_set is in whole seconds.
	 */
	long last_QRS_Detection = 0;
	long last_QRS_MilliS = 0;
	int last_rrInterval = 0;
	int rrInterval = 0;
	int hrv = 0;	
	long last_HR_set = 0;

	// =======================================
	// 			USER INTERFACE VARIABLES
	// =======================================

	// DATA AREA
	DataArea tempArea;
	DataArea heartRateArea;
	DataArea oxiArea;
	DataArea rrIntervalArea;
	DataArea hrvArea;

	// BUTTONS
	GImageButton startBTN;
	GImageButton pauseBTN;
	GImageButton resetBTN;
	GImageButton shutdownBTN;

	/**
	 * Each button gets the same file in every slot, so it shows one image in all its states.
	 */
	String[] startFNames = { "img/play.png","img/play.png","img/play.png"};
	String[] pauseFNames = { "img/pause.png", "img/pause.png", "img/pause.png"};
	String[] resetFNames = { "img/restart.png", "img/restart.png", "img/restart.png"};
	String[] shutdownFNames = { "img/shutdown.png", "img/shutdown.png", "img/shutdown.png"};

	PImage connectedIMG;
	PImage disconnectedIMG;

	boolean isConnected = false;
	boolean isWorking = false;

	int heartRateDeviceStatus;
	int heartRateConnectingStatus;
	int ecgElectrodesConnectingStatus;

	String portName = "/dev/ttyUSB0";
	Serial myPort;

	Socket socket;

	ArrayList<Integer> ecgBuffer = new ArrayList<Integer>();
	ArrayList<Integer> ppgBuffer = new ArrayList<Integer>();

	@Override
	public void setup() {
		frameRate(24);

		println("=======================================================");
		println("        Patient Monitor V1.0.0 by Vital Team           ");
		println("=======================================================");

		// Initialize the qrsDetector with FS by passing it to the static OSEAFactory
		qrsDetector = OSEAFactory.createQRSDetector2(FS);
		signalFilter = OSEAFactory.createQRSDetector2(FS);

		// Instantiate different plots for different data source types
		heartPlotter = new DataPlotter(this, "ECG",0,0,width*4/5,height/4);
		heartPlotter.setColor(0xffD00924);

		qrsPlotter = new DataPlotter(this,"QRS Detector",0,height/4,width*4/5,height/4);
		qrsPlotter.setColor(0xffD00924);

		ppgPlotter = new DataPlotter(this,"PPG",0,height/2,width*4/5,height/4);
		ppgPlotter.setColor(0xffFFFFFF);

		// Instantiate different data areas
		heartRateArea = new DataArea(this, "Heart Rate",width*4/5,0,width/5,height/4);
		heartRateArea.setTextColor(0xffA40E4C);
		heartRateArea.setSymbol("BPM");
		
		tempArea = new DataArea(this, "Temperature",width*4/5,height/4,width/5,height/4);
		tempArea.setTextColor(0xff075889);
		tempArea.setSymbol("\u00B0"+"C");

		oxiArea = new DataArea(this, "SpO2",width*4/5,height/2,width/5,height/4);
		oxiArea.setTextColor(0xffFF0F00);
		oxiArea.setSymbol("%");

		rrIntervalArea = new DataArea(this, "RR Interval",width*3/5,height*3/4,width/5,height/4);
		rrIntervalArea.setTextColor(0xff10CAC5);
		rrIntervalArea.setSymbol("R-R");
		
		hrvArea = new DataArea(this, "HRV",width*4/5,height*3/4,width/5,height/4);
		hrvArea.setTextColor(0xff10CAC5);
		hrvArea.setSymbol("HRV");

		// Start and pause share one position; only one of them is visible and enabled at a time.
		startBTN = new GImageButton(this, 5, height*4/5, 60, 60, startFNames );
		pauseBTN = new GImageButton(this, 5, height*4/5, 60, 60, pauseFNames );
		pauseBTN.setVisible(false);
		pauseBTN.setEnabled(false);

		resetBTN = new GImageButton(this, 100, height*4/5, 60, 60, resetFNames );

		shutdownBTN = new GImageButton(this, 200, height*4/5, 60, 60, shutdownFNames );

		connectedIMG = loadImage("img/wifi.png");
		disconnectedIMG = loadImage("img/wifi-off.png");

		try {
			// The server URI comes from the monitor.server system property, with a built-in
			// default.
			socket = IO.socket(System.getProperty("monitor.server", "https://monitor-server.example?token=YOUR_TOKEN"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				// Registers this device with the server and sets isConnected, which draw reads for
				// the icon and for sending.
				socket.emit("add device", "arduino uno"); // add device to the server
				System.out.println("connected");
				isConnected = true;
			}

		}).on("toggle pin", new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				String pin = String.valueOf(args[0]);
				// A pin value containing a line break is dropped, so each write stays one
				// "toggle:<pin>" line on the serial link.
				if(pin.indexOf('\n') >= 0 || pin.indexOf('\r') >= 0) return;
				// Nothing is written before Start has opened a port.
				if(myPort == null) return;
				myPort.write("toggle:"+pin+"\n");
				println("toggle:"+pin);
			}

		}).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				System.out.println("disconnected");
				isConnected = false;
			}
		});

		socket.connect();

	}

	@Override
	public void draw() {
		// Clears the previous frame, since every element is redrawn from scratch.
		background(5);

		heartPlotter.Draw();
		qrsPlotter.Draw();
		ppgPlotter.Draw();

		tempArea.Draw();
		heartRateArea.Draw();
		oxiArea.Draw();
		rrIntervalArea.Draw();
		hrvArea.Draw();

		// Draw title text
		textSize(32);
		fill(0xff075889);
		textAlign(CENTER,BOTTOM);
		text("Future Monitor",width/2,height);

		// Draw FPS text
		textSize(18);
		fill(0xffF9E70C);
		textAlign(RIGHT,BOTTOM);
		text("FPS: " + frameRate,width,height);

		imageMode(CENTER);
		if(isConnected) {
			image(connectedIMG, connectedIMG.width/2+5, height - connectedIMG.height/2);
		}else {
			image(disconnectedIMG, disconnectedIMG.width/2+5, height - disconnectedIMG.height/2);
		}

		// Data is only sent when both flags are set.
		if(isWorking & isConnected)
		{
			sendData();
		}		
	}	

	private synchronized void sendData() {
		JSONObject jsonMessage = generateJsonData();
		socket.emit("heart message", jsonMessage);
		// Clearing after the emit makes each message carry only the samples since the previous
		// frame, e.g. 250 samples/s at 24 frames/s is about 10 ECG samples per message.
		ecgBuffer.clear();
		ppgBuffer.clear();
	}

	public JSONObject generateJsonData() {
		JSONObject contianer = new JSONObject();
		contianer.setLong("SamplesTime", System.currentTimeMillis());
		// The readouts are stored as strings and parsed here; before any reading arrives, getData
		// supplies "0".
		contianer.setDouble("temp", Double.parseDouble(tempArea.getData()));
		contianer.setInt("HR", Integer.parseInt(heartRateArea.getData()));
		contianer.setInt("SpO2", Integer.parseInt(oxiArea.getData()));
		JSONArray jsonDataArray = new JSONArray();
		for(int i = 0; i < ecgBuffer.size();i++) 
		{
			jsonDataArray.append(ecgBuffer.get(i));
		}
		contianer.setJSONArray("ECG", jsonDataArray);


		jsonDataArray = new JSONArray();
		for(int i = 0; i < ppgBuffer.size();i++) 
		{
			jsonDataArray.append(ppgBuffer.get(i));
		}
		contianer.setJSONArray("PPG", jsonDataArray);
		return contianer;
	}

	/**
	 * The buttons dispatch their clicks here; each branch is chosen by comparing the button
	 * reference.
	 */
	public void handleButtonEvents(GImageButton button, GEvent event) { 
		if(button == startBTN) 
		{
			if(!isWorking)
			{
				try {
					// If opening the port fails, the message is printed and the UI still switches
					// to the working state.
					myPort = new Serial(this,portName,500000); // serial baud rate speed
				}catch(RuntimeException e) {
					System.out.println(e.getLocalizedMessage());
				}
				isWorking = true;
				startBTN.setVisible(false);
				startBTN.setEnabled(false);
				pauseBTN.setVisible(true);
				pauseBTN.setEnabled(true);
				println("working");
			}
		}else if(button == pauseBTN) 
		{
			if(myPort != null) myPort.stop();
			pauseBTN.setVisible(false);
			pauseBTN.setEnabled(false);
			startBTN.setVisible(true);
			startBTN.setEnabled(true);
			isWorking = false;
			println("stoped");
		}else if(button == resetBTN) 
		{				
			if(myPort != null) {
				myPort.stop();
			}
			restartApplication();
		}else if(button == shutdownBTN) {
			try {
				Runtime.getRuntime().exec("sudo shutdown now");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void restartApplication(){
		StringBuilder cmd = new StringBuilder();
		// The java executable is located under the running JVM's java.home.
		cmd.append(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java ");

		cmd.append("-jar ");
		cmd.append("/home/pi/Desktop/monitor.jar");
				
		try {
			Runtime.getRuntime().exec(cmd.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		println("restart");

		// The new process is started first; the short delay comes before this one exits.
		delay(500);
		exit();
	}

	/**
	 * Processing's serial library calls this when bytes arrive; readStringUntil yields null until
	 * a full line is buffered.
	 */
	public void serialEvent(Serial myPort) {
		if(myPort.available()>0) {
			String msg = myPort.readStringUntil('\n');			
			if(msg != null) parseMessage(msg.trim());
		}
	}

	// Device messages have the form TYPE:VALUE[:VALUE]
	private void parseMessage(String msg)
	{
		// e.g. "ECG:512" splits to ["ECG", "512"], and "C:HR:1" sets the heart rate connecting
		// status to 1.
		String[] params = msg.split(":");

		if(params.length > 0)
			switch(params[0])
			{
			case "ECG":
				if(params.length > 1)
				{
					try {
						addECGValue(Integer.parseInt(params[1].trim()));
					}catch(Exception e) {
						
					}					
				}
				break;
			case "PPG":
				if(params.length > 1)
				{
					try {
						final float val = Float.parseFloat(params[1].trim());
						// PPG arrives as a float, is scaled by 4 and truncated, e.g. "PPG:1.7"
						// gives 6.8, stored as 6.
						addPPGValue((int)(4*val));
					}catch(Exception e) {
						
					}
				}
				break;
			case "SpO2":
				if(params.length > 1) setSpO2(params[1].trim());
				break;
			case "Temp":
				if(params.length > 1) setTemperature(params[1].trim());
				break;
			case "D":
				if(params.length > 2 && params[1].equals("HeartRate")) {
					setHeartRateDeviceStatus(Integer.parseInt(params[2]));
				}
				break;
			case "C":
				if(params.length > 2) {
					if(params[1].equals("HR")) {
						setHeartRateConnectingStatus(Integer.parseInt(params[2]));
					}
					if(params[1].equals("ECG")) {
						setECGElectrodesConnectingStatus(Integer.parseInt(params[2]));
					}
				}

				break;

			default:
			}
	}

	private synchronized void addPPGValue(int value) {
		ppgBuffer.add(value);
		ppgPlotter.addData(value);		
	}

	private void setSpO2(String spo2) {
		oxiArea.setData(spo2);
	}

	private void setTemperature(String temp) {
		tempArea.setData(temp); 
	}

	private void setECGElectrodesConnectingStatus(int i) {
		ecgElectrodesConnectingStatus = i;
		println("ECG electrodes connecting status: "+i);
	}

	private void setHeartRateConnectingStatus(int i) {
		heartRateConnectingStatus = i;
		println("heart rate connecting status: "+i);
	}

	private void setHeartRateDeviceStatus(int i) {
		heartRateDeviceStatus = i;
		println("heart rate device status: "+i);
	}

	private synchronized void addECGValue(int value) 
	{
		// Filter the input data point
		int filterValue = signalFilter.filterData(value);
		ecgBuffer.add(filterValue);
		heartPlotter.addData(filterValue);

		//=======QRS_DETECTOR===== //
		// Invoke QRS detector and getting ptData array
		int result = qrsDetector.QRSDet(filterValue);
		// A nonzero result is how many samples ago the detected beat occurred, so its index is
		// currentSample - result.
		if(result != 0) // If peak detected
		{
			// Zeros back-fill the gap since the previous beat, so qrsPlotter gets one value per
			// sample. e.g. last detection 100, currentSample 400, result 50: zeros for samples 101
			// to 349, then a 1 for sample 350.
			for(long i = last_QRS_Detection + 1; i < currentSample - result;i++) {
				setPTData(0);
			}

			setPTData(1);			
			last_QRS_Detection = currentSample - result;
		}
		currentSample++;
	}

	private void setPTData(int value)
	{
		qrsPlotter.addData(value);
		// Whole seconds since the sketch started.
		long currentSec = millis()/1000;
		// Every ten seconds, the counted peaks are converted to beats per minute, e.g. 12
		// peaks times 6 gives 72 BPM; then the count restarts.
		if(abs(currentSec - last_HR_set) >= 10) 
		{
			heartRate = peaks*6;
			heartRateArea.setData(heartRate); // peaks in 10 sec * 6 = BPM
			last_HR_set = currentSec;
			peaks = 0;
		}
		
		if(value == 1) {
			peaks++;
			long currentMillis = millis();
			// The RR interval is wall-clock milliseconds between processing two peaks. The first
			// peak measures from 0, which is the sketch start.
			rrInterval = (int) abs(currentMillis - last_QRS_MilliS);
			last_QRS_MilliS = currentMillis;
			
			rrIntervalArea.setData(String.valueOf(rrInterval));
			
			// HRV here is the change between successive RR intervals, e.g. 800 then 760 ms gives
			// -40.
			hrv = rrInterval - last_rrInterval;
			last_rrInterval = rrInterval;
			
			hrvArea.setData(hrv);
		}	
	}

	@Override
	public void settings() {
	    // settings runs before setup, so width and height are already full-screen when setup
	    // computes the layout.
	    fullScreen();
	}

	public static void main(String[] args) {
		// Extra command-line arguments are appended after the sketch class name, so they reach the
		// sketch.
		String[] appletArgs = new String[] {"--present", "--window-color=#666666", "--stop-color=#cccccc", "future.mohamedIbrahim.MainAPP" };
		if (args != null) {
			PApplet.main(PApplet.concat(appletArgs, args));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
