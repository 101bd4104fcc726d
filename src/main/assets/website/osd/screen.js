// Polls /osd.json once a second: shows date, time, distance and the on-screen text, and reloads
// the screenshot when a newer one was taken.
var lastShot = 0;
function show(id, text) { document.getElementById(id).textContent = text; }
function poll() {
  var req = new XMLHttpRequest();
  req.open('GET', '/osd.json');
  req.onload = function () {
    if (req.status !== 200) return;
    var osd = JSON.parse(req.responseText);
    show('date', osd.date);
    show('time', osd.time);
    show('distance', osd.distance);
    show('text', osd.osd);
    if (osd.screenshot && osd.screenshot !== lastShot) {
      lastShot = osd.screenshot;
      document.getElementById('shot').src = '/screenshot.jpg?t=' + lastShot;
    }
  };
  req.send();
}
poll();
setInterval(poll, 1000);
