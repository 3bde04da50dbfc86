#!/usr/bin/env python3
"""Stand-in for the app's back-end services (store, book, account, audio, messages, payments, files).

Stand-in: replaces the maker's servers, which cannot be reached here. One process answers every host that
the code names (stubs/server/hosts maps them to 127.0.0.1), on port 80 and, with TLS, on 443. Answers are
computed from the request, the catalogue in catalog.json and the state that the calls change (accounts,
tokens, devices, libraries, wishlists, follows, reading positions, reviews, messages, audio library), which
is kept in memory. Files (plists, PDF pages, assets, EPUB zips, covers, encrypted audio chapters) are made
from the catalogue on request. Billing answers "unpaid" unless a test's own call to server-control.example
says otherwise. Python 3 standard library only; AES for the audio files comes from the openssl command.

  python3 server.py [--addr 127.0.0.1|auto] [--run-dir DIR] [--cert PEM --key KEY] [--watch-pid PID]
"""
import argparse, base64, hashlib, hmac, io, json, os, re, secrets, ssl, struct, subprocess, sys
import threading, time, zipfile, zlib
from collections import defaultdict
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote, quote

HERE = os.path.dirname(os.path.abspath(__file__))


class HttpError(Exception):
    def __init__(self, status, message, code=None, body=None):
        super().__init__(message)
        self.status, self.message, self.code, self.body = status, message, code or status, body


def b64(data):
    return base64.b64encode(data).decode()


def sha256_b64(text):
    return b64(hashlib.sha256(text.encode('utf-8')).digest())


def now_ms():
    return int(time.time() * 1000)


def today(fmt='%Y/%m/%d %H:%M:%S'):
    return datetime.now(timezone.utc).strftime(fmt)


def subscriber(msisdn):
    """A Thai mobile number in its local form: 66812345678 and 0812345678 name one subscriber."""
    return re.sub(r'^66', '0', str(msisdn or ''))


def ci(d, key, default=None):
    """Case-insensitive key lookup (the app spells some body keys in two ways)."""
    if not isinstance(d, dict):
        return default
    for k, v in d.items():
        if k.lower() == key.lower():
            return v
    return default


def page(items, start, length):
    start = max(int(start or 0), 0)
    length = int(length or 0)
    return items[start:start + length] if length > 0 else items[start:]


# ----------------------------------------------------------------------------------------------- files

def png(width, height, seed):
    """A solid-colour PNG whose colour follows from seed (plain placeholder image)."""
    h = hashlib.md5(seed.encode()).digest()
    rgb = bytes([80 + h[0] % 150, 80 + h[1] % 150, 80 + h[2] % 150])
    raw = b''.join(b'\x00' + rgb * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def pdf(lines, width=595, height=842):
    """A one-page PDF showing the given lines of text."""
    esc = lambda s: s.replace('\\', '\\\\').replace('(', '\\(').replace(')', '\\)')
    text = ''.join('BT /F1 %d Tf 60 %d Td (%s) Tj ET\n' % (28 if i == 0 else 14, height - 120 - 40 * i, esc(l))
                   for i, l in enumerate(lines))
    objs = ['<</Type/Catalog/Pages 2 0 R>>', '<</Type/Pages/Kids[3 0 R]/Count 1>>',
            '<</Type/Page/Parent 2 0 R/MediaBox[0 0 %d %d]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>' % (width, height),
            '<</Length %d>>\nstream\n%sendstream' % (len(text), text), '<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>']
    out, offsets = b'%PDF-1.4\n', []
    for i, o in enumerate(objs):
        offsets.append(len(out))
        out += ('%d 0 obj\n%s\nendobj\n' % (i + 1, o)).encode('latin-1')
    xref = len(out)
    out += ('xref\n0 %d\n0000000000 65535 f \n' % (len(objs) + 1)).encode()
    out += b''.join(('%010d 00000 n \n' % off).encode() for off in offsets)
    out += ('trailer\n<</Size %d/Root 1 0 R>>\nstartxref\n%d\n%%%%EOF\n' % (len(objs) + 1, xref)).encode()
    return out


def plist_xml(value):
    """Apple XML property list of a dict/list/str/int/float/bool value."""
    def enc(v, ind):
        p = '  ' * ind
        if isinstance(v, bool):
            return p + ('<true/>' if v else '<false/>')
        if isinstance(v, int):
            return p + '<integer>%d</integer>' % v
        if isinstance(v, float):
            return p + '<real>%s</real>' % v
        if isinstance(v, dict):
            body = ''.join('%s  <key>%s</key>\n%s\n' % (p, xesc(k), enc(x, ind + 1)) for k, x in v.items())
            return p + '<dict>\n' + body + p + '</dict>'
        if isinstance(v, list):
            return p + '<array>\n' + ''.join(enc(x, ind + 1) + '\n' for x in v) + p + '</array>'
        return p + '<string>%s</string>' % xesc(str(v))
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" '
            '"http://www.apple.com/DTDs/PropertyList-1.0.dtd">\n<plist version="1.0">\n'
            + enc(value, 0) + '\n</plist>\n').encode('utf-8')


def xesc(s):
    return s.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;').replace('"', '&quot;')


def epub(book, chapters):
    """An EPUB 2 book made of one XHTML file per chapter, named cN.html (the reader keeps *.html chapters)."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w') as z:
        z.writestr(zipfile.ZipInfo('mimetype'), 'application/epub+zip')
        z.writestr('META-INF/container.xml', '<?xml version="1.0"?><container version="1.0" '
                   'xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile '
                   'full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>')
        items = ''.join('<item id="c%d" href="c%d.html" media-type="application/xhtml+xml"/>' % (i, i) for i in range(len(chapters)))
        spine = ''.join('<itemref idref="c%d"/>' % i for i in range(len(chapters)))
        z.writestr('OEBPS/content.opf', '<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0" '
                   'unique-identifier="id"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>%s</dc:title>'
                   '<dc:creator>%s</dc:creator><dc:language>en</dc:language><dc:identifier id="id">%s</dc:identifier>'
                   '</metadata><manifest><item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>%s</manifest>'
                   '<spine toc="ncx">%s</spine></package>' % (xesc(book['IssueName']), xesc(book.get('Author', '')),
                                                              book.get('ISBN', book['Code']), items, spine))
        nav = ''.join('<navPoint id="n%d" playOrder="%d"><navLabel><text>%s</text></navLabel><content src="c%d.html"/>'
                      '</navPoint>' % (i, i + 1, xesc(t), i) for i, (t, _) in enumerate(chapters))
        z.writestr('OEBPS/toc.ncx', '<?xml version="1.0"?><ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1">'
                   '<head/><docTitle><text>%s</text></docTitle><navMap>%s</navMap></ncx>' % (xesc(book['IssueName']), nav))
        for i, (title, text) in enumerate(chapters):
            z.writestr('OEBPS/c%d.html' % i, '<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml">'
                       '<head><title>%s</title></head><body><h1>%s</h1><p>%s</p></body></html>' % (xesc(title), xesc(title), xesc(text)))
    return buf.getvalue()


CRC_TABLE = [0] * 256
for _n in range(256):
    _c = _n
    for _ in range(8):
        _c = (_c >> 1) ^ 0xEDB88320 if _c & 1 else _c >> 1
    CRC_TABLE[_n] = _c


def zip_encrypted(name, content, password):
    """A one-entry zip (stored) encrypted with the traditional PKWARE cipher under password (zip4j opens it)."""
    crc = zlib.crc32(content) & 0xffffffff
    k = [0x12345678, 0x23456789, 0x34567890]

    def update(b):
        k[0] = (k[0] >> 8) ^ CRC_TABLE[(k[0] ^ b) & 0xff]
        k[1] = ((k[1] + (k[0] & 0xff)) * 134775813 + 1) & 0xffffffff
        k[2] = (k[2] >> 8) ^ CRC_TABLE[(k[2] ^ (k[1] >> 24)) & 0xff]
    for b in password.encode():
        update(b)
    out = bytearray()
    for p in secrets.token_bytes(11) + bytes([crc >> 24]) + content:
        t = (k[2] | 2) & 0xffff
        out.append(p ^ ((t * (t ^ 1)) >> 8) & 0xff)
        update(p)
    n = name.encode()
    local = struct.pack('<IHHHHHIIIHH', 0x04034b50, 20, 1, 0, 0, 0x21, crc, len(out), len(content), len(n), 0) + n
    central = struct.pack('<IHHHHHHIIIHHHHHII', 0x02014b50, 20, 20, 1, 0, 0, 0x21, crc, len(out), len(content), len(n),
                          0, 0, 0, 0, 0, 0) + n
    return local + bytes(out) + central + struct.pack('<IHHHHIIH', 0x06054b50, 0, 0, 1, 1, len(central), len(local) + len(out), 0)


def des3_encrypt_b64(text, pass_phrase):
    """Base64 of DESede/ECB/PKCS5 under MD5(pass phrase) + its first 8 bytes, as the app's TripleDesDecryptor reverses it."""
    md5 = hashlib.md5(pass_phrase.encode('utf-8')).digest()
    return b64(subprocess.run(['openssl', 'enc', '-des-ede3', '-nosalt', '-K', (md5 + md5[:8]).hex()], input=text.encode('utf-8'),
                              stdout=subprocess.PIPE, check=True).stdout)


def box(kind, *parts):
    data = b''.join(parts)
    return struct.pack('>I', 8 + len(data)) + kind + data


