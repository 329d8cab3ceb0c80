# Makes src/main/assets/database (project_info.json and the three FAST vectors BundleCache reads) from
# bundle.json and the pages beside it: python3 src/main/bundle/make_bundle.py
import json, os, struct

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, "..", "assets", "database")

def vector(records):
	head = 12 + 4 * (len(records) + 1)
	offsets, pos = [], head
	for r in records:
		offsets.append(pos)
		pos += len(r)
	offsets.append(pos)
	return b"FAST" + struct.pack(">ii", pos, len(records)) + b"".join(struct.pack(">i", o) for o in offsets) + b"".join(records)

def varint(n):
	b = b""
	while n > 0x7f:
		b += bytes([n & 0x7f | 0x80])
		n >>= 7
	return b + bytes([n])

def meta(status, date, flags, headers, lifetime):
	h = headers.encode()
	return (varint(1 << 3) + varint(status) + varint(2 << 3) + varint(date) + varint(3 << 3) + varint(flags)
		+ varint(4 << 3 | 2) + varint(len(h)) + h + varint(5 << 3) + varint(lifetime))

types = {".html": "text/html", ".mustache": "text/html", ".json": "application/json", ".png": "image/png"}
bundle = json.load(open(os.path.join(here, "bundle.json")))
urls = sorted(bundle["pages"])
os.makedirs(out, exist_ok=True)
open(os.path.join(out, "project_info.json"), "w").write(json.dumps({"db_versions": bundle["db_versions"]}) + "\n")
open(os.path.join(out, "webcache_urls.bin"), "wb").write(vector([u.encode() for u in urls]))
open(os.path.join(out, "webcache_meta.bin"), "wb").write(vector([meta(200, bundle["date"], 0,
	"Content-Type: %s\n" % types[os.path.splitext(bundle["pages"][u])[1]], 0) for u in urls]))
open(os.path.join(out, "webcache_data.bin"), "wb").write(vector([open(os.path.join(here, bundle["pages"][u]), "rb").read() for u in urls]))
