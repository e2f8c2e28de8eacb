#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml): pins every resource that res/ defines
to its number in R.java, so that aapt packages the ids the code was compiled with."""
import glob, os, re

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
res = os.path.join(root, "src/main/res")
r_java = open(os.path.join(root, "src/main/java/com/example/accustomtree/R.java"), encoding="utf-8").read()

ids = {}
kind = None
for line in r_java.splitlines():
    m = re.search(r"class (\w+) \{", line)
    if m:
        kind = m.group(1)
    m = re.search(r"int (\w+) = (0x[0-9a-f]+);", line)
    if m and kind != "styleable":
        ids.setdefault(kind, {})[m.group(1)] = m.group(2)

defined = set()
view_ids = set()
for path in glob.glob(os.path.join(res, "*/*")):
    folder = os.path.basename(os.path.dirname(path)).split("-")[0]
    name = os.path.splitext(os.path.splitext(os.path.basename(path))[0])[0]
    text = open(path, encoding="utf-8", errors="replace").read() if path.endswith(".xml") else ""
    if folder == "values":
        if os.path.basename(path) in ("public.xml", "ids.xml"):
            continue
        for tag, n in re.findall(r"<(string|color|dimen|style|attr|string-array|integer-array|array|bool|integer|plurals)\s+name=\"([^\"]+)\"", text):
            t = {"string-array": "array", "integer-array": "array", "plurals": "plurals"}.get(tag, tag)
            defined.add((t, n.replace(".", "_")))
    else:
        defined.add((folder, name))
    view_ids.update(re.findall(r"@\+id/(\w+)", text))

view_ids = sorted(n for n in view_ids if n in ids.get("id", {}))
with open(os.path.join(res, "values/ids.xml"), "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for n in view_ids:
        f.write('    <item type="id" name="%s"/>\n' % n)
    f.write("</resources>\n")
defined.update(("id", n) for n in view_ids)

names = {}
for path in glob.glob(os.path.join(res, "values*/*.xml")):
    for n in re.findall(r"<style\s+name=\"([^\"]+)\"", open(path, encoding="utf-8").read()):
        names[("style", n.replace(".", "_"))] = n
with open(os.path.join(res, "values/public.xml"), "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, n in sorted(defined):
        if n in ids.get(t, {}):
            f.write('    <public type="%s" name="%s" id="%s"/>\n' % (t, names.get((t, n), n), ids[t][n]))
    f.write("</resources>\n")
