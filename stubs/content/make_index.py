#!/usr/bin/env python3
"""Makes a search index (the ActionBar's index.fast, the Index page's drugs.idx) from a JSON list of entries:
python3 stubs/content/make_index.py SOURCE.json OUT. Two "FAST" vectors: the entries as JSON, in the source's order,
then the words (lowercase, sorted), each followed by a 0 byte and (score byte, entry number in 1, 2 or 4 bytes)
pairs; the score is the word's first place in the label, lower ranks first."""
import json, re, struct, sys

def vector(records):
	head = 12 + 4 * (len(records) + 1)
	offsets, pos = [], head
	for r in records:
		offsets.append(pos)
		pos += len(r)
	offsets.append(pos)
	return b'FAST' + struct.pack('>II', pos, len(records)) + b''.join(struct.pack('>I', o) for o in offsets) + b''.join(records)

entries = json.load(open(sys.argv[1], encoding='utf-8'))
words = {}
for n, entry in enumerate(entries):
	text = re.sub(r'<[^>]*>', '', entry['l']).lower()
	for place, word in enumerate(w for w in re.split(r'\W+', text) if w):
		words.setdefault(word, {}).setdefault(n, place)
size = 1 if len(entries) <= 0x100 else 2 if len(entries) <= 0x10000 else 4
records = [word.encode('utf-8') + b'\0' + b''.join(bytes([score]) + n.to_bytes(size, 'big') for n, score in sorted(hits.items()))
		for word, hits in sorted(words.items())]
with open(sys.argv[2], 'wb') as out:
	out.write(vector([json.dumps(e, separators=(',', ':')).encode('utf-8') for e in entries]) + vector(records))
