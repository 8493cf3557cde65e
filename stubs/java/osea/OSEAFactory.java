// Stand-in for OSEA (open source ECG analysis), which no registry serves: makes the detector
// MainAPP uses.
package osea;

import osea.detection.QRSDetector2;

public class OSEAFactory {

	public static QRSDetector2 createQRSDetector2(int sampleRate) {
		return new QRSDetector2(sampleRate);
	}
}
