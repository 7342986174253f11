#!/usr/bin/env python3
"""Packages src/main's manifest and res/ with Debian's aapt into the resource APK that Robolectric
loads, then gives the colours type id 0x01 as the hand-written R.java does: aapt keeps that type
for attr, so the colour and attr types swap ids afterwards. Usage: resources.py OUT.apk"""
import os, struct, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def swap_type_ids(arsc, type_name="color", wanted=1):
    data = bytearray(arsc)
    pos = struct.unpack_from("<H", data, 2)[0]
    while pos < len(data):
        kind, header, size = struct.unpack_from("<HHI", data, pos)
        if kind == 0x0200:  # package
            pool = pos + struct.unpack_from("<I", data, pos + 268)[0]
            count, _, flags, start = struct.unpack_from("<IIII", data, pool + 8)
            offsets = pool + struct.unpack_from("<H", data, pool + 2)[0]
            names = []
            for i in range(count):
                at = pool + start + struct.unpack_from("<I", data, offsets + 4 * i)[0]
                if flags & 0x100:  # UTF-8: char count, byte count, bytes
                    n = data[at + 1]
                    names.append(data[at + 2:at + 2 + n].decode())
                else:
                    n = struct.unpack_from("<H", data, at)[0]
                    names.append(data[at + 2:at + 2 + 2 * n].decode("utf-16-le"))
            have = names.index(type_name) + 1
            if have != wanted:
                a, b = offsets + 4 * (wanted - 1), offsets + 4 * (have - 1)
                data[a:a + 4], data[b:b + 4] = data[b:b + 4], data[a:a + 4]
                chunk = pos + header
                while chunk < pos + size:
                    ckind, _, csize = struct.unpack_from("<HHI", data, chunk)
                    if ckind in (0x0201, 0x0202) and data[chunk + 8] in (have, wanted):
                        data[chunk + 8] = wanted if data[chunk + 8] == have else have
                    chunk += csize
                # References (Res_value: size 8, res0 0, TYPE_REFERENCE) follow their types.
                for at in range(pos, pos + size - 7, 4):
                    if data[at:at + 4] == b"\x08\x00\x00\x01" and data[at + 7] == 0x7f \
                            and data[at + 6] in (have, wanted):
                        data[at + 6] = wanted if data[at + 6] == have else have
        pos += size
    return bytes(data)


def main(out):
    os.makedirs(os.path.dirname(out) or ".", exist_ok=True)
    raw = out + ".aapt"
    subprocess.run(["aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                    "-I", FRAMEWORK, "-F", raw], check=True)
    with zipfile.ZipFile(raw) as src, zipfile.ZipFile(out, "w") as dst:
        for item in src.infolist():
            body = src.read(item)
            dst.writestr(item, swap_type_ids(body) if item.filename == "resources.arsc" else body)
    os.remove(raw)


if __name__ == "__main__":
    main(sys.argv[1])
