#!/usr/bin/env python3
"""Build step after aapt. Debian's aapt (v1) insists that attr is the app package's first type
(0x7f01), while the checked-in R.java has array there (public.xml pins it at 0x7f02 for aapt).
This swaps type ids 1 and 2 in the resource apk: in resources.arsc and in every compiled XML."""
import struct
import sys
import zipfile

REFERENCES = (1, 2, 7, 8)  # Res_value: reference, attribute, dynamic reference, dynamic attribute


def fix_word(b, o):
    v = struct.unpack_from('<I', b, o)[0]
    if v >> 16 in (0x7f01, 0x7f02):
        struct.pack_into('<I', b, o, v ^ 0x30000)


def fix_value(b, o):
    if b[o + 3] in REFERENCES:
        fix_word(b, o + 4)


def chunks(b, start, end):
    while start < end:
        kind, header, size = struct.unpack_from('<HHI', b, start)
        yield start, kind, header, size
        start += size


def fix_arsc(b):
    for o, kind, header, size in chunks(b, struct.unpack_from('<H', b, 2)[0], len(b)):
        if kind != 0x0200:  # package
            continue
        names = o + struct.unpack_from('<I', b, o + 268)[0]
        index = names + struct.unpack_from('<H', b, names + 2)[0]
        struct.pack_into('<II', b, index, *reversed(struct.unpack_from('<II', b, index)))
        for p, kind, header, _ in chunks(b, o + header, o + size):
            if kind in (0x0201, 0x0202) and b[p + 8] in (1, 2):
                b[p + 8] ^= 3
            if kind != 0x0201:  # type
                continue
            count, entries = struct.unpack_from('<II', b, p + 12)
            for i in range(count):
                offset = struct.unpack_from('<I', b, p + header + 4 * i)[0]
                if offset == 0xFFFFFFFF:
                    continue
                e = p + entries + offset
                entry_size, flags = struct.unpack_from('<HH', b, e)
                if flags & 1:  # a bag: parent, then (name, value) pairs
                    fix_word(b, e + 8)
                    pairs = struct.unpack_from('<I', b, e + 12)[0]
                    for m in range(e + entry_size, e + entry_size + 12 * pairs, 12):
                        fix_word(b, m)
                        fix_value(b, m + 4)
                else:
                    fix_value(b, e + entry_size)


def fix_xml(b):
    for o, kind, header, size in chunks(b, struct.unpack_from('<H', b, 2)[0], len(b)):
        if kind == 0x0180:  # resource map: the attribute ids
            for w in range(o + 8, o + size, 4):
                fix_word(b, w)
        elif kind == 0x0102:  # start element: each attribute's typed value
            start, width, count = struct.unpack_from('<HHH', b, o + header + 8)
            for a in range(count):
                fix_value(b, o + header + start + a * width + 12)


apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    files = [(info, bytearray(z.read(info))) for info in z.infolist()]
with zipfile.ZipFile(apk, 'w') as z:
    for info, data in files:
        if info.filename == 'resources.arsc':
            fix_arsc(data)
        elif info.filename.endswith('.xml'):
            fix_xml(data)
        z.writestr(info, bytes(data))
