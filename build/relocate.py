#!/usr/bin/env python3
"""Writes the classes of served jars under the repackaged names that the code imports.

usage: relocate.py OUT_DIR JAR:FROM:TO [JAR:FROM:TO ...]
Each class of JAR whose name starts with FROM (slash form, e.g. org/apache/http/) is written to
OUT_DIR under TO instead, and every reference to such a class, in the classes of JAR, is renamed
the same way. References to classes that JAR does not hold keep their names.
"""
import os, re, struct, sys, zipfile

# constant pool entry sizes after the tag byte, for the tags other than Utf8 (1)
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}


def renamer(names, src, dst):
	dotted_src, dotted_dst = src.replace(b'/', b'.'), dst.replace(b'/', b'.')
	slashed = re.compile(re.escape(src) + rb'[\w$/]+')
	dotted = re.compile(re.escape(dotted_src) + rb'[\w$.]+')

	def known(name):
		return name in names or name.split(b'$')[0] in names

	def rename(text):
		text = slashed.sub(lambda m: dst + m.group(0)[len(src):] if known(m.group(0)) else m.group(0), text)
		return dotted.sub(lambda m: dotted_dst + m.group(0)[len(dotted_src):]
				if known(m.group(0).replace(b'.', b'/')) else m.group(0), text)
	return rename


def rewrite(cls, rename):
	count = struct.unpack('>H', cls[8:10])[0]
	out, pos, i = bytearray(cls[:10]), 10, 1
	while i < count:
		tag = cls[pos]
		if tag == 1:
			length = struct.unpack('>H', cls[pos + 1:pos + 3])[0]
			text = rename(cls[pos + 3:pos + 3 + length])
			out += b'\x01' + struct.pack('>H', len(text)) + text
			pos += 3 + length
		else:
			out += cls[pos:pos + 1 + SIZES[tag]]
			pos += 1 + SIZES[tag]
		# long and double take two slots
		i += 2 if tag in (5, 6) else 1
	return bytes(out) + cls[pos:]


def main():
	out = sys.argv[1]
	for spec in sys.argv[2:]:
		jar, src, dst = spec.rsplit(':', 2)
		src, dst = src.encode(), dst.encode()
		with zipfile.ZipFile(jar) as z:
			entries = [e for e in z.namelist() if e.endswith('.class') and e.encode().startswith(src)]
			rename = renamer({e[:-6].encode() for e in entries}, src, dst)
			for e in entries:
				path = os.path.join(out, dst.decode() + e[len(src):])
				os.makedirs(os.path.dirname(path), exist_ok=True)
				with open(path, 'wb') as f:
					f.write(rewrite(z.read(e), rename))


if __name__ == '__main__':
	main()
