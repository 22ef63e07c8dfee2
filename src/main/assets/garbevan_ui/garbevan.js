// Page side of the SDK bridge: a call navigates to garbevan://<controller>/<selector>?guid=<id>&k=v,
// the SDK answers with GarbevanConnect._postMessage(guid, $.parseJSON("<json>")).
var $ = {parseJSON: function (s) { return JSON.parse(s); }};
String.prototype.evalJSON = function () { return JSON.parse(this); };
var GarbevanConnect = {
  n: 0, callbacks: {},
  call: function (path, params, callback) {
    var guid = 'g' + (++this.n), url = 'garbevan://' + path + '?guid=' + guid;
    this.callbacks[guid] = callback;
    for (var k in params) url += '&' + k + '=' + encodeURIComponent(params[k]);
    location.href = url;
  },
  _postMessage: function (guid, data) {
    var callback = this.callbacks[guid];
    delete this.callbacks[guid];
    if (callback) callback(data);
  }
};
function $id(id) { return document.getElementById(id); }
// shows the answer, then hands it on unless it is an error
function ask(path, params, next) {
  GarbevanConnect.call(path, params || {}, function (data) {
    $id('out').textContent = JSON.stringify(data);
    if (next && data.status != 'ng') next(data);
  });
}
// functions the SDK calls on room pages
function showMessage(text) { $id('msg').textContent = text; }
var roomController = {updateMessage: function (data) { showMessage(data.message); }};
function onProgressMessageUpdate(text) { showMessage(text); }
function onMatchStart() { showMessage('Match starts'); }
function onMatchStartFailed(data) { showMessage('Match start failed'); }
function onRoomUpdate(data) {
  var list = data.memberships || data.members || [], names = [];
  for (var i = 0; i < list.length; i++) names.push(list[i].user ? list[i].user.username : list[i]);
  $id('members').textContent = names.join(', ');
}
function roomCallbacks(params) {
  params.on_room_update = 'onRoomUpdate';
  params.on_match_start_failed = 'onMatchStartFailed';
  return params;
}
// inroom.html / inroom_joined.html
function roomPage() {
  window.onload = function () { ask('room/members', {}, onRoomUpdate); };
}
function leaveRoom() { ask('room/leave', {}, function () { location.href = 'index.html'; }); }
