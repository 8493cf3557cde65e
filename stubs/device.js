// Stand-in for the sensor board: a pseudo-terminal at /dev/ttyUSB0 (made with socat, as root) that
// streams, while the monitor has it open, a synthetic heartbeat at the rate given on the command
// line (default 72 BPM) as ECG and PPG lines 250 times a second, SpO2 and Temp once a second and
// the three status lines once at the start; it prints each line the monitor writes to it.
const { spawn } = require('child_process');

const bpm = Number(process.argv[2]) || 72;
const rate = 250;

function signals(n) {
	const t = n / rate;
	const beat = (t % (60 / bpm)) - 0.2; // seconds from the R peak
	const ecg = 512 + 15 * Math.sin(2 * Math.PI * 0.25 * t)
		+ 400 * Math.exp(-((beat / 0.012) ** 2)) + 60 * Math.exp(-(((beat - 0.25) / 0.05) ** 2));
	const ppg = 12 + 8 * Math.exp(-(((beat - 0.15) / 0.1) ** 2));
	return ['ECG:' + Math.round(ecg), 'PPG:' + ppg.toFixed(2)];
}

function board() {
	const socat = spawn('socat', ['-d', '-d', 'pty,link=/dev/ttyUSB0,raw,echo=0,wait-slave', '-']);
	let timer;
	socat.stderr.on('data', (text) => {
		if (/starting data transfer/.test(text)) {
			const started = Date.now();
			let sent = 0;
			socat.stdin.write('D:HeartRate:1\nC:HR:1\nC:ECG:1\n');
			timer = setInterval(() => {
				const due = Math.floor((Date.now() - started) * rate / 1000);
				const lines = [];
				for (; sent < due; sent++) {
					lines.push(...signals(sent));
					if (sent % rate === 0) {
						lines.push('SpO2:' + (96 + Math.round(Math.random() * 3)), 'Temp:' + (36.5 + Math.random() * 0.4).toFixed(1));
					}
				}
				socat.stdin.write(lines.map((line) => line + '\n').join(''));
			}, 20);
		}
		if (/at EOF/.test(text)) socat.kill(); // the monitor closed the port
		if (/ E /.test(text)) process.stderr.write(text);
	});
	socat.stdin.on('error', () => {}); // the port closed while a write was on its way
	socat.stdout.on('data', (text) => process.stdout.write(text));
	socat.on('exit', (code) => {
		clearInterval(timer);
		if (timer) board(); // ready for the next time the monitor opens the port
		else process.exit(code);
	});
}

board();
console.log('board on /dev/ttyUSB0 at ' + bpm + ' BPM');
