#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource that res/ holds, pinned to the id R.java gives it."""
import os, re, xml.etree.ElementTree as ET

BASE = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
R_JAVA = os.path.join(BASE, 'src/main/java/com/samsung/multidevicecloud/R.java')
RES = os.path.join(BASE, 'src/main/res')
OUT = os.path.join(RES, 'values', 'public.xml')
VALUE_TYPES = {'string-array': 'array', 'integer-array': 'array', 'array': 'array', 'declare-styleable': None}


def r_ids():
	ids, kind = {}, None
	for line in open(R_JAVA, encoding='utf-8'):
		m = re.match(r'\s*public static final class (\w+)', line)
		if m:
			kind = m.group(1)
			continue
		m = re.match(r'\s*public (?:static final|final static) int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)', line)
		if m and kind != 'styleable':
			ids[(kind, m.group(1))] = int(m.group(2), 0)
	return ids


def res_names():
	"""The resources res/ holds, and the ids that only layouts and menus declare (@+id)."""
	names, declared = set(), set()
	for folder in sorted(os.listdir(RES)):
		kind = folder.split('-')[0]
		for f in sorted(os.listdir(os.path.join(RES, folder))):
			path = os.path.join(RES, folder, f)
			if kind != 'values':
				names.add((kind, f.split('.')[0]))
			if not f.endswith('.xml') or f == 'public.xml':
				continue
			text = open(path, encoding='utf-8').read()
			declared.update(('id', n) for n in re.findall(r'@\+id/(\w+)', text))
			if kind == 'values':
				for e in ET.fromstring(text):
					t = e.get('type') if e.tag == 'item' else VALUE_TYPES.get(e.tag, e.tag)
					if t and e.get('name'):
						names.add((t, e.get('name')))
					if e.tag == 'declare-styleable':
						names.update(('attr', a.get('name')) for a in e if a.tag == 'attr')
	return names, declared - names


def main():
	ids = r_ids()
	names, layout_ids = res_names()
	rows = sorted((ids[n], n) for n in names | layout_ids if n in ids)
	lines = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Written by build/public_xml.py from R.java: do not edit. -->', '<resources>']
	# aapt reads public.xml before the layouts, so an id that only a layout declares is declared here
	lines += ['\t<item type="id" name="%s" />' % n for k, n in sorted(layout_ids) if (k, n) in ids]
	lines += ['\t<public type="%s" name="%s" id="0x%08x" />' % (k, n, i) for i, (k, n) in rows]
	lines.append('</resources>')
	text = '\n'.join(lines) + '\n'
	if not os.path.exists(OUT) or open(OUT, encoding='utf-8').read() != text:
		open(OUT, 'w', encoding='utf-8').write(text)


if __name__ == '__main__':
	main()
