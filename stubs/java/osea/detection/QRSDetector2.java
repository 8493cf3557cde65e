// Stand-in for OSEA (open source ECG analysis), which no registry serves: an ECG band-pass filter
// and a QRS detector (slope, integration window, adaptive threshold, refractory period) at a given
// sample rate, with only the members MainAPP uses.
package osea.detection;

public class QRSDetector2 {

	private final int rate;

	// filterData: a first-order high-pass near 0.5 Hz takes out the baseline wander, then a moving
	// average over 20 ms takes out high-frequency noise and mains hum.
	private final double highPassPole;
	private double lastInput = Double.NaN;
	private double highPassed;
	private final double[] smoothing;
	private double smoothingSum;
	private int smoothingPos;

	// QRSDet: the squared slope of the input summed over a 150 ms window; each local maximum of that
	// sum is a QRS complex when it passes the threshold outside the refractory period.
	private final int[] recent;
	private final double[] squaredSlopes;
	private double integral, lastIntegral, beforeLastIntegral;
	private final int slopeSpan, refractory;
	private long sample = 0;
	private long lastBeat = Long.MIN_VALUE / 2;
	private long learnUntil;
	private double signalPeak, noisePeak;

	public QRSDetector2(int sampleRate) {
		rate = sampleRate;
		highPassPole = 1 - 2 * Math.PI * 0.5 / rate;
		smoothing = new double[Math.max(1, rate / 50)];
		recent = new int[rate];
		squaredSlopes = new double[Math.max(1, rate * 15 / 100)];
		slopeSpan = Math.max(1, rate / 125);
		refractory = rate / 5;
		learnUntil = 2 * rate;
	}

	/** Returns the band-passed sample. */
	public int filterData(int input) {
		if(Double.isNaN(lastInput)) lastInput = input;
		highPassed = highPassPole * (highPassed + input - lastInput);
		lastInput = input;
		smoothingSum += highPassed - smoothing[smoothingPos];
		smoothing[smoothingPos] = highPassed;
		smoothingPos = (smoothingPos + 1) % smoothing.length;
		return (int) Math.round(smoothingSum / smoothing.length);
	}

	/**
	 * Returns 0, or, when a QRS complex is found, how many samples before this one its R peak was.
	 * The first two seconds, and two seconds after three without a beat, learn the signal's level.
	 */
	public int QRSDet(int input) {
		long now = sample++;
		recent[(int) (now % rate)] = input;
		double slope = input - recent[(int) ((now + rate - slopeSpan) % rate)];
		int slot = (int) (now % squaredSlopes.length);
		integral += slope * slope - squaredSlopes[slot];
		squaredSlopes[slot] = slope * slope;

		int delay = 0;
		if(lastIntegral > beforeLastIntegral && lastIntegral >= integral) {
			delay = peak(lastIntegral, now - 1, now);
		}
		beforeLastIntegral = lastIntegral;
		lastIntegral = integral;
		if(now >= learnUntil && now - Math.max(lastBeat, learnUntil) > 3 * rate) {
			learnUntil = now + 2 * rate;
			signalPeak = noisePeak = 0;
		}
		return delay;
	}

	private int peak(double value, long at, long now) {
		if(at < learnUntil) {
			signalPeak = Math.max(signalPeak, value);
			return 0;
		}
		if(at - lastBeat <= refractory) return 0;
		if(value <= noisePeak + 0.25 * (signalPeak - noisePeak)) {
			noisePeak = 0.125 * value + 0.875 * noisePeak;
			return 0;
		}
		signalPeak = 0.125 * value + 0.875 * signalPeak;
		// The R peak is the largest deflection within the window that led to this maximum.
		long r = at;
		for(long i = at; i > at - squaredSlopes.length && i > now - rate; i--) {
			if(Math.abs(recent[(int) (i % rate)]) > Math.abs(recent[(int) (r % rate)])) r = i;
		}
		lastBeat = r;
		return (int) (now - r);
	}
}
