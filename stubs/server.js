// Stand-in for the monitor server: takes the monitors' "add device" and "heart message" and prints
// them, and sends each pin typed on standard input to every monitor as "toggle pin".
const { Server } = require('socket.io');

const port = Number(process.env.PORT) || 3000;
const io = new Server(port);

io.on('connection', (socket) => {
	socket.on('add device', (name) => console.log('add device', name, socket.handshake.query.token));
	// The monitor sends each message as JSON text.
	socket.on('heart message', (message) => console.log('heart message', JSON.stringify(JSON.parse(message))));
});

require('readline').createInterface({ input: process.stdin }).on('line', (pin) => io.emit('toggle pin', pin));
console.log('monitor server listening on port ' + port);
