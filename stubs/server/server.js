// Stand-in for the gate backend, which can't be had here: the socket.io signalling server of app-to-app calls
// (path /app-to-app-call) and POST /notification/response. It prints every event and request it gets as one
// JSON line. Port: first argument, else PORT, else 3000; 0 picks a free one. Listens on 127.0.0.1 only.
const http = require('http');
const { Server } = require('socket.io');

const calls = new Map(); // callId -> { creator, joiner } socket ids
const responses = []; // recorded visitor decisions

function log(event, token, data) {
  console.log(JSON.stringify({ event, token, data }));
}

const httpServer = http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const answer = (status, json) => {
      res.writeHead(status, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify(json));
    };
    if (req.method !== 'POST' || req.url !== '/notification/response') {
      return answer(404, { message: 'Not found' });
    }
    let data;
    try {
      data = JSON.parse(body);
    } catch (e) {
      return answer(400, { message: 'Body is not JSON' });
    }
    const token = req.headers.token;
    log('notification/response', token, data);
    if (!token) {
      return answer(401, { message: 'token required' });
    }
    if (!data.userNumber || !data.childRequestId || ![1, 2, 3].includes(data.type)) {
      return answer(400, { message: 'userNumber, childRequestId and type 1-3 required' });
    }
    responses.push({ token, ...data });
    answer(200, { message: ['', 'Allowed', 'Denied', 'Parcel at gate'][data.type], responses: responses.length });
  });
});

const io = new Server(httpServer, { path: '/app-to-app-call' });

io.use((socket, next) => {
  if (!socket.handshake.headers.token) {
    return next(new Error('token required'));
  }
  next();
});

io.on('connection', (socket) => {
  const token = socket.handshake.headers.token;
  log('connection', token, socket.id);
  const otherSide = (call) => (call.creator === socket.id ? call.joiner : call.creator);

  socket.on('create', (data) => {
    log('create', token, data);
    calls.set(data.callId, { creator: socket.id });
    socket.join(data.callId);
    socket.emit('created', data.callId);
  });

  socket.on('join', (data) => {
    log('join', token, data);
    const call = calls.get(data.callId);
    if (!call) {
      return socket.emit('error', JSON.stringify({ message: 'Call not found' }));
    }
    if (call.joiner) {
      return socket.emit('full', data.callId);
    }
    call.joiner = socket.id;
    socket.join(data.callId);
    socket.emit('roomJoined', data.callId);
    io.to(call.creator).emit('receiverJoined', data.callId);
  });

  socket.on('messageRoom', (room, message) => {
    log('messageRoom', token, { room, message });
    socket.to(room).emit('messageRoom', message);
  });

  socket.on('bye', (data) => {
    log('bye', token, data);
    const call = calls.get(data.callId);
    if (call) {
      calls.delete(data.callId);
      if (otherSide(call)) io.to(otherSide(call)).emit('bye', data);
    }
  });

  socket.on('decline', (data) => {
    log('decline', token, data);
    const call = calls.get(data.callId);
    if (call) {
      calls.delete(data.callId);
      io.to(otherSide(call)).emit('decline', JSON.stringify({ message: 'Call declined' }));
    }
  });

  socket.on('disconnect', () => log('disconnect', token, socket.id));
});

httpServer.listen(Number(process.argv[2] || process.env.PORT || 3000), '127.0.0.1', () => {
  console.log(`listening on ${httpServer.address().port}`);
});
