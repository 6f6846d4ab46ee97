#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks every AAR: classes.jar and libs/*.jar into the class output folder (test-only AARs
   into the test class folder), res/, R.txt and the manifest package under <work>/aars/.
2. Rewrites the unpacked res/ copies into what Debian's aapt v1 can read (macros, <id>,
   forward @id in layouts, android: attrs with a format in styleables, percent dimens,
   android:lStar).
3. Runs ONE aapt package: the app's res/ first, then the libraries' res/ (a library before the
   libraries it depends on). Out: the app's R.java under --gen, resources.ap_ at --apk and the
   R.txt symbols under <work>/symbols/.
4. Writes a compact R class for every library package: the names of that library's R.txt with
   the values aapt linked (0 where nothing linked).

Skips all of it when none of its inputs changed since the last run (<work>/stamp).
"""
import argparse
import hashlib
import os
import re
import shutil
import subprocess
import sys
import time
import xml.etree.ElementTree as ET
import zipfile

ANDROID_NS = '{http://schemas.android.com/apk/res/android}'
POM_NS = '{http://maven.apache.org/POM/4.0.0}'


def log(msg):
    print('[android_resources] ' + msg, flush=True)


def split_path(value):
    return [p for p in (value or '').split(os.pathsep) if p.strip() and p.endswith('.aar')]


# ---------------------------------------------------------------- stamp

def input_stamp(args, aars):
    h = hashlib.sha256()
    h.update(open(__file__, 'rb').read())
    h.update(repr(sorted(vars(args).items())).encode())
    files = list(aars) + [args.manifest]
    for root in (args.res, args.assets):
        if os.path.isdir(root):
            for d, _, names in os.walk(root):
                files.extend(os.path.join(d, n) for n in names)
    for f in sorted(files):
        if os.path.exists(f):
            st = os.stat(f)
            h.update(('%s %d %d\n' % (f, st.st_size, st.st_mtime_ns)).encode())
    return h.hexdigest()


# ---------------------------------------------------------------- unpack

def extract_jar(jar_bytes_or_path, dest):
    with zipfile.ZipFile(jar_bytes_or_path) as z:
        for info in z.infolist():
            name = info.filename
            if info.is_dir() or name.upper().startswith('META-INF/MANIFEST.MF'):
                continue
            if name.upper().startswith('META-INF/') and name.upper().endswith(('.SF', '.RSA', '.DSA')):
                continue
            target = os.path.join(dest, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with z.open(info) as src, open(target, 'wb') as out:
                shutil.copyfileobj(src, out)


def unpack_aar(aar, work, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(work, 'aars', name)
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    package = None
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for n in names:
            if n.startswith('res/') and not n.endswith('/'):
                z.extract(n, out)
            elif n in ('R.txt', 'AndroidManifest.xml'):
                z.extract(n, out)
            elif n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                z.extract(n, out)
                extract_jar(os.path.join(out, n), classes_dir)
    manifest = os.path.join(out, 'AndroidManifest.xml')
    if os.path.exists(manifest):
        package = ET.parse(manifest).getroot().get('package')
    return {'aar': aar, 'name': name, 'dir': out, 'package': package,
            'res': os.path.join(out, 'res'), 'rtxt': os.path.join(out, 'R.txt')}


# ---------------------------------------------------------------- library order

def pom_deps(aar):
    pom = aar[:-4] + '.pom'
    if not os.path.exists(pom):
        return []
    deps = []
    for d in ET.parse(pom).getroot().iter(POM_NS + 'dependency'):
        deps.append((d.findtext(POM_NS + 'groupId'), d.findtext(POM_NS + 'artifactId')))
    return deps


def ga_of(aar):
    """(groupId, artifactId) from the POM beside the AAR in the local repository"""
    pom = aar[:-4] + '.pom'
    if os.path.exists(pom):
        root = ET.parse(pom).getroot()
        g = root.findtext(POM_NS + 'groupId') or root.findtext(POM_NS + 'parent/' + POM_NS + 'groupId')
        a = root.findtext(POM_NS + 'artifactId')
        return (g, a)
    return (None, os.path.basename(aar))


def order_libraries(libs):
    """Dependents before their dependencies (aapt: the first -S wins a clash)."""
    by_ga = {ga_of(l['aar']): l for l in libs}
    edges = {l['name']: [by_ga[d]['name'] for d in pom_deps(l['aar']) if d in by_ga] for l in libs}
    by_name = {l['name']: l for l in libs}
    done, post = set(), []

    def visit(n):
        if n in done:
            return
        done.add(n)
        for m in sorted(edges[n]):
            visit(m)
        post.append(n)

    for n in sorted(edges):
        visit(n)
    return [by_name[n] for n in reversed(post)]


# ---------------------------------------------------------------- res rewrite for aapt v1

MACRO_DEF = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>\s*', re.S)
MACRO_USE = re.compile(r'@macro/([A-Za-z0-9_.]+)')
ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)')
ID_TAG_VALUE = re.compile(r'<id\s+name="([^"]+)"\s*>([^<]*)</id>')
ANDROID_ATTR_TAG = re.compile(r'<attr\s[^>]*name="android:[^"]+"[^>]*>')
FORMAT_ATTR = re.compile(r'\s+format="[^"]*"')
PERCENT_DIMEN = re.compile(r'<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+%p?)\s*</dimen>')
LSTAR_ATTR = re.compile(r'<attr\s+name="android:lStar"\s*/>')
LSTAR_ITEM = re.compile(r'\s*<item\s+name="android:lStar"\s*>[^<]*</item>')
LSTAR_XML_ATTR = re.compile(r'\s+android:lStar="[^"]*"')
FORWARD_ID = re.compile(r'"@id/')


def res_files(res_dir):
    for d, _, names in os.walk(res_dir):
        for n in names:
            if n.endswith('.xml'):
                yield os.path.join(d, n), os.path.basename(d)


def read(path):
    with open(path, encoding='utf-8') as f:
        return f.read()


def write(path, text):
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


def rewrite_library_res(libs):
    # macros of every library (a macro may name another macro)
    macros = {}
    for lib in libs:
        for path, folder in res_files(lib['res']):
            if folder.startswith('values'):
                text = read(path)
                if '<macro' in text:
                    for m in MACRO_DEF.finditer(text):
                        macros[m.group(1)] = m.group(2).strip()

    def expand(text):
        for _ in range(20):
            new = MACRO_USE.sub(lambda m: macros.get(m.group(1), m.group(0)), text)
            if new == text:
                break
            text = new
        return text

    for lib in libs:
        for path, folder in res_files(lib['res']):
            text = orig = read(path)
            if folder.startswith('values'):
                text = MACRO_DEF.sub('', text)
                text = ID_TAG.sub(r'<item type="id" name="\1"/>', text)
                text = ID_TAG_VALUE.sub(r'<item type="id" name="\1">\2</item>', text)
                text = ANDROID_ATTR_TAG.sub(lambda m: FORMAT_ATTR.sub('', m.group(0)), text)
                text = PERCENT_DIMEN.sub(r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
                text = LSTAR_ATTR.sub('<attr name="android_lStar"/>', text)
                text = LSTAR_ITEM.sub('', text)
            else:
                text = LSTAR_XML_ATTR.sub('', text)
            if folder.startswith('layout'):
                text = FORWARD_ID.sub('"@+id/', text)
            if '@macro/' in text:
                text = expand(text)
            if text != orig:
                write(path, text)


def write_extra_res(work):
    """Definitions the rewrites refer to (android:lStar became the app attr android_lStar)."""
    extra = os.path.join(work, 'extra-res')
    os.makedirs(os.path.join(extra, 'values'), exist_ok=True)
    write(os.path.join(extra, 'values', 'build_attrs.xml'),
          '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
          '    <attr name="android_lStar" format="float"/>\n</resources>\n')
    return extra


# ---------------------------------------------------------------- aapt

def run_aapt(args, libs, extra_res, symbols_dir):
    os.makedirs(args.gen, exist_ok=True)
    os.makedirs(symbols_dir, exist_ok=True)
    os.makedirs(os.path.dirname(args.apk), exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '--max-res-version', '29', '-M', args.manifest, '-I', args.framework]
    if os.path.isdir(args.res):
        cmd += ['-S', args.res]
    for lib in libs:
        if os.path.isdir(lib['res']):
            cmd += ['-S', lib['res']]
    cmd += ['-S', extra_res]
    if os.path.isdir(args.assets):
        cmd += ['-A', args.assets]
    cmd += ['-J', args.gen, '-F', args.apk, '--output-text-symbols', symbols_dir]
    write(os.path.join(args.work, 'aapt-command.txt'), ' '.join(cmd) + '\n')
    log('aapt: %d res folders' % cmd.count('-S'))
    p = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    out = p.stdout
    write(os.path.join(args.work, 'aapt-output.txt'), out)
    if p.returncode != 0:
        lines = [l for l in out.splitlines() if 'error' in l.lower() or 'ERROR' in l]
        sys.stderr.write('\n'.join(lines[:200] or out.splitlines()[-100:]) + '\n')
        sys.stderr.write('aapt failed (exit %d); full output: %s\n'
                         % (p.returncode, os.path.join(args.work, 'aapt-output.txt')))
        sys.exit(1)


# ---------------------------------------------------------------- library R classes

RTXT_LINE = re.compile(r'^(int\[\]|int)\s+(\w+)\s+(\w+)\s+(.*)$')


def parse_rtxt(path):
    """[(javatype, type, name, value-text)] in file order"""
    out = []
    if os.path.exists(path):
        with open(path, encoding='utf-8') as f:
            for line in f:
                m = RTXT_LINE.match(line.strip())
                if m:
                    out.append(m.groups())
    return out


def java_array(value):
    inner = value.strip().lstrip('{').rstrip('}').strip()
    return '{ ' + inner + ' }' if inner else '{ }'


def write_library_r(args, libs, symbols_dir):
    linked = {}
    for jt, t, n, v in parse_rtxt(os.path.join(symbols_dir, 'R.txt')):
        linked[(t, n)] = (jt, v)
    packages = {}
    for lib in libs:
        pkg = lib['package']
        if not pkg or pkg == args.package:
            continue
        entries = packages.setdefault(pkg, {})
        for jt, t, n, v in parse_rtxt(lib['rtxt']):
            entries.setdefault(t, {})[n] = (jt, v)
    unlinked = 0
    for pkg, types in sorted(packages.items()):
        if not types:
            continue
        lines = ['/* Generated by tools/android_resources.py from the library R.txt. Do not edit. */',
                 'package %s;' % pkg, '', 'public final class R {', '    private R() {}']
        for t in sorted(types):
            lines.append('    public static final class %s {' % t)
            lines.append('        private %s() {}' % t)
            for n, (jt, v) in sorted(types[t].items()):
                if (t, n) in linked and linked[(t, n)][0] == jt:
                    v = linked[(t, n)][1]
                else:
                    unlinked += 1
                    if jt == 'int':
                        v = '0'
                    # an unlinked styleable keeps its length (all 0) so indexes stay in range
                if jt == 'int[]':
                    lines.append('        public static final int[] %s = %s;' % (n, java_array(v)))
                else:
                    lines.append('        public static final int %s = %s;' % (n, v))
            lines.append('    }')
        lines.append('}')
        path = os.path.join(args.gen, *pkg.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        write(path, '\n'.join(lines) + '\n')
    log('library R classes: %d packages (%d symbols linked to nothing -> 0)' % (len(packages), unlinked))


# ---------------------------------------------------------------- main

def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--package', required=True)
    ap.add_argument('--manifest', required=True)
    ap.add_argument('--res', required=True)
    ap.add_argument('--assets', required=True)
    ap.add_argument('--framework', required=True)
    ap.add_argument('--main-aars', default='')
    ap.add_argument('--test-aars', default='')
    ap.add_argument('--work', required=True)
    ap.add_argument('--gen', required=True)
    ap.add_argument('--apk', required=True)
    ap.add_argument('--classes', required=True)
    ap.add_argument('--test-classes', required=True)
    args = ap.parse_args()

    main_aars = split_path(args.main_aars)
    test_aars = [a for a in split_path(args.test_aars) if a not in main_aars]
    for tool, path in (('aapt', shutil.which('aapt')), ('framework-res.apk', args.framework)):
        if not path or not os.path.exists(path):
            sys.exit('%s is missing: apt-get install -y aapt android-framework-res' % tool)

    stamp_file = os.path.join(args.work, 'stamp')
    stamp = input_stamp(args, main_aars + test_aars)
    if (os.path.exists(stamp_file) and read(stamp_file) == stamp and os.path.exists(args.apk)
            and os.path.isdir(args.classes)):
        log('inputs unchanged, nothing to do')
        return
    if os.path.exists(stamp_file):
        os.remove(stamp_file)

    t0 = time.time()
    shutil.rmtree(os.path.join(args.work, 'aars'), ignore_errors=True)
    shutil.rmtree(args.gen, ignore_errors=True)
    os.makedirs(args.classes, exist_ok=True)
    os.makedirs(args.test_classes, exist_ok=True)
    libs = [unpack_aar(a, args.work, args.classes) for a in main_aars]
    test_libs = [unpack_aar(a, args.work, args.test_classes) for a in test_aars]
    log('unpacked %d AARs (+%d test-only) in %.1fs' % (len(libs), len(test_libs), time.time() - t0))

    libs = order_libraries(libs)
    write(os.path.join(args.work, 'library-order.txt'),
          ''.join('%s %s\n' % (l['name'], l['package']) for l in libs))
    rewrite_library_res(libs)
    extra_res = write_extra_res(args.work)

    symbols_dir = os.path.join(args.work, 'symbols')
    t1 = time.time()
    run_aapt(args, libs, extra_res, symbols_dir)
    log('aapt linked in %.1fs: %s' % (time.time() - t1, args.apk))
    write_library_r(args, libs + test_libs, symbols_dir)
    write(stamp_file, stamp)


if __name__ == '__main__':
    main()
