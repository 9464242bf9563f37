#!/usr/bin/env python3
"""Swaps two resource type ids of the app package (0x7f) in an apk built by aapt, and in the R.java
files that aapt wrote for it.

aapt (v1, the only one Debian has) insists that attr is the package's first type (0x7f01), while the
committed R.java gives that type id to anim. aapt.sh therefore pins the anims to a free type id and
this script swaps the two afterwards: in resources.arsc (type chunks, type names, every reference,
bag parent and bag key) and in every compiled XML file (resource map and typed attribute values).

usage: swap_types.py APK RJAVA_DIR TYPE_A TYPE_B
"""
import os
import re
import struct
import sys
import zipfile

REFERENCE_TYPES = {0x01, 0x02, 0x07, 0x08}  # reference, attribute, dynamic reference, dynamic attribute


def main():
    apk, rdir, a, b = sys.argv[1], sys.argv[2], int(sys.argv[3], 0), int(sys.argv[4], 0)
    swap = {a: b, b: a}

    def res_id(v):
        if v >> 24 == 0x7f and (v >> 16) & 0xff in swap:
            return (v & 0xff00ffff) | (swap[(v >> 16) & 0xff] << 16)
        return v

    def fix_u32(buf, off):
        struct.pack_into("<I", buf, off, res_id(struct.unpack_from("<I", buf, off)[0]))

    def fix_value(buf, off):  # Res_value: size u16, res0 u8, dataType u8, data u32
        if buf[off + 3] in REFERENCE_TYPES:
            fix_u32(buf, off + 4)

    def chunks(buf, start, end):
        while start < end:
            ctype, hsize, size = struct.unpack_from("<HHI", buf, start)
            yield start, ctype, hsize, size
            start += size

    def fix_arsc(buf):
        _, hsize, size = struct.unpack_from("<HHI", buf, 0)
        for pkg, ctype, phsize, psize in chunks(buf, hsize, size):
            if ctype != 0x0200 or struct.unpack_from("<I", buf, pkg + 8)[0] != 0x7f:
                continue
            type_strings = pkg + struct.unpack_from("<I", buf, pkg + 268)[0]
            offsets = type_strings + struct.unpack_from("<H", buf, type_strings + 2)[0]
            oa, ob = offsets + 4 * (a - 1), offsets + 4 * (b - 1)
            buf[oa:oa + 4], buf[ob:ob + 4] = buf[ob:ob + 4], buf[oa:oa + 4]
            for c, ctype, chsize, csize in chunks(buf, pkg + phsize, pkg + psize):
                if ctype not in (0x0201, 0x0202):
                    continue
                if buf[c + 8] in swap:
                    buf[c + 8] = swap[buf[c + 8]]
                if ctype == 0x0202:
                    continue
                count, entries = struct.unpack_from("<II", buf, c + 12)
                for i in range(count):
                    off = struct.unpack_from("<I", buf, c + chsize + 4 * i)[0]
                    if off == 0xffffffff:
                        continue
                    e = c + entries + off
                    esize, flags = struct.unpack_from("<HH", buf, e)
                    if flags & 0x0001:  # a bag: parent, count, then (name, Res_value) maps
                        fix_u32(buf, e + 8)
                        for m in range(struct.unpack_from("<I", buf, e + 12)[0]):
                            fix_u32(buf, e + esize + 12 * m)
                            fix_value(buf, e + esize + 12 * m + 4)
                    else:
                        fix_value(buf, e + esize)

    def fix_xml(buf):
        for c, ctype, chsize, csize in chunks(buf, 8, len(buf)):
            if ctype == 0x0180:  # resource map
                for off in range(c + chsize, c + csize, 4):
                    fix_u32(buf, off)
            elif ctype == 0x0102:  # start element
                ext = c + chsize
                start, asize, acount = struct.unpack_from("<HHH", buf, ext + 8)
                for i in range(acount):
                    fix_value(buf, ext + start + asize * i + 12)
            elif ctype == 0x0104:  # CDATA
                fix_value(buf, c + chsize + 4)

    tmp = apk + ".tmp"
    with zipfile.ZipFile(apk) as zin, zipfile.ZipFile(tmp, "w") as zout:
        for info in zin.infolist():
            data = bytearray(zin.read(info))
            if info.filename == "resources.arsc":
                fix_arsc(data)
            elif info.filename.endswith(".xml") and data[:4] == b"\x03\x00\x08\x00":
                fix_xml(data)
            zout.writestr(info, bytes(data))
    os.replace(tmp, apk)

    pattern = re.compile(r"0x7f(%02x|%02x)([0-9a-f]{4})" % (a, b))
    for top, _, files in os.walk(rdir):
        for name in files:
            if name == "R.java":
                path = os.path.join(top, name)
                with open(path) as f:
                    text = f.read()
                text = pattern.sub(lambda m: "0x7f%02x%s" % (swap[int(m.group(1), 16)], m.group(2)), text)
                with open(path, "w") as f:
                    f.write(text)


if __name__ == "__main__":
    main()
