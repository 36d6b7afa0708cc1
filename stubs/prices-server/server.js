// Stand-in for the prices server (hosts fuel-prices.example and fuelmaps.example): serves the data
// files under data/ as the app fetches them. A dated page or rates file comes from the newest
// file not after the asked date. Listens on 127.0.0.1, port 80 unless PORT says otherwise.
const http = require('http');
const fs = require('fs');
const path = require('path');

const DATA = path.join(__dirname, 'data');

function newest(dir, date, ext) {
  const names = fs.readdirSync(path.join(DATA, dir)).filter((n) => n.endsWith(ext) && n.slice(0, 10) <= date).sort();
  return names.length ? path.join(DATA, dir, names[names.length - 1]) : null;
}

function send(res, file, type, wrap) {
  if (!file) { res.writeHead(404); res.end(); return; }
  let body = fs.readFileSync(file);
  if (wrap) body = wrap(body);
  res.writeHead(200, { 'Content-Type': type });
  res.end(body);
}

const server = http.createServer((req, res) => {
  const url = req.url.split('?')[0];
  let m;
  if ((m = url.match(/^\/fuel\/\d{4}\/(\d{4}-\d{2}-\d{2})\.htm$/))) {
    send(res, newest('prices', m[1], '.htm'), 'text/html; charset=utf-8');
  } else if ((m = url.match(/^\/fuel\/(cr?)(\d{4})\/(\2-\d{2}-\d{2})\.htm$/))) {
    // Rates lie in the folder of their year; the old-format ones, in the c folders, come nested
    // under their date.
    const date = m[3];
    const wrap = m[1] === 'c' ? (b) => JSON.stringify({ rates: { [date]: JSON.parse(b).rates } }) : null;
    send(res, newest('rates', date, '.json'), 'application/json', wrap);
  } else if (url === '/fuel/wiki_wages.html') {
    send(res, path.join(DATA, 'wiki_wages.html'), 'text/html; charset=utf-8');
  } else if ((m = url.match(/^\/fuel\/maps\/([a-z0-9]+\.jpg)$/)) && fs.existsSync(path.join(DATA, 'maps', m[1]))) {
    send(res, path.join(DATA, 'maps', m[1]), 'image/jpeg');
  } else if (url === '/adk.htm') {
    send(res, path.join(DATA, 'adk.json'), 'application/json');
  } else {
    send(res, null);
  }
});

server.listen(Number(process.env.PORT || 80), '127.0.0.1');