def m4a(seconds, pad_to=1024):
    """An MP4 audio file (AAC-LC, mono, 8 kHz) of silent frames, padded inside mdat to at least a byte a millisecond (as
    a recording at 8 kbit/s) and to a multiple of pad_to."""
    rate, frame = 8000, b'\x01\x40\x20\x07'           # one silent AAC-LC raw frame (single channel element)
    n = max(1, seconds * rate // 1024)
    full = lambda kind, ver_flags, *p: box(kind, struct.pack('>I', ver_flags), *p)
    esds = full(b'esds', 0, b'\x03\x19\x00\x01\x00' + b'\x04\x11\x40\x15\x00\x00\x00\x00\x00\x00\x00\x00\x00\x00\x00'
                + b'\x05\x02\x15\x88' + b'\x06\x01\x02')   # ES, decoder config (AAC LC), AudioSpecificConfig 8 kHz mono, SL
    mp4a = box(b'mp4a', b'\x00' * 6 + struct.pack('>H', 1) + b'\x00' * 8 + struct.pack('>HHHHI', 1, 16, 0, 0, rate << 16), esds)
    matrix = struct.pack('>9I', 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)

    def moov(mdat_offset):
        stbl = box(b'stbl', full(b'stsd', 0, struct.pack('>I', 1), mp4a),
                   full(b'stts', 0, struct.pack('>III', 1, n, 1024)),
                   full(b'stsc', 0, struct.pack('>IIII', 1, 1, n, 1)),
                   full(b'stsz', 0, struct.pack('>II', len(frame), n)),
                   full(b'stco', 0, struct.pack('>II', 1, mdat_offset)))
        minf = box(b'minf', full(b'smhd', 0, b'\x00' * 4),
                   box(b'dinf', full(b'dref', 0, struct.pack('>I', 1), full(b'url ', 1))), stbl)
        mdia = box(b'mdia', full(b'mdhd', 0, struct.pack('>IIIIHH', 0, 0, rate, n * 1024, 0x55c4, 0)),
                   full(b'hdlr', 0, b'\x00' * 4 + b'soun' + b'\x00' * 12 + b'Sound\x00'), minf)
        trak = box(b'trak', full(b'tkhd', 7, struct.pack('>IIIII', 0, 0, 1, 0, n * 1024 * 1000 // rate)
                                 + b'\x00' * 8 + struct.pack('>HHHH', 0, 0, 0x100, 0) + matrix + struct.pack('>II', 0, 0)), mdia)
        mvhd = full(b'mvhd', 0, struct.pack('>IIII', 0, 0, 1000, n * 1024 * 1000 // rate) + struct.pack('>IH', 0x10000, 0x100)
                    + b'\x00' * 10 + matrix + b'\x00' * 24 + struct.pack('>I', 2))
        return box(b'moov', mvhd, trak)
    ftyp = box(b'ftyp', b'M4A ', struct.pack('>I', 0), b'M4A mp42isom')
    head_len = len(ftyp) + len(moov(0))
    body = frame * n
    total = max(head_len + 8 + len(body), seconds * 1000)
    total += -total % pad_to
    body += b'\x00' * (total - head_len - 8 - len(body))
    return ftyp + moov(head_len + 8) + struct.pack('>I', 8 + len(body)) + b'mdat' + body


def aes_ecb_encrypt(key, data):
    """AES/ECB/NoPadding, as the app's AudioDecryptor reverses it (the openssl command does the AES)."""
    return subprocess.run(['openssl', 'enc', '-aes-%d-ecb' % (len(key) * 8), '-nopad', '-nosalt', '-K', key.hex()],
                          input=data, stdout=subprocess.PIPE, check=True).stdout


# ----------------------------------------------------------------------------------------------- state

class Store:
    """The catalogue (read from catalog.json) and the state that the calls change."""

    def __init__(self, catalog_path):
        with open(catalog_path, encoding='utf-8') as f:
            self.cat = json.load(f)
        self.settings = self.cat['settings']
        self.lock = threading.RLock()
        self.secret = secrets.token_bytes(16)
        self.items, self.mags, self.audio = {}, {}, {}
        for b in self.cat['books']:
            self.items[b['Code']] = dict(b, kind='Book')
        for m in self.cat['magazines']:
            self.mags[m['Code']] = m
            for i in m['issues']:
                self.items[i['Code']] = dict(i, kind=m['kind'], magazine=m, Author=m['Publisher'],
                                             Publisher=m['Publisher'], Category=m['Category'], format='pdf',
                                             Summary=m['Summary'], rank=0)
        for a in self.cat['audioBooks']:
            self.audio[a['id']] = a
        self.categories = {}
        for c in self.cat['categories']:
            self.categories[c['Code']] = c
            for s in c.get('Subcategories', []):
                self.categories[s['Code']] = dict(s, type=c['type'])
        self.files = {}
        self.reset()

    def reset(self):
        with self.lock:
            self.users, self.by_id = {}, {}
            self.nonces, self.tokens, self.refresh, self.sessions = {}, {}, {}, {}
            self.reviews, self.chats = defaultdict(list), defaultdict(list)
            self.read_app = defaultdict(set)       # device or user -> read app-message ids
            self.tx, self.paid, self.play_receipts, self.carrier = {}, set(), {}, {}
            self.views = []                        # item view records received (tracking beacons)
            self.config = dict(self.cat['remoteConfig'])  # the remote config, as the store's operator has set it
            self.next_id = 1000
            for u in self.cat.get('users', []):
                user = self.add_user(u['email'], u['password'], u['firstName'], u['lastName'])
                if u.get('tester'):  # a test user: "t" in its token's flags
                    user['flags'] += 't'
                    user['testUser'] = True
                for code in u.get('owns', []):
                    self.grant(user, code)
                for a in u.get('audio', []):
                    self.grant(user, str(a))
                for s in u.get('subscriptions', []):
                    user['subscriptions'][s['magazine']] = s['remaining']

    # --- accounts
    def add_user(self, email, password, first, last, verified=True):
        key = email.lower()
        if key in self.users:
            raise HttpError(409, 'An account with this e-mail already exists')
        self.next_id += 1
        uid = self.next_id
        user = {'id': uid, 'numericId': 500000 + uid, 'email': email, 'first': first or '', 'last': last or '',
                'pw': sha256_b64(password + '|' + key), 'flags': 'x' if verified else '', 'gender': '', 'dob': '',
                'mobile': '', 'registered': today('%Y-%m-%dT%H:%M:%S'), 'devices': [], 'library': {}, 'audio': {},
                'wish': set(), 'audio_wish': set(), 'follows': [], 'lastpages': {}, 'bookmarks': [],
                'read': set(), 'subscriptions': {}, 'uploads': {}, 'image': '', 'testUser': False}
        self.users[key] = user
        self.by_id[uid] = user
        return user

    def check_password(self, user, password_hash, nonce):
        expected = sha256_b64(user['email'].upper() + '|' + user['pw'] + '|' + nonce)
        return hmac.compare_digest(expected, password_hash or '')

    def new_nonce(self):
        n = secrets.token_hex(12)
        self.nonces[n] = time.time() + 600
        return n

    def use_nonce(self, n):
        if n is None or self.nonces.pop(n, 0) < time.time():
            raise HttpError(400, 'Unknown or used nonce', 400)

    def issue_token(self, user, pin=None, device=None):
        token, refresh = secrets.token_hex(16), secrets.token_hex(16)
        life = int(self.settings['accessTokenLifetimeSeconds'])
        self.tokens[token] = {'user': user['id'], 'expires': time.time() + life, 'pin': pin, 'device': device}
        self.refresh[refresh] = {'user': user['id'], 'pin': pin, 'device': device}
        return {'accessToken': token, 'accessTokenLifetimeInSeconds': life, 'refreshToken': refresh, 'userId': user['id'],
                'melnevexNumericId': user['numericId'], 'permissionLevel': 1, 'flags': user['flags']}

    def add_device(self, user, device_id, app):
        if not device_id:
            return
        if any(d['deviceId'] == device_id for d in user['devices']):
            return
        if len(user['devices']) >= int(self.settings['deviceLimit']):
            raise HttpError(403, 'This account is already used on the maximum number of devices', 403)
        user['devices'].append({'id': secrets.randbelow(900000) + 100000, 'deviceId': device_id, 'name': 'Android device',
                                'appId': app or '', 'added': today()})

    def token_user(self, token, strict=True):
        """User of an access token, ASMX session id or store token key; HttpError 401 when expired (strict)."""
        if not token or token == 'Guest':
            return None
        t = self.tokens.get(token)
        if t:
            if t['expires'] < time.time():
                if strict:
                    raise HttpError(401, 'The access token has expired', 401)
                return None
            return self.by_id.get(t['user'])
        uid = self.sessions.get(token)
        return self.by_id.get(uid) if uid else None

    # --- ownership
    def grant(self, user, code):
        if code.isdigit() and int(code) in self.audio and code not in self.items:
            user['audio'][int(code)] = {'removed': False, 'added': today()}
        elif code in self.items:
            user['library'][code] = {'removed': False, 'ts': now_ms()}
        elif self.subscription(code):
            mag, sub = self.subscription(code)
            user['subscriptions'][mag] = user['subscriptions'].get(mag, 0) + sub['issues']
        else:
            raise HttpError(404, 'No such item: %s' % code)

    def subscription(self, code):
        """(magazine code, subscription) of a subscription's purchase code, else None."""
        return next(((m, x) for m in self.mags for x in self.mags[m]['subscriptions'] if x['Code'] == code), None)

    def owns(self, user, code):
        return user is not None and code in user['library']

    def owns_audio(self, user, aid):
        return user is not None and int(aid) in user['audio']

    def readable(self, user, code):
        it = self.items.get(code)
        return it is not None and (it['price'] == 0 or self.owns(user, code))

    # --- audio keys: each audio book has its own AES key; the app gets k1 = key XOR its own part
    def audio_key(self, aid):
        return hmac.new(self.secret, b'audio-%d' % int(aid), hashlib.sha256).digest()[:16]

    def cached(self, key, make):
        with self.lock:
            if key not in self.files:
                self.files[key] = make()
            return self.files[key]


# The app's own part of every audio chapter key (KEY_PART in lib/v3/audio/player/download/AudioDownloader); the app
# decrypts with base64decode(k1) XOR this, byte by byte over the length of k1.
APP_KEY_PART_B = b'melnevex-audio-chapter-key-part!'


# ----------------------------------------------------------------------------------------------- views

class Views:
    """JSON shapes of catalogue items, computed from the catalogue and a user's state."""

    def __init__(self, store):
        self.s = store
        self.st = store.settings

    def cover(self, code):
        return '%s/cover/%s.png' % (self.st['coversBase'], code)

    def cat_name(self, code):
        c = self.s.categories.get(code)
        return c['Name'] if c else ''

    def price(self, it):
        p = it['price']
        return {'Code': it['Code'], 'Currency': 764, 'CurrencyCode': self.st['currency'], 'ID': 'P' + it['Code'],
                'InAppID': 'item_%s' % it['Code'], 'IsTest': False, 'Method': 'FREE' if p == 0 else 'WEB_TH', 'Price': p,
                'PriceText': 'FREE' if p == 0 else '%.2f' % p, 'PurchaseCode': 'PC' + it['Code'],
                'The1CardRewards': 0}

    def size(self, it):
        return len(self.s.cached(('epubzip', it['Code']), lambda: self.epub_zip(it))) if it['format'] == 'epub' \
            else sum(len(self.page_pdf(it, i)) for i in range(it['pages']))

    def rev(self, it):
        return 1

    def hash(self, it):
        return hashlib.md5(('%s|%s' % (it['Code'], self.rev(it))).encode()).hexdigest()

    def interactive_size(self, it):
        return sum(len(self.asset(it, name)) for name in self.asset_names(it))

    def book_info(self, it, user):
        mag = it.get('magazine')
        kinds = {'w': [w for ws in it.get('interactive', {}).values() for w in ws]}
        has = lambda key: int(any(key in w['WidgetType'] for w in kinds['w']))
        link = self.ref  # the store's ids of the author, publisher and category
        return {'Code': it['Code'], 'Type': it['kind'], 'HeadCode': mag['Code'] if mag else it['Code'],
                'ParentCode': mag['Code'] if mag else '', 'IssueName': it['IssueName'], 'MagazineName': mag['Name'] if mag else it['IssueName'],
                'Author': it['Author'], 'AuthorImage': self.cover('author-' + it['Author']), 'AuthorLink': link('author', it['Author']),
                'Publisher': it['Publisher'], 'PublisherImage': self.cover('pub-' + it['Publisher']),
                'PublisherLink': link('publisher', it['Publisher']), 'Category': self.cat_name(it['Category']),
                'PrimaryCategoryName': self.cat_name(it['Category']), 'PrimaryCategoryImage': self.cover('cat-' + it['Category']),
                'PrimaryCategoryLink': link('category', it['Category']), 'SecondaryCategoryName': '', 'SecondaryCategoryImage': '',
                'SecondaryCategoryLink': '', 'BestSellerRank': it['rank'], 'BestSellerPrimaryCateRank': it['rank'],
                'BestSellerSecondaryCateRank': 0, 'BookStatus': 1, 'Country': 'TH', 'Language': 'en', 'CoverUrl': self.cover(it['Code']),
                'FileSize': float(self.size(it)), 'InteractiveSize': self.interactive_size(it), 'HasSingleCoverPage': True,
                'Hash': self.hash(it), 'Revision': self.rev(it), 'ISBN': it.get('ISBN', ''), 'IsPurchased': self.s.owns(user, it['Code']),
                'IsGetSample': True, 'IsFetchedFromCache': False, 'IssueDate': it['IssueDate'], 'MelnevexSaleDate': it['IssueDate'],
                'Number': it['Code'][-1], 'Volume': '1', 'PageCount': it['pages'], 'Platform': 0, 'PrintLength': '%d pages' % it['pages'],
                'PrintListPrice': float(it['price']), 'PrintListPriceCurrency': self.st['currency'], 'Summary': it['Summary'],
                'SupportInteractiveAudio': has('Audio'), 'SupportInteractiveImage': has('Image'), 'SupportInteractiveVideo': has('Video'),
                'SupportedMediaFormats': [3 if it['format'] == 'epub' else 1], 'ReadDirection': 0, 'PricesExpire': '',
                'Prices': [self.price(it)] + [dict(self.price(it), Method=m) for m in ('AIS', 'INAPP') if it['price']]}

    def issue_info(self, it, user):
        """The book service's (older) item record, read by lib/data/MagazineIssueInfo."""
        b = self.book_info(it, user)
        mag = it.get('magazine')
        return {'Code': b['Code'], 'MagazineName': b['MagazineName'] or b['IssueName'], 'MagazineType': 0 if it['kind'] == 'Book' else 2,
                'IssueName': b['IssueName'], 'HeadCode': b['HeadCode'], 'Author': b['Author'], 'PageCount': b['PageCount'],
                'ParentCode': b['ParentCode'], 'Prices': b['Prices'], 'PricesExpire': '', 'IssueDate': it['IssueDate'],
                'CoverUrl': b['CoverUrl'], 'CoverPath': '', 'Volume': '1', 'Number': b['Number'], 'DueDate': it['IssueDate'],
                'IsPurchased': b['IsPurchased'], 'PrintListPrice': b['PrintListPrice'], 'Publisher': b['Publisher'],
                'PrintLength': b['PrintLength'], 'Summary': b['Summary'], 'Category': b['Category'], 'Revision': b['Revision'],
                'FileSize': int(b['FileSize']), 'InteractiveSize': b['InteractiveSize'], 'ReadDirection': 0, 'SortIndex': it['rank'],
                'Platform': 0, 'Hash': b['Hash'], 'IsSample': False, 'HasSingleCoverPage': True, 'ItemCode': b['Code'],
                'SupportedMediaFormats': [3 if it['format'] == 'epub' else 1], 'PrintListPriceCurrency': b['PrintListPriceCurrency'],
                'MagazineCode': mag['Code'] if mag else ''}

    def meta(self, it, idx, total):
        return {'Code': it['Code'], 'Hash': self.hash(it), 'Revision': self.rev(it), 'SortIndex': idx, 'TotalResultLength': total}

    def magazine_info(self, m, user):
        issues = sorted(m['issues'], key=lambda i: i['IssueDate'])
        latest = self.s.items[issues[-1]['Code']]
        subs = [{'Code': s['Code'], 'Description': '%d issues of %s' % (s['issues'], m['Name']), 'IssueAmount': s['issues'],
                 'PromoIssueAmount': 0, 'PromotionString': '', 'AutoRenewalPeriod': 0,
                 'Prices': [self.price({'Code': s['Code'], 'price': s['price']})]} for s in m['subscriptions']]
        return {'IsFetchedFromCache': False, 'AutoSubscriptions': subs, 'Code': m['Code'], 'Country': 'TH', 'CoverUrl': self.cover(latest['Code']),
                'Description': m['Summary'], 'Hash': self.hash(latest), 'HashExpire': '', 'ISBN': '', 'Language': 'en',
                'MagazineIssueCount': len(issues), 'Name': m['Name'], 'RealPrice': latest['price'], 'RealPriceCurrency': self.st['currency'],
                'Revision': 1, 'Summary': m['Summary'], 'LatestIssue': self.book_info(latest, user), 'Subscriptions': subs}

    def tile(self, it, order, parent='', user=None):
        """A widget tile for one item."""
        return {'Id': 'item.%s' % it['Code'], 'PredefinedId': '', 'ParentId': 0, 'ParentPredefinedId': parent, 'Title': it['IssueName'],
                'Description': it['Summary'], 'ImageUrl': self.cover(it['Code']), 'HeadImageUrl': self.cover(it['Code']),
                'ItemCode': it['Code'], 'ItemType': 1 if it['kind'] == 'Book' else 2, 'Type': 4,
                'LinkUrl': 'melnevex://shop/%s/issue?id=%s' % ('book' if it['kind'] == 'Book' else 'magazine', it['Code']),
                'OrderWidget': order, 'Price': 'FREE' if it['price'] == 0 else '%.2f' % it['price'], 'IsFollow': False, 'DefaultSort': '',
                'Subwidgets': [], 'OptionalParams': self.opt_params(it)}

    def opt_params(self, it):
        revs = self.s.reviews.get('bookcode_' + it['Code'], []) + self.s.reviews.get('magazinecode_' + it['Code'], [])
        avg = sum(r['Rating'] for r in revs) / len(revs) if revs else 0
        return [{'Key': 'AverageRating', 'Value': '%.1f' % avg}, {'Key': 'NumberOfReview', 'Value': str(len(revs))}]

    def search_info(self, it, order):
        t = self.tile(it, order)
        out = {k: (str(v) if not isinstance(v, str) else v) for k, v in t.items() if k not in ('Subwidgets', 'OptionalParams', 'IsFollow')}
        out.update({'ItemType': t['ItemType'], 'isFollow': 'false', 'Subwidgets': '', 'OptionalParams': '', 'TitleLC': it['IssueName'].lower(),
                    'WidgetCacheId': ''})
        del out['Type']
        return out

    # --- files
    def asset_names(self, it):
        names = []
        for ws in it.get('interactive', {}).values():
            for w in ws:
                names += [w[k] for k in ('ImageFileName', 'VideoFileName', 'AudioFileName') if k in w]
                if w['WidgetType'] == 'EmbeddedVideo':              # an embedded video is named by its Id
                    names.append(w['Id'])
        return names

    def page_pdf(self, it, i):
        return self.s.cached(('pdf', it['Code'], i), lambda: pdf([it['IssueName'], 'Page %d of %d' % (i + 1, it['pages']),
                                                                   it.get('Author', ''), it['Summary'] if i == 0 else '']))

    def asset(self, it, name):
        if name.lower().endswith(('.png', '.jpg')):
            return self.s.cached(('asset', it['Code'], name), lambda: png(64, 48, it['Code'] + name))
        if name.lower().endswith(('.m4a', '.mp3', '.mp4')):
            return self.s.cached(('asset', it['Code'], name), lambda: m4a(2))
        raise HttpError(404, 'No such asset')

    def plist(self, it):
        pages = []
        for i in range(it['pages']):
            widgets = []
            for n, w in enumerate(it.get('interactive', {}).get(str(i), [])):
                widgets.append(dict({'Id': '%s-%d-%d' % (it['Code'], i, n), 'VisualStyle': 0}, **w))
            pages.append({'PageName': 'Page %d' % (i + 1), 'SourcePageIndex': i, 'Inset': '{0,0,0,0}', 'Widgets': widgets})
        return plist_xml({'Code': it['Code'], 'Title': it['IssueName'], 'PageCount': it['pages'], 'Pages': pages})

    def epub_secret(self, it):
        """The EPUB zip's password and the pass phrase that the password travels under (PP, PS of GetAssetFiles)."""
        h = hmac.new(self.s.secret, b'epub-' + it['Code'].encode(), hashlib.sha256).hexdigest()
        return h[:20], h[20:36]

    def epub_zip(self, it):
        chapters = [('Chapter %d' % (i + 1), '%s. %s' % (it['Summary'], 'Part %d of %d.' % (i + 1, it['pages'])))
                    for i in range(it['pages'])]
        return zip_encrypted('book.epub', epub(it, chapters), self.epub_secret(it)[0])

    def audio_chapter(self, aid, no):
        a = self.s.audio[aid]
        ch = a['chapters'][no - 1]
        return self.s.cached(('audio', aid, no), lambda: aes_ecb_encrypt(self.s.audio_key(aid), m4a(ch['seconds'])))

    # --- audio
    def audio_url(self, a):
        return '%s/audio/%d/' % (self.st['audioFilesBase'], a['id'])

    def audio_info(self, a, app):
        return {'id': a['id'], 'name': a['title'], 'title': a['title'], 'authorName': a['author'], 'category': a['category'],
                'publisher': a['publisher'], 'coverUrl': self.cover('audio-%d' % a['id']),
                'samepleFileUrl': '%s/sample/%d.m4a' % (self.st['audioFilesBase'], a['id']), 'format': 'm4a', 'language': a['language'],
                'isFree': a['price'] == 0, 'saleDate': a['saleDate'], 'price': a['price'], 'currency': self.st['currency'],
                'description': a['description'], 'googlePlayProductId': 'audio_%d' % a['id'], 'appStoreProductId': '',
                'paysBuyProductId': 'AU%d' % a['id'], 'total': 0, 'imageUrl': self.cover('audio-%d' % a['id']),
                'linkUrl': '/app/%s/audio/%d' % (app, a['id']), 'navigationHint': 'audio', 'widgets': [], 'iconImageUrl': '',
                'orderId': 0, 'type': 3, 'widgetsIncluded': False}

    def audio_detail(self, a):
        return {'audioId': a['id'], 'title': a['title'], 'author': a['author'], 'narrator': a['narrator'], 'category': a['category'],
                'publisher': a['publisher'], 'coverUrl': self.cover('audio-%d' % a['id']),
                'sampleFileUrl': '%s/sample/%d.m4a' % (self.st['audioFilesBase'], a['id']), 'language': a['language'],
                'isFree': a['price'] == 0, 'saleDate': a['saleDate'], 'price': a['price'], 'currency': self.st['currency'],
                'country': 'TH', 'description': a['description'], 'isbn': a['isbn'],
                'duration': sum(c['seconds'] for c in a['chapters']), 'chapter': len(a['chapters']),
                'size': sum(len(self.audio_chapter(a['id'], n + 1)) for n in range(len(a['chapters']))),
                'googlePlayProductId': 'audio_%d' % a['id'], 'paysBuyProductId': 'AU%d' % a['id'], 'widgets': []}

    # --- store widgets: computed from the catalogue's widget specs and the item lists
    SORTS = {'default': ('rank', False), 'rank': ('rank', False), 'date': ('IssueDate', True),
             'price': ('price', False), 'title': ('IssueName', False)}

    def sorted_items(self, items, key, desc=False):
        return sorted(items, key=lambda it: (it[key], it['Code']), reverse=desc)

    def items_of(self, wid, user):
        """Items listed by a list-like widget id, or None when the id is no list."""
        s = self.s
        wid = self.canon(wid)
        m = re.match(r'(.*\.follow_\w+.*)\.(all|category|author|publisher)$', wid)
        if m:  # a list of what the user follows, narrowed to follows of one kind
            base = self.items_of(m.group(1), user)
            if base is None or m.group(2) == 'all':
                return base
            types = {'category': (1, 2), 'author': (3,), 'publisher': (4,)}[m.group(2)]
            follows = {(x['Type'], x.get('Value', x['Code'])) for x in (user['follows'] if user else [])}
            of = lambda it, t: it['Author'] if t == 3 else it['Publisher'] if t == 4 else it['Category']
            return [it for it in base if any((t, of(it, t)) in follows for t in types)]
        m = re.match(r'(.*)\.by\.(\w+)(\.desc)?$', wid)
        if m and m.group(2) in self.SORTS:
            base = self.items_of(m.group(1), user)
            if base is None:
                return None
            key, desc = self.SORTS[m.group(2)]
            return self.sorted_items(base, key, desc != bool(m.group(3)))
        m = re.match(r'(.*)\.(paid|free)$', wid)
        if m:  # a chart of a list (e.g. category.11.paid): its paid or free items by rank
            base = self.items_of(m.group(1), user)
            return None if base is None else self.sorted_items(
                [it for it in base if (it['price'] > 0) == (m.group(2) == 'paid')], 'rank')
        kind, _, val = wid.partition('.')
        every = list(s.items.values())
        if kind == 'category' and val in s.categories:
            return [it for it in every if it['Category'] == val or val == self.parent_cat(it['Category'])]
        if kind in ('author', 'publisher'):
            return [it for it in every if it['Author' if kind == 'author' else 'Publisher'] == val]
        if kind == 'magazine' and val in s.mags:
            return [s.items[i['Code']] for i in sorted(s.mags[val]['issues'], key=lambda i: i['IssueDate'], reverse=True)]
        spec = s.cat['widgets'].get(wid)
        if not spec or 'source' not in spec or spec.get('sections') or spec.get('group') not in (None, 'sort'):
            return None
        items = [it for it in every if it['kind'] == spec['source']]
        f = spec.get('filter')
        if f == 'paid':
            items = [it for it in items if it['price'] > 0]
        elif f == 'free':
            items = [it for it in items if it['price'] == 0]
        elif f == 'followed':
            follows = {(x['Type'], x.get('Value', x['Code'])) for x in (user['follows'] if user else [])}
            items = [it for it in items if (3, it['Author']) in follows or (4, it['Publisher']) in follows
                     or (1, it['Category']) in follows or (2, it['Category']) in follows]
        key, desc = self.SORTS[spec.get('sort', 'default')]
        return self.sorted_items(items, key, desc)

    # The store's ids of categories, authors and publishers: "<number>.<kind>" ("10.categories_book", "1001.author"),
    # the number before the dot being what a follow code ("10.BookCategory", "1001.Author") is made of.
    REF_KINDS = {'categories_book': 'category', 'categories_magazine': 'category', 'author': 'author', 'publisher': 'publisher'}

    def ref_names(self, kind):
        key = 'Author' if kind == 'author' else 'Publisher'
        return sorted({it[key] for it in self.s.items.values()})

    def ref(self, kind, val):
        """The store id of a category code, an author or a publisher (other kinds keep "<kind>.<value>")."""
        if kind == 'category':
            top = next((c for c in self.s.cat['categories'] if c['Code'] == (self.parent_cat(val) or val)), {})
            return '%s.categories_%s' % (val, 'book' if top.get('type') == 'Book' else 'magazine')
        if kind in ('author', 'publisher'):
            return '%d.%s' % ((1000 if kind == 'author' else 2000) + self.ref_names(kind).index(val) + 1, kind)
        return '%s.%s' % (kind, val)

    def canon(self, wid):
        """A store id ("10.categories_book.by.date") in the "<kind>.<value>" form the lists are kept by."""
        m = re.match(r'(\d+)\.(categories_book|categories_magazine|author|publisher)(.*)$', wid)
        if not m:
            return wid
        kind, n = self.REF_KINDS[m.group(2)], int(m.group(1))
        names = self.ref_names(kind) if kind != 'category' else None
        val = str(n) if kind == 'category' else (names[n % 1000 - 1] if 0 < n % 1000 <= len(names) else '')
        return '%s.%s%s' % (kind, val, m.group(3))

    def parent_cat(self, code):
        for c in self.s.cat['categories']:
            if any(x['Code'] == code for x in c.get('Subcategories', [])):
                return c['Code']
        return None

    def widget(self, wid, user, depth=0):
        s = self.s
        spec = s.cat['widgets'].get(wid, {})
        base = {'Id': wid, 'PredefinedId': wid, 'ParentId': 0, 'ParentPredefinedId': '', 'Title': spec.get('Title', wid),
                'Description': '', 'ImageUrl': self.cover('widget-' + wid), 'HeadImageUrl': '', 'ItemCode': '', 'ItemType': 0,
                'Type': spec.get('Type', 1), 'LinkUrl': 'melnevex://shop/widget?id=%s' % wid, 'OrderWidget': 0, 'Price': '',
                'IsFollow': False, 'DefaultSort': '', 'Subwidgets': [], 'OptionalParams': []}
        kind, _, val = self.canon(wid).partition('.')
        if kind == 'item' and val in s.items:
            return self.tile(s.items[val], 0, user=user)
        if depth > 3:
            return base
        subs = None
        # asked for alone, a sorted list (new releases, an author's or a publisher's books) answers its sort variants
        sorted_list = depth == 0 and (spec.get('sorted') or re.match(r'(author|publisher)\.[^.]+$', self.canon(wid)))
        if sorted_list or wid.endswith('.sort') and (spec.get('group') == 'sort' or self.items_of(wid[:-5], user) is not None):
            root = wid if spec.get('group') == 'sort' or sorted_list else wid[:-5]
            subs = [dict(self.widget('%s.by.%s' % (root, k), user, depth + 1), Title=k.capitalize())
                    for k in ('default', 'rank', 'date', 'price', 'title')]
            base['DefaultSort'] = s.cat['widgets'].get(root, {}).get('sort', 'default').capitalize()  # a variant's title
        elif spec.get('sections'):
            subs = [self.widget(x, user, depth + 1) for x in spec['sections']]
        elif spec.get('group') in ('category', 'author', 'publisher', 'magazine'):
            g = spec['group']
            if g == 'category':
                vals = [(c['Code'], c['Name']) for c in s.cat['categories']]
            elif g == 'magazine':
                vals = [(m['Code'], m['Name']) for m in s.cat['magazines']]
            else:
                key = 'Author' if g == 'author' else 'Publisher'
                vals = sorted({(it[key], it[key]) for it in s.items.values() if it['kind'] == spec.get('source', it['kind'])
                               and (g != 'author' or it['kind'] == 'Book')})
            vals = vals[:spec['limit']] if 'limit' in spec else vals
            subs = []
            for code, name in vals:
                w = self.widget(self.ref(g, code), user, depth + 1)
                w.update(Title=name, ItemCode=code,
                         IsFollow=bool(user) and any(f.get('Value') == code for f in user['follows']))
                subs.append(w)
        elif spec.get('group') == 'kinds':  # the category tree per kind ("Book categories", ...), items left out
            node = lambda c: dict(self.widget(self.ref('category', c['Code']), user, depth + 2),
                                  Subwidgets=[node(x) for x in c.get('Subcategories', [])])
            subs = [dict(base, Id='%s.%s' % (wid, k.lower()), Title='%s categories' % k, Type=0, Subwidgets=[
                node(c) for c in s.cat['categories'] if c.get('type') == k][:spec.get('limit')])
                for k in ('Book', 'Magazine', 'Newspaper')]
        elif spec.get('group') == 'searchsort':
            subs = [dict(base, Id=k, PredefinedId=k, Title=k.capitalize(), Subwidgets=[], Type=0)
                    for k in ('relevance', 'date', 'price', 'title')]
        else:
            items = self.items_of(wid, user)
            if items is None:
                raise HttpError(404, 'No such widget: %s' % wid)
            if kind in ('category', 'author', 'publisher', 'magazine'):
                val = re.sub(r'\.(paid|free)$', '', val)
                base['Title'] = self.cat_name(val) if kind == 'category' else (s.mags[val]['Name'] if kind == 'magazine' else val)
            subs = [self.tile(it, n, wid, user) for n, it in enumerate(items)]
        for n, w in enumerate(subs):
            w['OrderWidget'] = n
            w['ParentPredefinedId'] = wid
        base['Subwidgets'] = subs
        return base


# ----------------------------------------------------------------------------------------------- HTTP

class Req:
    def __init__(self, h):
        self.method = h.command
        self.host = (h.headers.get('Host') or '').split(':')[0].lower()
        u = urlsplit(h.path)
        self.path = re.sub('/+', '/', unquote(u.path))
        self.query = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        self.headers = h.headers
        self.https = h.server.https
        n = int(h.headers.get('Content-Length') or 0)
        if n:
            self.body = h.rfile.read(n)
        elif 'chunked' in (h.headers.get('Transfer-Encoding') or ''):
            self.body = b''
            while True:
                size = int(h.rfile.readline().split(b';')[0], 16)
                if size == 0:
                    h.rfile.readline()
                    break
                self.body += h.rfile.read(size)
                h.rfile.readline()
        else:
            self.body = b''
        self._json = None

    @property
    def json(self):
        if self._json is None:
            try:
                self._json = json.loads(self.body.decode('utf-8')) if self.body.strip() else {}
            except ValueError:
                raise HttpError(400, 'The body is not JSON')
            if not isinstance(self._json, dict):
                self._json = {'_': self._json}
        return self._json

    def token(self):
        m = re.search(r'token="([^"]*)"', self.headers.get('Authorization') or '')
        return m.group(1) if m else None

    def cookie(self, name):
        m = re.search(r'(?:^|;\s*)%s=([^;]*)' % re.escape(name), self.headers.get('Cookie') or '')
        return m.group(1) if m else None


class Resp:
    def __init__(self, body=b'', ctype='application/json; charset=utf-8', status=200, headers=None):
        self.body, self.ctype, self.status, self.headers = body, ctype, status, headers or {}


def js(obj, status=200, headers=None):
    return Resp(json.dumps(obj).encode('utf-8'), status=status, headers=headers)


def data(obj, status=200):
    return js({'data': obj}, status)


def apiv(obj):
    return js({'apiVersion': '1.0', 'data': obj})


def html(title, text, status=200):
    return Resp(('<html><head><title>%s</title></head><body><h1>%s</h1>%s</body></html>' % (title, title, text)).encode(),
                'text/html; charset=utf-8', status)


def raw(req, content, ctype):
    """File bytes with Range support: 206 for a part, 416 once the client has everything."""
    rng = re.match(r'bytes=(\d+)-(\d*)', req.headers.get('Range') or '')
    if rng:
        start = int(rng.group(1))
        end = int(rng.group(2)) if rng.group(2) else len(content) - 1
        if start >= len(content):
            return Resp(b'', ctype, 416, {'Content-Range': 'bytes */%d' % len(content)})
        end = min(end, len(content) - 1)
        return Resp(content[start:end + 1], ctype, 206, {'Content-Range': 'bytes %d-%d/%d' % (start, end, len(content)),
                                                         'Accept-Ranges': 'bytes'})
    return Resp(content, ctype, 200, {'Accept-Ranges': 'bytes'})


# ----------------------------------------------------------------------------------------------- services

class Services:
    def __init__(self, store):
        self.s, self.v = store, Views(store)

    # ------------------------------------------------------------------ store service (WCF: {"<M>Result": ...})
    def store(self, req):
        method = req.path.rstrip('/').split('/')[-1]
        b = req.json
        user = self.s.token_user(ci(b.get('tokenContext'), 'TokenKey'), False) or self.s.token_user(req.token(), False)
        fn = getattr(self, 'store_' + method, None)
        if fn is None:
            raise HttpError(404, 'Unknown store method %s' % method)
        return js({method + 'Result': fn(b, user)})

    def store_GetPriceInfos(self, b, u):
        """Prices of audio books by their Paysbuy product codes (AU<id>), as AudioPriceService asks for them."""
        out = []
        for code in b.get('productCodes') or []:
            a = self.s.audio.get(int(code[2:])) if str(code).startswith('AU') and code[2:].isdigit() else None
            if a:
                out.append(dict(self.v.price({'Code': code, 'price': a['price']}), InAppID='audio_%d' % a['id']))
        return out

    def store_GetWidgetInfo(self, b, u):
        return self.v.widget(b.get('id', ''), u)

    def store_GetSubWidgetInfo(self, b, u):
        return page(self.v.widget(b.get('id', ''), u)['Subwidgets'], b.get('start'), b.get('length'))

    def store_GetWidgetBackIssueMagazine(self, b, u):
        items = self.v.items_of('magazine.%s' % b.get('magazineCode'), u) or []
        return [self.v.tile(it, n, 'magazine.%s' % b.get('magazineCode'), u) for n, it in enumerate(page(items, b.get('start'), b.get('length')))]

    def store_GetMagazineInfosEx(self, b, u):
        return [self.v.magazine_info(self.s.mags[c], u) for c in b.get('magazineCodes') or [] if c in self.s.mags]

    def store_GetMagazineIssueInfos(self, b, u):
        return [self.v.book_info(self.s.items[c], u) for c in b.get('magazineIssueCodes') or [] if c in self.s.items]

    def store_GetBookInfos(self, b, u):
        return [self.v.book_info(self.s.items[c], u) for c in b.get('bookCodes') or [] if c in self.s.items]

    def store_GetBookPages(self, b, u):
        it = self.item(b.get('magazineIssueCode'))
        return [{'FileName': 'page_%d.pdf' % i, 'PresentationPageIndex': i, 'Revision': 1, 'SourcePageIndex': i} for i in range(it['pages'])]

    def store_GetSubscriptionOptions(self, b, u):
        m = self.s.mags.get(b.get('magazineCode'))
        return self.v.magazine_info(m, u)['AutoSubscriptions'] if m else []

    def store_GetItemRating(self, b, u):
        revs = self.s.reviews.get(b.get('itemId'), [])
        counts = [sum(1 for r in revs if round(r['Rating']) == n) for n in range(1, 6)]
        return dict({'ItemId': b.get('itemId'), 'NumberOfReview': len(revs),
                     'OverallRating': round(sum(r['Rating'] for r in revs) / len(revs), 2) if revs else 0.0},
                    **{'Rate%d' % (n + 1): c for n, c in enumerate(counts)})

    def store_GetItemReview(self, b, u):
        revs = list(reversed(self.s.reviews.get(b.get('itemId'), [])))
        return {'start': b.get('start', 0), 'length': b.get('length', 0), 'totalReviewAvailable': len(revs),
                'Reviews': page(revs, b.get('start'), b.get('length'))}

    def store_GetItemMessage(self, b, u):
        return page(list(reversed(self.s.chats.get(b.get('itemId'), []))), b.get('start'), b.get('length'))

    def item_of_key(self, key):
        return self.s.items.get((key or '').partition('_')[2])

    def store_SubmitItemReview(self, b, u):
        r = b.get('review') or {}
        if not self.item_of_key(b.get('itemId')) or not r.get('ReviewText'):
            raise HttpError(400, 'A review needs an item and a text')
        uid = str(r.get('UserId') or '')
        writer = u or (self.s.by_id.get(int(uid)) if uid.isdigit() else None)
        with self.s.lock:
            self.s.reviews[b['itemId']].append({'Reviewer': r.get('Reviewer') or '', 'ReviewText': r['ReviewText'],
                                                'Rating': float(r.get('Rating') or 0), 'ReviewDate': today(), 'Subject': r.get('Subject') or '',
                                                'UserId': uid, 'MelnevexVeriflyPurchase': self.s.owns(writer, self.item_of_key(b['itemId'])['Code'])})
        return True

    def store_SubmitItemMessage(self, b, u):
        m = b.get('message') or {}
        it = self.item_of_key(b.get('itemId'))
        if not it or not m.get('MessageText'):
            raise HttpError(400, 'A message needs an item and a text')
        with self.s.lock:
            self.s.chats[b['itemId']].append({'CreateDate': today(), 'ItemName': it['IssueName'], 'Messager': str(m.get('Messager') or ''),
                                              'MessageText': m['MessageText'], 'MelnevexVeriflyPurchase': self.s.owns(u, it['Code']),
                                              'Subject': m.get('Subject') or '', 'UserId': u['id'] if u else 0, 'UserType': 1 if u else 0})
        return True

    def metas(self, items, start, length):
        return [self.v.meta(it, int(start or 0) + n, len(items)) for n, it in enumerate(page(items, start, length))]

    def store_GetMetaMagazineIssueInfos(self, b, u):
        return self.metas(self.v.items_of('magazine.%s' % b.get('magazineCode'), u) or [], b.get('start'), b.get('length'))

    def match(self, it, keyword):
        k = (keyword or '').lower()
        return k in ' '.join([it['IssueName'], it['Author'], it['Publisher'], it.get('magazine', {}).get('Name', '')]).lower()

    def store_GetMetaBookInfos(self, b, u):
        cat = b.get('categoryCode') or '_All'
        items = [it for it in self.s.items.values() if it['kind'] == 'Book' and self.match(it, b.get('keyword'))
                 and (cat == '_All' or it['Category'] == cat or self.v.parent_cat(it['Category']) == cat)]
        return self.metas(self.v.sorted_items(items, 'rank'), b.get('start'), b.get('length'))

    def store_GetMetaMagazineInfos(self, b, u):
        opts = {ci(o, 'Key'): ci(o, 'Value') for o in b.get('optionalParams') or []}
        mags = [m for m in self.s.cat['magazines'] if (opts.get('keyword') or '').lower() in m['Name'].lower()]
        latest = [self.s.items[max(m['issues'], key=lambda i: i['IssueDate'])['Code']] for m in mags]
        return [dict(self.v.meta(it, n, len(mags)), Code=m['Code']) for n, (m, it) in
                enumerate(page(list(zip(mags, latest)), opts.get('start'), opts.get('length')))]

    def store_GetBookRelate(self, b, u):
        it = self.item(b.get('bookCode'))
        rel = [x for x in self.s.items.values() if x['Code'] != it['Code'] and x['kind'] == 'Book'
               and (x['Author'] == it['Author'] or x['Category'] == it['Category'])]
        return [self.v.tile(x, n, 'relate.' + it['Code'], u) for n, x in enumerate(page(self.v.sorted_items(rel, 'rank'), b.get('start'), b.get('length')))]

    def search(self, b, kinds):
        items = [it for it in self.s.items.values() if it['kind'] in kinds and self.match(it, b.get('keyword'))]
        key, desc = self.v.SORTS.get(b.get('sortId') or 'default', ('rank', False))
        items = self.v.sorted_items(items, key, desc)
        return [self.v.search_info(it, n) for n, it in enumerate(page(items, b.get('start'), b.get('length')))]

    def store_SearchBookInfo(self, b, u):
        return self.search(b, ('Book',))

    def store_SearchMagazineInfo(self, b, u):
        return self.search(b, ('Magazine', 'Newspaper'))

    def store_GetPromotionInfo(self, b, u):
        key = 'ExpiredDate' if 'end' in (b.get('sortId') or '') else 'CreatDate'
        promos = sorted(self.s.cat['promotions'], key=lambda p: p[key], reverse=key == 'CreatDate')
        out = []
        for n, p in enumerate(page(promos, b.get('start'), b.get('length'))):
            img = self.v.cover('promo-%d' % p['PromotionId'])
            out.append(dict(p, AppCode=ci(b.get('tokenContext'), 'AppCode') or '', Subject=p['Title'], ImageUrl=img, ImageWidth=120,
                            ImageHeight=160, OrderId=n, SpacialCaption=p['SubTitle'], SpacialCenterText=p['Title'],
                            SpacialCenterSmallText=p['SubTitle'], SpacialLeftImageUrl=img, SpacialRightImageUrl=img,
                            SpacialLinkUrl=p['LinkUrl']))
        return out

    def store_GetUserFollowInfo(self, b, u):
        types = set(b.get('type') or [1, 2, 3, 4])
        return [{k: f[k] for k in ('Code', 'Id', 'Name', 'Type')} for f in (u['follows'] if u else []) if f['Type'] in types]

    def wish_tiles(self, b, u, kinds):
        items = [self.s.items[c] for c in sorted(u['wish']) if self.s.items[c]['kind'] in kinds] if u else []
        return [self.v.tile(it, n, 'wishlist', u) for n, it in enumerate(page(items, b.get('start'), b.get('length')))]

    def store_GetUserWishBookInfo(self, b, u):
        return self.wish_tiles(b, u, ('Book',))

    def store_GetUserWishMagazineInfo(self, b, u):
        return self.wish_tiles(b, u, ('Magazine', 'Newspaper'))

    def store_IsUserWishBook(self, b, u):
        return bool(u) and b.get('bookCode') in u['wish']

    def store_IsUserWishmagazine(self, b, u):
        return bool(u) and b.get('issueCode') in u['wish']

    def store_GetItemURL(self, b, u):
        if str(b.get('itemCode')) in self.s.mags:  # the reader shares a magazine issue's page by its magazine's code
            return '%s/magazine/%s' % (self.s.settings['webBase'], b.get('itemCode'))
        it = self.item(str(b.get('itemCode')))
        return '%s/%s/%s' % (self.s.settings['webBase'], 'book' if it['kind'] == 'Book' else 'magazine', it['Code'])

    def item(self, code):
        it = self.s.items.get(str(code))
        if not it:
            raise HttpError(404, 'No such item: %s' % code)
        return it

    # ------------------------------------------------------------------ book service (ASMX: {"d": ...})
    def book(self, req):
        method = req.path.rstrip('/').split('/')[-1]
        fn = getattr(self, 'book_' + method, None)
        if fn is None:
            raise HttpError(404, 'Unknown book service method %s' % method)
        user = self.s.token_user(req.token()) or self.s.token_user(req.cookie('ASP.NET_SessionId'))
        out = fn(req.json, user, req)
        return out if isinstance(out, Resp) else js({'d': out})

    def need(self, user):
        if user is None:
            raise HttpError(401, 'Sign in first', 401)
        return user

    def book_RequestSessionID(self, b, u, req):
        sid = secrets.token_hex(12)
        with self.s.lock:
            self.s.sessions[sid] = u['id'] if u else None
        return js({'d': sid}, headers={'Set-Cookie': 'ASP.NET_SessionId=%s; path=/' % sid})

    def book_RestoreSession(self, b, u, req):
        sid = b.get('tokenkey')
        with self.s.lock:
            if sid not in self.s.sessions:
                return None
            if u:
                self.s.sessions[sid] = u['id']
        return js({'d': sid}, headers={'Set-Cookie': 'ASP.NET_SessionId=%s; path=/' % sid})

    def book_GetCategoryInfos(self, b, u, req):
        t = (b.get('categoryType') or '').lower()
        strip = lambda c: {k: ([strip(x) for x in v] if k == 'Subcategories' else v) for k, v in c.items() if k != 'type'}
        return [strip(c) for c in self.s.cat['categories'] if not t or c['type'].lower() == t or t.isdigit()]

    def book_GetMetaMagazineIssueInfos(self, b, u, req):
        if b.get('magazineType') == 'Libraries':
            lib = self.need(u)['library']
            items = [self.s.items[c] for c, e in sorted(lib.items(), key=lambda x: -x[1]['ts'])
                     if not e['removed'] and self.s.items[c]['kind'] != 'Book']
            return [{k: v for k, v in m.items() if k != 'TotalResultLength'} for m in self.metas(items, 0, 0)]
        return self.metas(self.v.items_of('magazine.%s' % b.get('magazineCode'), u) or [], b.get('start'), b.get('length'))

    def book_GetMagazineIssueInfos(self, b, u, req):
        return [self.v.issue_info(self.s.items[c], u) for c in b.get('magazineIssueCodes') or [] if c in self.s.items]

    def book_GetBookInfos(self, b, u, req):
        return [self.v.issue_info(self.s.items[c], u) for c in b.get('bookCodes') or [] if c in self.s.items]

    def book_GetMetaBookInfos(self, b, u, req):
        if b.get('categoryCode') == '_Libraries':
            lib = self.need(u)['library']
            items = [self.s.items[c] for c, e in sorted(lib.items(), key=lambda x: -x[1]['ts'])
                     if not e['removed'] and self.s.items[c]['kind'] == 'Book']
            return [{k: v for k, v in m.items() if k != 'TotalResultLength'} for m in self.metas(items, 0, 0)]
        return self.store_GetMetaBookInfos(b, u)

    def book_GetBookPages(self, b, u, req):
        it = self.item(b.get('magazineIssueCode'))
        n = it['pages']
        if b.get('pageType') != 'Sample':
            if not self.s.readable(u, it['Code']):
                raise HttpError(403, 'This item is not in your library', 403)
        else:
            n = min(n, int(self.s.settings['samplePages']))
        return [{'PresentationPageIndex': i, 'SourcePageIndex': i, 'Revision': 1, 'PageName': 'Page %d' % (i + 1)} for i in range(n)]

    def book_GetAssetFiles(self, b, u, req):
        it = self.item(b.get('magazineIssueCode'))
        code, base, out = it['Code'], '%s/issue/%s' % (self.s.settings['filesBase'], it['Code']), []
        full = self.s.readable(u, code)
        for r in b.get('assetRequests') or []:
            kind, idtype = (ci(r, 'Type') or '').upper(), (ci(r, 'FileIdType') or '').upper()
            w, h, rid = ci(r, 'Width') or 0, ci(r, 'Height') or 0, str(ci(r, 'RequestId', ''))
            for fid in ci(r, 'FileIds') or []:
                fid = str(fid)
                if kind == 'PLIST':
                    url, size = base + '/plist.xml', len(self.v.plist(it))
                elif kind == 'EPUB':
                    if not full or it['format'] != 'epub':
                        continue
                    url, size = base + '/book.zip', len(self.s.cached(('epubzip', code), lambda: self.v.epub_zip(it)))
                elif kind == 'PDF':
                    idx = int(re.sub(r'\D', '', fid) or -1)
                    if not 0 <= idx < it['pages'] or (not full and idx >= int(self.s.settings['samplePages'])):
                        continue
                    url, size = '%s/page/%d.pdf' % (base, idx), len(self.v.page_pdf(it, idx))
                elif idtype == 'PAGEPREVIEW' or kind == 'JPG':
                    url, size = '%s/preview/%dx%d/%s.jpg' % (base, w or 240, h or 320, fid), 0
                elif idtype == 'INTERACTIVE':
                    if not full or fid not in self.v.asset_names(it):
                        continue
                    url, size = '%s/asset/%s' % (base, quote(fid)), len(self.v.asset(it, fid))
                else:
                    continue
                out.append({'FileId': fid, 'FileSize': size, 'PrimaryUrl': url, 'SecondURL': url, 'MagazineIssueCode': code,
                            'Width': w, 'Height': h, 'RequestId': rid})
                if kind == 'EPUB':
                    password, phrase = self.v.epub_secret(it)
                    out[-1].update(PP=des3_encrypt_b64(password, phrase), PS=phrase)
        return out

    def book_RegisterNewAccount(self, b, u, req):
        try:
            with self.s.lock:
                self.s.add_user(b.get('username') or '', b.get('password') or '', b.get('firstname'), b.get('lastname'))
            return {'IsSuccess': True, 'Message': 'Account created', 'ResultCode': 0}
        except HttpError as e:
            return {'IsSuccess': False, 'Message': e.message, 'ResultCode': 1}

    def wish(self, u, code, add):
        u = self.need(u)
        self.item(code)
        with self.s.lock:
            (u['wish'].add if add else u['wish'].discard)(code)
        return {'__type': 'UserWishListInfo', 'IsSuccess': True, 'ResultCode': 0, 'Message': 'Success',
                'Code': code, 'IsWish': code in u['wish']}

    def book_SubmitUserWishBook(self, b, u, req):
        return self.wish(u, b.get('bookCode'), True)

    def book_RemoveUserWishBook(self, b, u, req):
        return self.wish(u, b.get('bookCode'), False)

    def book_SubmitUserWishMagazine(self, b, u, req):
        return self.wish(u, b.get('issueCode'), True)

    def book_RemoveUserWishMagazine(self, b, u, req):
        return self.wish(u, b.get('issueCode'), False)

    FOLLOW_TYPES = {'BookCategory': 1, 'MagazineCategory': 2, 'Author': 3, 'Publisher': 4}

    def follow(self, req, b, u):
        u = self.need(u)
        method = req.path.rstrip('/').split('/')[-1]
        add = method.startswith('Submit')
        ftype = self.FOLLOW_TYPES[re.sub(r'^(SubmitUserFollow|UnFollow)', '', method)]
        num = str(b.get('code')).split('.')[0]
        kind = 'category' if ftype <= 2 else ('author' if ftype == 3 else 'publisher')
        value = self.v.canon('%s.%s' % (num, {'category': 'categories_book'}.get(kind, kind))).partition('.')[2]
        code = '%s.%s' % (num, [t for t, n in self.FOLLOW_TYPES.items() if n == ftype][0])
        name = self.v.cat_name(value) if ftype <= 2 else value
        with self.s.lock:
            u['follows'] = [f for f in u['follows'] if not (f['Type'] == ftype and f['Code'] == code)]
            if add:
                u['follows'].append({'Code': code, 'Id': int(num) if num.isdigit() else 0, 'Name': name, 'Type': ftype,
                                     'Value': value})
        return {'__type': 'UserFollowInfo', 'IsSuccess': True, 'ResultCode': 0, 'Message': '', 'Code': code, 'IsFollow': add}

    def book_GetSyncLastPageInfo(self, b, u, req):
        lp = self.need(u)['lastpages'].get(b.get('issueCode'))
        return {'__type': 'UserSyncLastPageInfo', 'IssueCode': b.get('issueCode'), 'LastPageIndex': lp['page'] if lp else 0,
                'SyncLastDate': lp['date'] if lp else '', 'Type': self.s.items.get(b.get('issueCode'), {}).get('kind', '')}

    def book_SubmitSyncLastPage(self, b, u, req):
        self.item(b.get('issueCode'))
        with self.s.lock:
            self.need(u)['lastpages'][b['issueCode']] = {'page': int(b.get('pageIndex') or 0), 'date': today()}
        return {'__type': 'UserWishListInfo', 'IsSuccess': True, 'ResultCode': 0, 'Message': ''}

    def book_GetSyncBookMarkInfo(self, b, u, req):
        lp = self.need(u)['lastpages'].get(b.get('issueCode'))
        return [dict(m, __type='UserSyncBookMarkInfo', LastPageIndex=lp['page'] if lp else 0)
                for m in u['bookmarks'] if m['IssueCode'] == b.get('issueCode')]

    def book_SubmitSyncBookMark(self, b, u, req):
        it = self.item(b.get('issueCode'))
        with self.s.lock:
            marks = self.need(u)['bookmarks']
            marks.append({'IssueCode': it['Code'], 'Type': it['kind'], 'BookMarkId': max([m['BookMarkId'] for m in marks] + [0]) + 1,
                          'PageIndex': int(b.get('pageIndex') or 0), 'ChapterIndex': int(b.get('chapterIndex') or 0),
                          'AmountPage': int(b.get('amountPage') or 0), 'SyncLastDate': today(), 'Savename': b.get('markName') or ''})
        return {'__type': 'UserWishListInfo', 'IsSuccess': True, 'ResultCode': 0, 'Message': str(marks[-1]['BookMarkId'])}

    def book_RemoveUserSyncBookMark(self, b, u, req):
        with self.s.lock:
            marks = self.need(u)['bookmarks']
            keep = [m for m in marks if str(m['BookMarkId']) != str(b.get('bookMarkId'))]
            found = len(keep) != len(marks)
            u['bookmarks'] = keep
        return {'__type': 'UserWishListInfo', 'IsSuccess': found, 'ResultCode': 0 if found else 1, 'Message': '' if found else 'No such bookmark'}

    def book_GetAccountInfo(self, b, u, req):
        u = self.need(u)
        return {'AccountId': u['id'], 'UserName': u['email'], 'Email': u['email'], 'FirstName': u['first'], 'LastName': u['last'],
                'MemberCode': str(u['numericId']), 'IsTestUser': u['testUser']}

    def book_MobileDetectClientInfo(self, b, u, req):
        return {'MSISDN': self.s.carrier.get('msisdn', ''), 'MobileOperator': b.get('mobileOperator', '')}

    def book_MobileRequestOnetimePassword(self, b, u, req):
        otp = '%06d' % secrets.randbelow(10 ** 6)
        with self.s.lock:
            self.s.carrier['otp:' + str(b.get('phoneNumber'))] = otp
        return {'IsSuccess': True, 'Message': 'A one-time password was sent to %s' % b.get('phoneNumber')}

    def book_RedeemProduct(self, b, u, req):
        u = self.need(u)
        try:
            parts = base64.b64decode(b.get('transactionReceipt') or '').decode().split(';')
        except ValueError:
            parts = []
        code = parts[2] if len(parts) == 3 else ''
        with self.s.lock:
            if b.get('productType') == 'AIS_Direct':
                tx = self.s.tx.get(code)
                item = tx['items'][0] if tx and tx['paid'] and subscriber(tx.get('msisdn')) == subscriber(parts[1]) else None
            else:
                item = self.s.cat['redeemCodes'].get(code)
            used = u.setdefault('redeemed', set())
            if not item or code in used:
                return {'IsSuccess': False, 'Message': 'This code cannot be redeemed'}
            used.add(code)
            self.s.grant(u, item)
        return {'IsSuccess': True, 'Message': '%s was added to your library' % self.s.items[item]['IssueName']}

    def book_GetUserSubscriptions(self, b, u, req):
        return [{'MagazineCode': m, 'MagazineName': self.s.mags[m]['Name'], 'RemainingIssueCount': n}
                for m, n in self.need(u)['subscriptions'].items()]

    def book_CanPurchaseProduct(self, b, u, req):
        code = re.sub(r'^PC', '', str(b.get('purchaseCode') or ''))
        if code not in self.s.items and not self.s.subscription(code):
            return {'IsSuccess': False, 'Message': 'Unknown product'}
        if self.s.owns(u, code):
            return {'IsSuccess': False, 'Message': 'You already own this item'}
        return {'IsSuccess': True, 'Message': ''}

    def book_CanPurchaseProductGooglePlay(self, b, u, req):
        pid = b.get('googlePlayProductId') or ''
        it = next((x for x in self.s.items.values() if self.v.price(x)['InAppID'] == pid), None)
        if it is None:
            rc, msg = 2, 'Unknown product'
        elif self.s.owns(u, it['Code']):
            rc, msg = 1, 'You already own this item'
        else:
            rc, msg = 0, ''
        return {'__type': 'CanPurchaseResult', 'IsSuccess': rc == 0, 'Message': msg, 'ResultCode': rc}

    # ------------------------------------------------------------------ payments: every purchase stays unpaid until a test pays it
    def new_tx(self, user, items, amount, callback, kind, **extra):
        tx = dict({'id': secrets.token_hex(8).upper(), 'user': user['id'] if user else None, 'items': items, 'amount': amount,
                   'callback': callback, 'kind': kind, 'paid': False}, **extra)
        with self.s.lock:
            self.s.tx[tx['id']] = tx
        return tx

    def user_by_name(self, name):
        name = str(name or '')
        return self.s.by_id.get(int(name)) if name.isdigit() else self.s.users.get(name.lower())

    def codes_of(self, items):
        return [str(ci(i, 'Code') or ci(i, 'code') or ci(i, 'purchaseCode') or '').replace('PC', '', 1) for i in items or []]

    def pay(self, req):
        method = req.path.rstrip('/').split('/')[-1]
        b = req.json
        user = self.user_by_name(b.get('accountName'))
        codes = self.codes_of(b.get('items'))
        if user is None or not codes or any(c not in self.s.items and not self.s.subscription(c) for c in codes):
            return js({'d': {'Success': False, 'ReferencCode': '', 'ApproveCode': '', 'ErrorMessage': 'Unknown account or item'}})
        if method == 'CheckOutFreeBooksEx':
            if any(self.s.items.get(c, {'price': 1})['price'] != 0 for c in codes):
                return js({'d': {'Success': False, 'ReferencCode': '', 'ApproveCode': '', 'ErrorMessage': 'Not all items are free'}})
            tx = self.new_tx(user, codes, 0, '', 'free')
            with self.s.lock:
                tx['paid'] = True
                for c in codes:
                    self.s.grant(user, c)
            return js({'d': {'Success': True, 'ReferencCode': tx['id'], 'ApproveCode': 'FREE-' + tx['id']}})
        if method == 'PayWithPaysbuyEx':
            tx = self.new_tx(user, codes, b.get('amount'), 'http://shop-callback.example/info.aspx', 'paysbuy')
            return js({'d': {'Success': True, 'ReferencCode': tx['id'], 'ApproveCode': ''}})
        raise HttpError(404, 'Unknown payment method %s' % method)

    def pay_page(self, tx, callback=None):
        """The payment page a WebView opens: it sends the app back to its callback, paid or not."""
        if tx is None:
            return html('Payment', '<p>Unknown payment reference.</p>', 404)
        cb = callback or tx['callback'] or 'http://shop-callback.example/info.aspx'
        if tx['paid']:
            return Resp(b'', 'text/html', 302, {'Location': '%s?result=success&message=%s' % (cb, quote('Payment received'))})
        return html('Payment not completed', '<p>Reference %s: no payment was made.</p><p><a href="%s?result=fail&message=%s">'
                    'Back to the shop</a></p>' % (tx['id'], cb, quote('Payment not completed')))

    def web(self, req):
        q = req.query
        if req.host == 'www.paysbuy.com':
            return self.pay_page(self.s.tx.get(q.get('refid')))
        if req.path.lower().endswith('checkoutex.aspx'):
            form = dict(q, **{k: v[0] for k, v in parse_qs(req.body.decode('utf-8', 'replace')).items()})
            user = self.user_by_name(form.get('username'))
            code = re.sub(r'^PC', '', form.get('code', ''))
            if user is None or code not in self.s.items:
                return html('Checkout', '<p>Unknown account or item.</p>', 404)
            return self.pay_page(self.new_tx(user, [code], self.s.items[code]['price'], '', 'web'))
        if req.path.lower().endswith('info.aspx'):
            # the title the app's web view reads as the outcome of a Paysbuy payment
            title = 'Melnevex Paymant Result: Payment %s' % ('Success' if q.get('result') == 'success' else 'Failed')
            return html(title, '<p>%s</p>' % xesc(' '.join('%s=%s' % kv for kv in q.items())))
        return html('Bookstore', '<p>%s</p>' % xesc(req.path))

    def gateway(self, req):
        p, b = req.path.strip('/').split('/'), req.json if req.method == 'POST' else {}
        if req.method == 'GET' and p[0] in ('pay', 'authorize'):
            tx = self.s.tx.get(p[-1])
            if p[0] == 'authorize' and tx:
                cb = tx['callback'] or 'http://shop-callback.example/info.aspx'
                if not tx['paid']:
                    return html('Not authorized', '<p><a href="%s?resultCode=401&message=%s">Back</a></p>' % (cb, quote('Not authorized')))
                return Resp(b'', 'text/html', 302, {'Location': '%s?resultCode=200&authorizeCode=%s&transactionId=%s&message=ok'
                                                              % (cb, tx['authorizeCode'], tx['id'])})
            return self.pay_page(tx)
        if p[-1] == 'authorizeUriRequest':
            user = self.s.by_id.get(int(p[p.index('user') + 1])) if p[p.index('user') + 1].isdigit() else None
            tx = self.new_tx(user, self.codes_of(b.get('items')), b.get('price'), b.get('redirectUrl'), 'airtime:' + p[-3],
                             authorizeCode=secrets.token_hex(6))
            return apiv({'isSuccess': True, 'uri': 'https://%s/authorize/%s' % (req.host, tx['id']), 'message': ''})
        if p[-1] == 'accessTokenRequest':
            tx = self.s.tx.get(b.get('transactionId'))
            if not tx or not tx['paid'] or tx['authorizeCode'] != b.get('authorizeCode'):
                return apiv({'isSuccess': False, 'token': '', 'msisdn': '', 'tokenType': '', 'expireDateTime': '', 'isSandbox': True,
                             'message': 'The payment was not authorized'})
            tx['token'] = secrets.token_hex(8)
            return apiv({'isSuccess': True, 'token': tx['token'], 'msisdn': tx.get('msisdn', '639000000000'), 'tokenType': 'bearer',
                         'expireDateTime': today(), 'isSandbox': True, 'message': ''})
        if p[-1] == 'claim':
            token = b.get('token') or (p[p.index('token') + 1] if 'token' in p else None)
            tx = self.s.tx.get(b.get('transactionId'))
            if 'msisdn' in p:  # a later purchase, claimed with the cached token: a charge on the token's account
                account = next((t for t in list(self.s.tx.values()) if t.get('token') == token and t['paid']), None)
                codes = self.codes_of(b.get('items'))
                tx = next((t for t in list(self.s.tx.values()) if t['kind'] == 'airtime:token' and t.get('token') == token
                           and t['items'] == codes and not t.get('claimed')), None)
                if account and tx is None and codes:
                    tx = self.new_tx(self.s.by_id.get(account['user']), codes, b.get('price'), '', 'airtime:token', token=token)
                if tx and not tx['paid']:
                    return apiv({'isSuccess': False, 'isSandbox': True, 'message': 'Charge %s is not paid yet' % tx['id']})
            ok = bool(tx and tx['paid'] and tx.get('token') == token and not tx.get('claimed'))
            if ok and tx['kind'] == 'airtime:token':
                tx['claimed'] = True
            return apiv({'isSuccess': ok, 'isSandbox': True, 'message': '' if ok else 'Nothing to claim'})
        user = self.user_by_name(b.get('accountName'))
        codes = self.codes_of(b.get('items'))
        if user is None or not codes:
            return apiv({'isSuccess': False, 'url': '', 'message': 'Unknown account or no items'})
        tx = self.new_tx(user, codes, b.get('amount'), b.get('redirectUrl'), 'gateway:' + '/'.join(p))
        return apiv({'isSuccess': True, 'url': 'https://%s/pay/%s' % (req.host, tx['id']), 'message': ''})

    def carrier(self, req):
        if 'generatepasskey' in req.body.decode('utf-8', 'replace').lower() or req.path.endswith('gssoweb'):
            tid = re.search(r'<transactionID>([^<]*)<', req.body.decode('utf-8', 'replace'), re.I)
            key = hashlib.sha1(((tid.group(1) if tid else '') + self.s.secret.hex()).encode()).hexdigest()[:16]
            return Resp(('<?xml version="1.0"?><soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>'
                         '<generatePasskeyResponse><passKey>%s</passKey></generatePasskeyResponse></soap:Body></soap:Envelope>' % key).encode(),
                        'text/xml; charset=utf-8')
        method, b, c = req.path.rstrip('/').split('/')[-1], req.json, self.s.carrier
        msisdn = str(b.get('msisdn') or '')
        res = lambda rc, data='', msg='': js({'d': {'ResultCode': rc, 'MessageKey': data, 'Message': msg}})
        with self.s.lock:
            if method == 'CheckNumber':
                return res(0, '1', 'postpaid') if msisdn.startswith('66') and len(msisdn) == 11 else res(1, '', 'Not a carrier number')
            if method == 'SendOTP':
                ref = secrets.token_hex(4).upper()
                c['otp:' + ref] = ('%06d' % secrets.randbelow(10 ** 6), msisdn)
                return res(0, ref, 'sent')
            if method == 'GetPasskey':
                otp = c.get('otp:' + str(b.get('transactionId')))
                if not otp or otp != (str(b.get('oneTimePass')), msisdn):
                    return res(2, '', 'Wrong one-time password')
                key = secrets.token_hex(8)
                c['key:' + key] = msisdn
                return res(0, key, 'ok')
            if method == 'ReservePurchase':
                content = re.sub(r'^PC', '', str(b.get('contentId')))  # the app sends the price's purchase code
                if c.get('key:' + str(b.get('passkey'))) != msisdn or content not in self.s.items:
                    return res(3, '', 'Invalid passkey or content')
                tx = self.new_tx(None, [content], self.s.items[content]['price'], '', 'carrier', msisdn=msisdn)
                return res(0, tx['id'], 'reserved')
            if method == 'PurchaseItem':
                tx = self.s.tx.get(str(b.get('transactionId')))
                if not tx or tx.get('msisdn') != msisdn:
                    return res(4, '', 'Unknown reservation')
                if not tx['paid']:
                    return res(5, tx['id'], 'The charge was declined')
                return res(0, tx['id'], 'purchased')
        raise HttpError(404, 'Unknown carrier method %s' % method)

    # ------------------------------------------------------------------ catalogue extras: free issue, cross-sale
    def catalog(self, req):
        p = req.path.strip('/').split('/')
        if len(p) == 4 and p[0] == 'app' and p[2] == 'magazineIssue':
            it = self.item(p[3])
            b = self.v.book_info(it, None)
            return apiv({'code': it['Code'], 'title': it['IssueName'], 'coverImageUrl': b['CoverUrl'], 'permissionLevel': 1 if it.get('meFree') else 2,
                         'digitalFormat': it['format'].upper(), 'digitalInteractiveSizeDisplayText': '%d KB' % (b['InteractiveSize'] // 1024),
                         'digitalInteractiveSizeByteCount': b['InteractiveSize'], 'digitalSizeDisplayText': '%d KB' % (b['FileSize'] // 1024),
                         'digitalSizeByteCount': int(b['FileSize']), 'digitalPageCount': it['pages'], 'availableDate': it['IssueDate'],
                         'releaseDate': it['IssueDate'], 'paperPrintLength': it['pages'], 'magazineName': b['MagazineName'],
                         'issueName': it['IssueName'], 'magazineCode': b['ParentCode']})
        if len(p) == 5 and p[0] == 'app' and p[2] == 'crosssale':
            kind, code = p[3].lower(), p[4]
            if kind == 'audio':
                a = self.s.audio.get(int(code)) if code.isdigit() else None
                book = a.get('book') if a else None
                audio = a['id'] if a else None
            else:
                book = self.item(code)['Code']
                audio = self.s.items[book].get('audio')
            return data({'book': {'bookCode': book} if book else None, 'audio': {'audioId': audio} if audio else None})
        raise HttpError(404, 'No such catalogue path')

    # ------------------------------------------------------------------ audio catalogue (widgets, detail, search, share)
    def audio_list(self, spec, app):
        items = list(self.s.audio.values())
        if 'items' in spec:
            items = [self.s.audio[i] for i in spec['items']]
        if spec.get('filter') == 'free':
            items = [a for a in items if a['price'] == 0]
        sort = spec.get('sort')
        if sort == 'date':
            items.sort(key=lambda a: a['saleDate'], reverse=True)
        elif sort == 'title':
            items.sort(key=lambda a: a['title'])
        return [self.v.audio_info(a, app) for a in items]

    def audio_widget(self, wid, app, extra, q, depth=0):
        spec = self.s.cat['audioWidgets'].get(wid)
        if spec is None:
            raise HttpError(404, 'No such audio widget: %s' % wid)
        if 'children' in spec and depth == 0:
            rows = [self.audio_widget(c, app, [], {}, 1) for c in spec['children']]
        else:
            rows = self.audio_list(spec, app)
        if 'paid' in extra or 'free' in extra:
            rows = [r for r in rows if r.get('isFree') == ('free' in extra)]
        if spec.get('remoteConfig') and not extra and not q:   # the whole package (ObServiceContext.startGetAudioWidgetPackage)
            rows += [{'name': k, 'title': k, 'linkUrl': v} for k, v in self.s.config.items()]  # also carries the remote config
        total = len(rows)
        if 'start' in q or 'length' in q:
            rows = page(rows, q.get('start'), q.get('length'))
        return {'id': zlib.crc32(wid.encode()) % 10000, 'name': spec['title'], 'title': spec['title'], 'type': spec['type'], 'total': total,
                'linkUrl': 'app/%s/widget/%s' % (app, wid), 'imageUrl': self.v.cover('aw-' + wid), 'widgets': rows,
                'widgetsIncluded': True, 'orderId': 0, 'navigationHint': 'widget'}

    def audio(self, req):
        p = req.path.strip('/').split('/')
        if p[0].startswith('0.audio.'):                      # the widget ids of the app's settings (AppConfig.audioWidgetId, ...)
            return apiv(self.audio_widget(p[0][len('0.audio.'):], req.headers.get('Melnevex-AppCode') or '', p[1:], req.query))
        if len(p) < 4 or p[0] != 'app':
            raise HttpError(404, 'No such audio path')
        app, kind, rest = p[1], p[2], p[3:]
        if kind == 'audio' and rest[0] == 'share' and len(rest) == 2:
            a = self.audio_item(rest[1])
            return data({'imageUrl': self.v.cover('audio-%d' % a['id']), 'linkUrl': '%s/audio/%d' % (self.s.settings['webBase'], a['id']),
                         'title': a['title'], 'description': a['description']})
        if kind == 'audio' and len(rest) == 1:
            return data(self.v.audio_detail(self.audio_item(rest[0])))
        if kind == 'widget' and rest[0] == 'search':
            k = (req.query.get('keyword') or '').lower()
            rows = [self.v.audio_info(a, app) for a in self.s.audio.values()
                    if k in ' '.join([a['title'], a['author'], a['narrator']]).lower()]
            return data({'id': 0, 'name': 'search', 'title': req.query.get('keyword', ''), 'type': 2, 'total': len(rows),
                         'widgets': page(rows, req.query.get('start'), req.query.get('length')), 'widgetsIncluded': True})
        if kind == 'widget':
            return apiv(self.audio_widget(rest[0], app, rest[1:], req.query))
        raise HttpError(404, 'No such audio path')

    def audio_item(self, aid):
        a = self.s.audio.get(int(aid)) if str(aid).isdigit() else None
        if a is None:
            raise HttpError(404, 'No such audio book: %s' % aid)
        return a

    # ------------------------------------------------------------------ audio user library
    def path_user(self, req, uid):
        """The signed-in user; a path that names another account (by user id or numeric id) is refused."""
        u = self.need(self.s.token_user(req.token()))
        uid = str(uid)
        if uid not in (str(u['id']), str(u['numericId']), u['email']) and any(
                uid in (str(x['id']), str(x['numericId'])) for x in self.s.by_id.values()):
            raise HttpError(403, 'This path belongs to another user', 403)
        return u

    def audiouser(self, req):
        p, m = req.path.strip('/').split('/'), req.method
        if len(p) == 4 and p[0] == 'user' and p[2] == 'canpurchase':
            u, a = self.path_user(req, p[1]), self.audio_item(p[3])
            ok = not self.s.owns_audio(u, a['id'])
            return data({'value': ok, 'isSuccess': ok})
        if len(p) < 5 or p[0] != 'app' or p[2] != 'user':
            raise HttpError(404, 'No such audio library path')
        app, u, rest = p[1], self.path_user(req, p[3]), p[4:]
        with self.s.lock:
            if rest == ['library'] and m == 'GET':
                return data({'items': [{'audioId': aid, 'title': self.s.audio[aid]['title'], 'coverImageUrl': self.v.cover('audio-%d' % aid),
                                        'issueDate': self.s.audio[aid]['saleDate'], 'addedDate': e['added'], 'isRemove': e['removed'],
                                        'narrator': self.s.audio[aid]['narrator'], 'author': self.s.audio[aid]['author'],
                                        'duration': sum(c['seconds'] for c in self.s.audio[aid]['chapters'])}
                                       for aid, e in sorted(u['audio'].items())]})
            if rest[0] == 'library' and len(rest) >= 2:
                a = self.audio_item(rest[1])
                owned = self.s.owns_audio(u, a['id'])
                if len(rest) == 2 and m == 'DELETE':
                    if not owned:
                        raise HttpError(404, 'Not in your library', 404)
                    u['audio'][a['id']]['removed'] = True
                    return data({'isSuccess': True})
                if len(rest) == 2 and m == 'POST':
                    if not owned and a['price'] != 0:
                        raise HttpError(403, 'Buy this audio book first', 403)
                    u['audio'].setdefault(a['id'], {'added': today()})['removed'] = False
                    return data({'isSuccess': True})
                if not owned:
                    raise HttpError(403, 'This audio book is not in your library', 403)
                chapters = a['chapters']
                if rest[2:] == ['download']:
                    k1 = b64(bytes(x ^ y for x, y in zip(self.s.audio_key(a['id']), APP_KEY_PART_B)))
                    return data({'items': [{'no': n + 1, 'fileUrl': '%s%d.m4a' % (self.v.audio_url(a), n + 1), 'contentRevision': 1, 'k1': k1}
                                           for n in range(len(chapters))]})
                if rest[2:] == ['chapters']:
                    return data({'items': [{'no': n + 1, 'title': c['title'], 'duration': c['seconds'],
                                            'fileSize': len(self.v.audio_chapter(a['id'], n + 1))} for n, c in enumerate(chapters)]})
            if rest == ['sync'] and m == 'POST':
                for x in req.json.get('Items') or []:
                    aid = int(ci(x, 'AudioId') or 0)
                    if aid in u['audio']:
                        u['audio'][aid]['removed'] = bool(ci(x, 'IsRemove'))
                return data({'value': True})
            if rest[0] == 'getfree' and len(rest) == 2 and m == 'POST':
                a = self.audio_item(rest[1])
                ok = a['price'] == 0
                if ok:
                    u['audio'].setdefault(a['id'], {'added': today()})['removed'] = False
                return data({'value': ok, 'isSuccess': ok})
            if rest[0] == 'wishlist':
                if len(rest) == 1 and m == 'GET':
                    rows = [self.v.audio_info(self.s.audio[i], app) for i in sorted(u['audio_wish'])]
                    return data({'id': 0, 'name': 'wishlist', 'title': 'Wishlist', 'type': 2, 'total': len(rows), 'widgets': rows,
                                 'widgetsIncluded': True})
                a = self.audio_item(rest[2]) if len(rest) == 3 else None
                if a and rest[1] == 'add' and m == 'POST':
                    u['audio_wish'].add(a['id'])
                elif a and rest[1] == 'delete' and m == 'DELETE':
                    u['audio_wish'].discard(a['id'])
                elif not (a and rest[1] == 'status' and m == 'GET'):
                    raise HttpError(404, 'No such wishlist call')
                on = a['id'] in u['audio_wish']
                return data({'value': on, 'isSuccess': True})
        raise HttpError(404, 'No such audio library call')

    # ------------------------------------------------------------------ messages and notifications
    def messages(self, req):
        p, q = req.path.strip('/').split('/'), req.query
        if len(p) < 3 or p[0] != 'app':
            raise HttpError(404, 'No such message path')
        rest = p[2:]
        u = None
        if rest[0] == 'user' and rest[1] != '0':
            u = self.path_user(req, rest[1])
        if rest[0] == 'user':
            rest = rest[2:]
        reader = ('user', u['id']) if u else ('device', req.headers.get('DeviceId') or '')
        with self.s.lock:
            if rest[0] == 'appmessage' and rest[2:] == ['read'] and req.method == 'PUT':
                self.s.read_app[('device', req.headers.get('DeviceId') or '')].add(int(rest[1]))
                return data({'isSuccess': True, 'userMessage': ''})
            if rest[0] == 'message' and rest[2:] == ['read'] and req.method == 'PUT':
                self.need(u)['read'].add(int(rest[1]))
                return data({'isSuccess': True, 'userMessage': ''})
            pool = self.s.cat['userMessages'] if u else self.s.cat['messages']
            read = u['read'] if u else self.s.read_app[reader]
            if rest[0] == 'message' and rest[2:] == ['newmessagecount']:
                n = sum(1 for x in pool if x['id'] > int(rest[1]) and x['id'] not in read)
                return data({'value': n, 'count': n})
            if rest[0] in ('messages', 'notifications') and len(rest) == 2:
                a, _, b = rest[1].partition(',')
                rows = sorted(self.s.cat['notifications'] if rest[0] == 'notifications' else pool, key=lambda x: -x['id'])
                if a.isdigit():
                    rows = [x for x in rows if x['id'] < int(a)]
                if b.isdigit() and int(b) > 0:
                    rows = [x for x in rows if x['id'] > int(b)]
                if q.get('autoDisplayOnly') == 'true':
                    rows = [x for x in rows if x.get('autoDisplay')]
                rows = page(rows, 0, q.get('limit'))
                if rest[0] == 'notifications':
                    return data({'items': [{'id': x['id'], 'linkUrl': x['linkUrl'], 'detail': x['detail'], 'title': x['title'],
                                            'sendDate': datetime.now(timezone.utc).strftime('%d/%m/%Y %H:%M:%S')} for x in rows]})
                return data({'items': [{'id': x['id'], 'title': x['title'], 'subTitle': x['subTitle'], 'body': x['body'],
                                        'date': x.get('date') or u['registered'] + 'Z', 'imageUrl': self.v.cover('msg-%d' % x['id']),
                                        'linkUrl': x['linkUrl'], 'isRead': x['id'] in read} for x in rows]})
        raise HttpError(404, 'No such message call')

    # ------------------------------------------------------------------ accounts (REST: {"data": ...}, errors {"error": {...}})
    # Paths follow the app's account URL factory; each row: method, path pattern (after the host), handler.
    ACCOUNT_ROUTES = [
        ('GET|POST', r'nonce', 'acc_nonce'),
        ('POST', r'login', 'acc_login'),
        ('POST', r'login/external', 'acc_login_external'),
        ('POST', r'register', 'acc_register'),
        ('POST', r'password/reset', 'acc_password_reset'),
        ('POST', r'user/(?P<ref_uid>\d+)/token', 'acc_refresh'),
        ('POST', r'token/access', 'acc_refresh_access'),
        ('GET', r'app/[^/]+/user/(?P<uid>[^/]+)/info', 'acc_user_info'),
        ('GET|PATCH', r'user/(?P<uid>[^/]+)/profile', 'acc_profile'),
        ('GET', r'user/(?P<uid>[^/]+)/profile/upload', 'acc_upload_info'),
        ('PUT', r'user/(?P<uid>[^/]+)/profile/image', 'acc_upload_confirm'),
        ('PUT', r'app/[^/]+/user/(?P<uid>[^/]+)/password', 'acc_password'),
        ('GET', r'app/[^/]+/user/(?P<uid>[^/]+)/devices', 'acc_devices'),
        ('DELETE', r'app/[^/]+/user/(?P<uid>[^/]+)/device/(?P<dev>[^/]+)', 'acc_device_delete'),
        ('GET', r'app/[^/]+/user/(?P<uid>[^/]+)/library', 'acc_library'),
        ('DELETE|POST', r'app/[^/]+/user/(?P<uid>[^/]+)/library/(?P<code>[^/]+)', 'acc_library_item'),
        ('POST', r'user/(?P<uid>[^/]+)/library/sync', 'acc_library_sync'),
        ('POST', r'user/(?P<uid>[^/]+)/library/removed', 'acc_library_removed'),
        ('POST', r'app/[^/]+/user/(?P<uid>[^/]+)/purchase/(?P<kind>\w+)/verify', 'acc_verify'),
        ('GET', r'app/[^/]+/user/(?P<sharer>[^/]+)/promotion/(?P<pid>[^/]+)/share', 'acc_share'),
    ]

    def account(self, req):
        path = req.path.strip('/')
        for methods, pattern, name in self.ACCOUNT_ROUTES:
            m = re.fullmatch(r'(?:.*/)?' + pattern, path)
            if m and req.method in methods.split('|'):
                args = m.groupdict()
                if 'uid' in args:
                    args['u'] = self.path_user(req, args.pop('uid'))
                return getattr(self, name)(req, **args)
        raise HttpError(404, 'No such account call: %s %s' % (req.method, path))

    def acc_nonce(self, req):
        with self.s.lock:
            return data({'nonce': self.s.new_nonce()})

    def acc_login(self, req):
        b = req.json
        with self.s.lock:
            self.s.use_nonce(b.get('nonce'))
            u = self.s.users.get(str(b.get('userName') or '').lower())
            if u is None or not self.s.check_password(u, b.get('passwordHash'), b['nonce']):
                raise HttpError(401, 'Wrong e-mail or password', 401)
            self.s.add_device(u, b.get('deviceId'), b.get('appCode'))
            return data(self.s.issue_token(u, b.get('clientPrivatePin'), b.get('deviceId')))

    def acc_login_external(self, req):
        raise HttpError(401, 'Sign-in with another provider is not available here', 401)

    def acc_register(self, req):
        b = req.json
        email, pw = str(b.get('melnevexId') or ''), str(b.get('password') or '')
        if not re.fullmatch(r'[^@\s]+@[^@\s]+\.[^@\s]+', email) or len(pw) < 4:
            raise HttpError(400, 'A valid e-mail and a password of 4 or more characters are needed', 400)
        with self.s.lock:
            if b.get('nonce') is not None:
                self.s.use_nonce(b['nonce'])
            u = self.s.add_user(email, pw, b.get('firstName'), b.get('lastName'))
            if b.get('machineId'):
                self.s.add_device(u, b['machineId'], b.get('appCode'))
        return data({'userId': u['id'], 'melnevexId': u['email'], 'melnevexNumericId': u['numericId']})

    def acc_refresh(self, req, ref_uid):
        b = req.json
        with self.s.lock:
            r = self.s.refresh.pop(b.get('refreshToken'), None)
            if r is None or str(r['pin']) != str(b.get('clientPrivatePin')) or str(r['user']) != ref_uid:
                raise HttpError(401, 'The refresh token is not valid', 401)
            return data(self.s.issue_token(self.s.by_id[r['user']], r['pin'], r['device']))

    def acc_refresh_access(self, req):
        b = req.json
        with self.s.lock:
            self.s.use_nonce(b.get('nonce'))
            t = self.s.tokens.pop(b.get('accessToken'), None)
            if t is None:
                raise HttpError(401, 'The access token is not known', 401)
            return data(self.s.issue_token(self.s.by_id[t['user']], b.get('clientPrivatePin'), t['device']))

    def user_info(self, u):
        return {'userId': u['id'], 'firstName': u['first'], 'lastName': u['last'], 'melnevexId': u['email'], 'canStoreLibraryItems': True,
                'canAccessBackIssues': True, 'canAccessNewspapers': True, 'canAccessLatestIssues': True, 'dateOfBirth': u['dob'],
                'activePlanName': 'Standard'}

    def acc_user_info(self, req, u):
        return data(self.user_info(u))

    def acc_profile(self, req, u):
        if req.method == 'PATCH':
            b = req.json
            with self.s.lock:
                for key, field in (('firstName', 'first'), ('lastName', 'last'), ('gender', 'gender'), ('dateOfBirth', 'dob'),
                                   ('mobilePhoneNumber', 'mobile')):
                    if b.get(key) is not None:
                        u[field] = str(b[key])
            return data({'isSuccess': True, 'userMessage': 'Profile saved'})
        y, mo, d = (u['dob'][:10].split('-') + ['0', '0', '0'])[:3] if u['dob'] else ('0', '0', '0')
        return data({'emailAddress': u['email'], 'birthYear': int(y or 0), 'birthMonth': int(mo or 0), 'birthDay': int(d or 0),
                     'isVerified': 'x' in u['flags'], 'isDevice': False, 'profileImageUrl': u['image'] or self.v.cover('user-%d' % u['id']),
                     'registrationDate': u['registered'], 'firstName': u['first'], 'lastName': u['last'], 'gender': u['gender'],
                     'dateOfBirth': u['dob'], 'mobilePhoneNumber': u['mobile']})

    def acc_password(self, req, u):
        b = req.json
        with self.s.lock:
            if sha256_b64(str(b.get('oldpassword')) + '|' + u['email'].lower()) != u['pw']:
                return data({'isSuccess': False, 'userMessage': 'The old password is wrong'})
            if len(str(b.get('password') or '')) < 6:
                return data({'isSuccess': False, 'userMessage': 'The new password is too short'})
            u['pw'] = sha256_b64(str(b['password']) + '|' + u['email'].lower())
        return data({'isSuccess': True, 'userMessage': 'Password changed'})

    def acc_upload_info(self, req, u):
        key = secrets.token_hex(8)
        u['uploads'][key] = '%s/uploads/%s.png' % (self.s.settings['coversBase'], key)
        return data({'uploadPostUrl': 'http://media.example/uploads/%s' % key, 'uploadKey': key})

    def acc_upload_confirm(self, req, u):
        url = u['uploads'].pop(req.json.get('uploadKey'), None)
        if url:
            u['image'] = url
        return data({'isSuccess': url is not None})

    def acc_devices(self, req, u):
        return data({'items': [{'name': d['name'], 'deviceId': d['deviceId'], 'deviceKey': d['appId'], 'appId': d['appId'],
                                'deviceCode': d['id'], 'id': d['id']} for d in u['devices']]})

    def acc_device_delete(self, req, u, dev):
        with self.s.lock:
            keep = [d for d in u['devices'] if str(d['id']) != dev and d['deviceId'] != dev]
            if len(keep) == len(u['devices']):
                raise HttpError(404, 'No such device', 404)
            u['devices'] = keep
        return data({'isSuccess': True})

    def library_row(self, code, e):
        it = self.s.items[code]
        mag = it.get('magazine')
        return {'code': code, 'name': it['IssueName'], 'title': it['IssueName'], 'smallTitle': mag['Name'] if mag else it['Author'],
                'displayName': it['IssueName'], 'headCode': mag['Code'] if mag else code, 'itemType': 'Book' if it['kind'] == 'Book' else 'Magazine',
                'defaultFormat': it['format'], 'coverUrl': self.v.cover(code), 'coverImageUrl': self.v.cover(code),
                'magazineCode': mag['Code'] if mag else '', 'magazineName': mag['Name'] if mag else '', 'magazineIssueCode': code,
                'permissionLevel': 1, 'isRemove': e['removed'], 'timestamp': e.get('stamp') or str(e['ts'])}

    def acc_library(self, req, u):
        return data({'items': [self.library_row(c, e) for c, e in sorted(u['library'].items(), key=lambda x: -x[1]['ts'])
                               if not e['removed']]})

    def acc_library_sync(self, req, u):
        with self.s.lock:
            for x in req.json.get('Items') or []:
                code = str(ci(x, 'BookCode') or '')
                if code in u['library']:
                    u['library'][code].update(removed=bool(ci(x, 'IsRemove')), ts=now_ms(), stamp=ci(x, 'TimeStamp'))
        return data({'value': True})

    def acc_library_removed(self, req, u):
        # ValueResult: a boolean "value", true when the call was taken
        return data({'value': True})

    def acc_library_item(self, req, u, code):
        with self.s.lock:
            e = u['library'].get(code)
            if e is None:
                return data({'value': False})
            e.update(removed=req.method == 'DELETE', ts=now_ms(), stamp=req.json.get('TimeStamp'))
        return data({'value': True})

    def acc_verify(self, req, u, kind):
        b = req.json
        try:
            purchase = json.loads(b.get('InAppPurchaseData') or '')
        except ValueError:
            purchase = {}
        with self.s.lock:
            pid = self.s.play_receipts.pop(purchase.get('purchaseToken'), None)
            if pid is None or pid != purchase.get('productId'):
                raise HttpError(400, 'The purchase could not be verified', 400)
            it = next((x for x in self.s.items.values() if self.v.price(x)['InAppID'] == pid), None)
            if it is not None:
                self.s.grant(u, it['Code'])
            elif pid.startswith('audio_'):
                self.s.grant(u, pid[6:])
        return data({'orderId': purchase.get('orderId', ''), 'productId': pid})

    def acc_share(self, req, sharer, pid):
        u = self.path_user(req, sharer) if sharer != '0' else None  # a guest (user 0) sees the promotion too
        p = next((x for x in self.s.cat['promotions'] if str(x['PromotionId']) == pid), None)
        if p is None:
            raise HttpError(404, 'No such promotion', 404)
        return data({'title': p['Title'], 'subTitle': p['SubTitle'], 'detail': p['Detail'], 'coverUrl': self.v.cover('promo-%s' % pid),
                     'shareLink': '%s/promotion/%s?by=%d' % (self.s.settings['webBase'], pid, u['id'] if u else 0)})

    def acc_password_reset(self, req):
        known = str(req.json.get('email') or '').lower() in self.s.users
        return data({'isSuccess': known, 'userMessage': 'A password reset e-mail was sent' if known else 'No account has this e-mail'})

    # ------------------------------------------------------------------ files
    def files(self, req):
        p = req.path.strip('/').split('/')
        if p[0] == 'cover' and len(p) == 2:
            return raw(req, self.s.cached(('cover', p[1]), lambda: png(90, 120, p[1])), 'image/png')
        if p[0] == 'uploads' and len(p) == 2:
            return raw(req, png(64, 64, p[1]), 'image/png')
        if p[0] == 'issue' and len(p) >= 3:
            it = self.item(p[1])
            if p[2:] == ['plist.xml']:
                return raw(req, self.v.plist(it), 'application/xml')
            if p[2:] == ['book.zip'] and it['format'] == 'epub':
                return raw(req, self.s.cached(('epubzip', it['Code']), lambda: self.v.epub_zip(it)), 'application/zip')
            if p[2] == 'page' and len(p) == 4 and re.fullmatch(r'\d+\.pdf', p[3]) and int(p[3][:-4]) < it['pages']:
                return raw(req, self.v.page_pdf(it, int(p[3][:-4])), 'application/pdf')
            if p[2] == 'asset' and len(p) == 4 and p[3] in self.v.asset_names(it):
                ext = p[3].rsplit('.', 1)[-1].lower()
                return raw(req, self.v.asset(it, p[3]), {'png': 'image/png', 'jpg': 'image/png', 'mp4': 'video/mp4'}.get(ext, 'audio/mp4'))
            if p[2] == 'preview' and len(p) == 5:
                w, _, h = p[3].partition('x')
                return raw(req, png(min(int(w), 480), min(int(h), 640), it['Code'] + p[4]), 'image/png')
        if p[0] == 'audio' and len(p) == 3 and req.https:
            a = self.audio_item(p[1])
            no = int(p[2].split('.')[0]) if p[2].split('.')[0].isdigit() else 0
            if 1 <= no <= len(a['chapters']):
                return raw(req, self.v.audio_chapter(a['id'], no), 'audio/mp4')
        if p[0] == 'sample' and len(p) == 2:
            self.audio_item(p[1].split('.')[0])
            return raw(req, self.s.cached(('sample',), lambda: m4a(2)), 'audio/mp4')
        raise HttpError(404, 'No such file')

    # --- item view records (CartRequestBuilder beacons: ?cid=&fc=i&iid=&uid=&etc5=[&inflow=]&alt=), kept for the tests
    def track(self, req):
        with self.s.lock:
            self.s.views.append(dict(req.query))
        return js({})

    # ------------------------------------------------------------------ test hooks (server-control.example)
    def control(self, req):
        name, b, s = req.path.strip('/'), req.json, self.s
        if name == 'ping':
            return js({'ok': True})
        if name == 'reset':
            s.reset()
            return js({'ok': True})
        with s.lock:
            user = s.users.get(str(b.get('email') or req.query.get('email') or '').lower())
            if name == 'grant':
                s.grant(self.need(user), str(b['code']))
            elif name == 'expire':
                for t in s.tokens.values():
                    if t['user'] == self.need(user)['id']:
                        t['expires'] = 0
            elif name == 'pay':
                tx = s.tx.get(b.get('ref'))
                if tx is None:
                    raise HttpError(404, 'No such payment reference')
                tx['paid'] = True
                owner = s.by_id.get(tx['user'])
                for c in tx['items'] if owner else []:
                    s.grant(owner, c)
            elif name == 'play-receipt':
                s.play_receipts[b['purchaseToken']] = b['productId']
            elif name == 'otp':  # by reference, or the last code sent to ?msisdn=
                sent = [v for k, v in s.carrier.items() if k.startswith('otp:') and isinstance(v, tuple) and v[1] == req.query.get('msisdn')]
                return js({'otp': (s.carrier.get('otp:' + str(req.query.get('ref'))) or (sent[-1] if sent else ['', '']))[0]})
            elif name == 'user':
                u = self.need(user)
                return js({'id': u['id'], 'numericId': u['numericId'], 'devices': [d['deviceId'] for d in u['devices']],
                           'library': {c: not e['removed'] for c, e in u['library'].items()}, 'audio': sorted(u['audio']),
                           'wish': sorted(u['wish']), 'follows': u['follows'], 'bookmarks': len(u['bookmarks'])})
            elif name == 'transactions':
                return js(sorted(s.tx.values(), key=lambda t: t['id']))
            elif name == 'views':
                return js({'views': s.views})
            elif name == 'config':  # the store's operator changes remote config values: {"loginRequired": "true"}
                s.config.update((k, str(v)) for k, v in b.items())
            else:
                raise HttpError(404, 'No such control call')
        return js({'ok': True})


for _m in ('BookCategory', 'MagazineCategory', 'Author', 'Publisher'):
    setattr(Services, 'book_SubmitUserFollow' + _m, lambda self, b, u, req: self.follow(req, b, u))
    setattr(Services, 'book_UnFollow' + _m, lambda self, b, u, req: self.follow(req, b, u))


# ----------------------------------------------------------------------------------------------- server

REST = ('account', 'audiouser', 'msg', 'audio', 'catalog', 'control')


class App:
    def __init__(self, store, hosts):
        self.svc, self.hosts = Services(store), hosts

    def route(self, req):
        p = req.path.lower()
        if 'directcharging.asmx' in p:
            return 'carrier'
        kind = self.hosts.get(req.host)
        if kind in ('audiouser', 'account', 'msg', None) and p.startswith('/app/'):
            seg = p.split('/')
            if len(seg) > 3 and (seg[3] in ('messages', 'message') or (len(seg) > 5 and seg[5] in ('messages', 'message', 'notifications', 'appmessage'))):
                return 'msg'
        if kind:
            return kind
        if '.svc/json/' in p:
            return 'store'
        if '.asmx/' in p:
            return 'book'
        return None

    def handle(self, req):
        kind = self.route(req)
        fn = {'store': self.svc.store, 'book': self.svc.book, 'pay': self.svc.pay, 'web': self.svc.web, 'gateway': self.svc.gateway,
              'carrier': self.svc.carrier, 'catalog': self.svc.catalog, 'audio': self.svc.audio, 'audiouser': self.svc.audiouser,
              'msg': self.svc.messages, 'account': self.svc.account, 'files': self.svc.files, 'track': self.svc.track, 'control': self.svc.control}.get(kind)
        if fn is None:
            raise HttpError(404, 'No service answers host %s' % req.host)
        return fn(req)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'StandIn/1'

    def any(self):
        try:
            req = Req(self)
            resp = self.server.app.handle(req)
        except HttpError as e:
            resp = js({'error': {'message': e.message, 'code': e.code}, 'Message': e.message}, e.status)
        except Exception as e:                               # a fault of the stand-in: tell the client and the log
            import traceback
            traceback.print_exc()
            resp = js({'error': {'message': 'internal error: %s' % e, 'code': 500}, 'Message': str(e)}, 500)
        self.send_response(resp.status)
        self.send_header('Content-Type', resp.ctype)
        self.send_header('Content-Length', str(len(resp.body)))
        for k, v in resp.headers.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(resp.body)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = do_HEAD = any

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s %s\n' % (time.strftime('%H:%M:%S'), self.headers.get('Host', '-') if hasattr(self, 'headers') else '-',
                                         fmt % args))


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, addr, app, tls=None):
        self.app, self.tls, self.https = app, tls, tls is not None
        super().__init__(addr, Handler)

    def finish_request(self, request, client_address):
        if self.tls:                                          # TLS handshake in the request's own thread
            request.settimeout(30)
            try:
                request = self.tls.wrap_socket(request, server_side=True)
            except (ssl.SSLError, OSError):
                return
        super().finish_request(request, client_address)


def read_hosts(path):
    hosts = {}
    with open(path) as f:
        for line in f:
            m = re.match(r'\s*[\d.]+\s+(\S+)\s*#\s*(\w+)', line)
            if m:
                hosts[m.group(1).lower()] = m.group(2)
    return hosts


def main():
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--addr', default='127.0.0.1', help="address to listen on; 'auto' takes the first free one of 127.0.0.1..127.0.0.60")
    ap.add_argument('--http-port', type=int, default=80)
    ap.add_argument('--https-port', type=int, default=443)
    ap.add_argument('--cert'), ap.add_argument('--key')
    ap.add_argument('--hosts', default=os.path.join(HERE, 'hosts'))
    ap.add_argument('--data', default=os.path.join(HERE, 'catalog.json'))
    ap.add_argument('--run-dir', help='writes hosts (with the address taken), pid and ready files here')
    ap.add_argument('--watch-pid', type=int, default=0, help='exit when this process ends')
    a = ap.parse_args()
    hosts = read_hosts(a.hosts)
    app = App(Store(a.data), hosts)
    tls = None
    if a.cert:
        tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        tls.load_cert_chain(a.cert, a.key)
    candidates = ['127.0.0.%d' % n for n in range(1, 61)] if a.addr == 'auto' else [a.addr]
    servers = None
    for addr in candidates:
        try:
            servers = [Server((addr, a.http_port), app)]
            if tls:
                servers.append(Server((addr, a.https_port), app, tls))
            break
        except OSError:
            for s in servers or []:
                s.server_close()
            servers = None
    if servers is None:
        sys.exit('no free address for ports %d/%d' % (a.http_port, a.https_port))
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    if a.run_dir:
        with open(a.hosts) as f, open(os.path.join(a.run_dir, 'hosts'), 'w') as out:
            out.write(re.sub(r'(?m)^127\.0\.0\.1(?=\s+\S+\s*#)', addr, f.read()))
        with open(os.path.join(a.run_dir, 'pid'), 'w') as f:
            f.write(str(os.getpid()))
        with open(os.path.join(a.run_dir, 'ready'), 'w') as f:
            f.write(addr)
    sys.stderr.write('serving %d hosts on %s:%d%s\n' % (len(hosts), addr, a.http_port, ' and :%d (TLS)' % a.https_port if tls else ''))
    try:
        while True:
            time.sleep(1)
            if a.watch_pid:
                try:
                    os.kill(a.watch_pid, 0)
                except ProcessLookupError:
                    break
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
