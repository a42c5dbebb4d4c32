#!/usr/bin/env python3
"""Stand-in for the music service (www.tunesync.example) that the app signs in to and syncs with.

It is not the real service: a small server on 127.0.0.1:80 that answers the app's
/api.php?mode=... requests from the catalogue kept beside it (catalogue.json, music/, ads/,
images/) and serves the help, terms and license pages. Every usage report the app sends
(mode=log) is kept as a file in stubs/logs/.
Run: sudo python3 stubs/server.py   (the app's JVMs map the host name here with stubs/hosts)
"""
import base64
import hashlib
import json
import os
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xml.sax.saxutils import quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
SITE = 'http://www.tunesync.example/'
PAGES = {'help.html': 'Help', 'terms.html': 'Usage terms', 'license.html': 'License of use'}
devices = {}  # account name -> the device ids it has signed in from


def path(*parts):
    return os.path.join(HERE, *parts)


def size(*parts):
    return os.path.getsize(path(*parts))


def image(name):
    with open(path('images', name + '.png'), 'rb') as f:
        return base64.b64encode(f.read()).decode()


def md5(text):
    return hashlib.md5(text.encode()).hexdigest()


def tag(element, body=None, **attrs):
    head = '<' + element + ''.join(' %s=%s' % (k, quoteattr(str(v))) for k, v in attrs.items())
    return head + '/>' if body is None else '%s>%s</%s>' % (head, body, element)


def response(code, body=''):
    return tag('response', body, code=code).encode()


def slots(entry):
    """One element per scheduled day; an unscheduled entry is day -1."""
    return [(day, entry.get('start', 0), entry.get('end', 0)) for day in entry.get('days', [-1])]


def files_list(site):
    now = int(time.time())
    out = []
    total = sum(size('music', s['file']) for s in site['songs'])
    out.append(tag('total', size=total))
    for s in site['songs']:
        expired = '' if 'expires_in' not in s else now + s['expires_in']
        out.append(tag('files', source='/' + s['file'], title=s['title'], album=s['album'], genre=s['genre'],
                       bpm=s['bpm'], size=size('music', s['file']), expired=expired))
    for kind in ('album', 'genre'):
        for name, comment in site[kind + 's'].items():
            out.append(tag(kind, name=name, comment=comment, file=image(name)))
    for p in site['playlists']:
        folders = ''.join(tag('pla', md5=md5('/%s/' % folder)) for folder in p['folders'])
        cover = image(p['image']) if 'image' in p else ''
        for day, start, end in slots(p):
            out.append(tag('playlist', folders, title=p['title'], day=day, start_time=start, end_time=end, file=cover))
    for a in site['ads']:
        ads = ''.join(tag('ad', id=i, size=size('ads', i + '.mp3')) for i in a['ads'])
        for day, start, end in slots(a):
            out.append(tag('ads', ads, title=a['title'], day=day, start_time=start, end_time=end,
                           period=a.get('period', 0)))
    for name in ('help', 'terms', 'license'):
        out.append(tag(name + '_url', SITE + name + '.html'))
    for name, value in site['settings'].items():
        out.append(tag(name, value))
    if 'logo' in site:
        out.append(tag('logo', file=image(site['logo'])))
    theme = site.get('theme')
    if theme:
        imgs = [tag('img', name=n, file=image(f) if f else '', hide='1' if n in theme['hide'] else '0')
                for n, f in theme['img'].items()]
        colors = [tag('color', name=n, value=v) for n, v in theme['color'].items()]
        out.append(tag('theme', ''.join(imgs + colors)))
    return ''.join(out)


def answer(mode, q, body):
    """Returns (content type, bytes) for one api.php request."""
    catalogue = json.load(open(path('catalogue.json')))
    user = q.get('user', '')
    account = catalogue['accounts'].get(user)
    if account is None:
        return 'text/xml', response('account')
    if mode == 'blogs':
        blogs = ''.join(tag('blog', id=i, title=catalogue['sites'][i]['title']) for i in account['sites'])
        return 'text/xml', response('ok', blogs)
    if q.get('password') != account['password']:
        return 'text/xml', response('password')
    if q.get('blog_id') not in account['sites']:
        return 'text/xml', response('account')
    site = catalogue['sites'][q['blog_id']]
    if mode == 'files':
        seen = devices.setdefault(user, [])
        if q.get('deviceid') not in seen:
            if len(seen) >= account['devices']:
                return 'text/xml', response('deviceid')
            seen.append(q.get('deviceid'))
        return 'text/xml', response(site.get('code', 'ok'), files_list(site))
    if mode == 'file' and q.get('file') in ['/' + s['file'] for s in site['songs']]:
        return 'audio/mpeg', open(path('music', q['file'][1:]), 'rb').read()
    if mode == 'ads' and q.get('id') in [i for a in site['ads'] for i in a['ads']]:
        return 'audio/mpeg', open(path('ads', q['id'] + '.mp3'), 'rb').read()
    if mode == 'log':
        os.makedirs(path('logs'), exist_ok=True)
        with open(path('logs', '%d-%s.json' % (time.time() * 1000, user)), 'wb') as f:
            f.write(body)
        return 'text/xml', response('ok')
    return None


class Handler(BaseHTTPRequestHandler):
    def handle_one(self):
        url = urlparse(self.path)
        page = url.path.lstrip('/')
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if page in PAGES:
            result = ('text/html', ('<html><body><h1>%s</h1><p>%s for the music service.</p></body></html>'
                                    % (PAGES[page], PAGES[page])).encode())
        elif page == 'api.php':
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            result = answer(q.get('mode', ''), q, body)
        else:
            result = None
        if result is None:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header('Content-Type', result[0])
        self.send_header('Content-Length', str(len(result[1])))
        self.end_headers()
        self.wfile.write(result[1])

    do_GET = do_POST = handle_one

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', 80), Handler).serve_forever()
