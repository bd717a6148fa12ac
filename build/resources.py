#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes, test-only AARs
into target/test-classes), compiles their res/ and src/main/res with Debian's aapt2, links them into
target/resources.ap_ with R.java for the app and every library package, keeps the ids of AppResources.java
(--stable-ids) and writes Robolectric's test_config.properties.
Usage: resources.py <project dir> <maven local repository>
"""
import os, re, shutil, subprocess, sys, zipfile

base, m2 = sys.argv[1], sys.argv[2]
target = os.path.join(base, 'target')
aars, work = os.path.join(target, 'aars'), os.path.join(target, 'aar')
classes, test_classes = os.path.join(target, 'classes'), os.path.join(target, 'test-classes')
gen = os.path.join(target, 'generated-sources', 'r')
PKG = 'com.tordavo.calltracker'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_ALL = os.path.join(m2, 'org/robolectric/android-all/15-robolectric-14663667-2/'
                               'android-all-15-robolectric-14663667-2.jar')
TEST_AARS = ('monitor-',)
# AAR resources name attrs and colours that Android 10's framework-res.apk lacks: android_extras() finds them.
REF = re.compile(r'(?:[@?]android:(attr|color)/|<item name="android:|\bandroid:)([A-Za-z_][A-Za-z0-9_]*)')
# Attrs that the code passes as numbers (ClientActivity, CallEditActivity, HiddenCallsActivity).
CODE_ATTRS = {'materialButtonOutlinedStyle': 0x7f0302b0, 'borderlessButtonStyle': 0x7f030070,
              'textInputOutlinedStyle': 0x7f03041c}


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit('resources.py: %s failed\n%s%s' % (cmd[:3], r.stdout, r.stderr))
    return r.stdout


def extract(jar, into):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if not n.startswith('META-INF/') and not n.endswith('/'):
                z.extract(n, into)


def android_extras(res_dirs):
    """The android: attrs and colours that res_dirs name and framework-res lacks, at android-all's real ids."""
    public = set(re.findall(r'resource 0x0[0-9a-f]+ (\w+/\w+)', run('aapt2', 'dump', 'resources', FRAMEWORK)))
    wanted = set()
    for res in res_dirs:
        for r, _, fs in os.walk(res):
            for f in fs:
                if f.endswith('.xml'):
                    for kind, name in REF.findall(open(os.path.join(r, f), encoding='utf-8').read()):
                        wanted.add((kind or 'attr', name))
    out = {}
    for kind in ('attr', 'color'):
        text = run('javap', '-constants', '-cp', ANDROID_ALL, 'android.R$' + kind)
        for k, n in sorted(wanted):
            m = re.search(r'\b%s = (-?\d+);' % n, text) if k == kind and '%s/%s' % (k, n) not in public else None
            if m:
                out.setdefault(kind, {})[n] = int(m.group(1)) & 0xffffffff
    return out


def extra_android_apk(res_dirs):
    d = os.path.join(target, 'android-extra')
    os.makedirs(os.path.join(d, 'res', 'values'), exist_ok=True)
    ids, entries = [], []
    for kind, names in android_extras(res_dirs).items():
        for n, v in names.items():
            decl = ('<attr name="%s" format="reference|color|dimension|float|integer|string|boolean"/>' % n
                    if kind == 'attr' else '<color name="%s">#000000</color>' % n)
            entries.append('    %s\n    <public type="%s" name="%s" id="0x%08x"/>' % (decl, kind, n, v))
            ids.append('android:%s/%s = 0x%08x' % (kind, n, v))
    with open(os.path.join(d, 'res', 'values', 'values.xml'), 'w') as f:
        f.write('<resources>\n%s\n</resources>\n' % '\n'.join(entries))
    with open(os.path.join(d, 'ids.txt'), 'w') as f:
        f.write('\n'.join(ids) + '\n')
    with open(os.path.join(d, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run('aapt2', 'compile', '--dir', os.path.join(d, 'res'), '-o', os.path.join(d, 'res.flata'))
    apk = os.path.join(d, 'android-extra.apk')
    run('aapt2', 'link', '-x', '-I', FRAMEWORK, '--manifest', os.path.join(d, 'AndroidManifest.xml'),
        '--stable-ids', os.path.join(d, 'ids.txt'), '-o', apk, os.path.join(d, 'res.flata'))
    return apk


def inline_macros(res):
    """Android 10's aapt2 knows no <macro>: put each @macro/x's value in its place and drop the definitions."""
    files = [os.path.join(r, f) for r, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
    macros = {}
    for p in files:
        for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', open(p, encoding='utf-8').read(), re.S):
            macros[m.group(1)] = m.group(2).strip()
    if not macros:
        return
    def sub(s):
        for _ in range(5):
            s = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], s)
        return s
    for p in files:
        s = open(p, encoding='utf-8').read()
        t = sub(re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', s, flags=re.S))
        if t != s:
            open(p, 'w', encoding='utf-8').write(t)


def stable_ids():
    """AppResources.java's fields and CODE_ATTRS as aapt2 --stable-ids lines."""
    src = open(os.path.join(base, 'src/main/java/com/tordavo/calltracker/AppResources.java')).read()
    pins = {}
    for block in re.finditer(r'class (\w+) \{(.*?)\n    \}', src, re.S):
        for name, value in re.findall(r'public static int (\w+) = (\d+);', block.group(2)):
            name = name.replace('_', '.') if block.group(1) == 'style' else name
            pins['%s/%s' % (block.group(1), name)] = int(value)
    for name, value in CODE_ATTRS.items():
        pins['attr/' + name] = value
    return pins


def main():
    for d in (work, gen, os.path.join(target, 'flat')):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    flats, packages, res_dirs = [], [], []
    for aar in sorted(os.listdir(aars)):
        name = aar[:-4]
        into = os.path.join(work, name)
        with zipfile.ZipFile(os.path.join(aars, aar)) as z:
            z.extractall(into)
        out = test_classes if aar.startswith(TEST_AARS) else classes
        jars = [os.path.join(into, 'classes.jar')]
        libs = os.path.join(into, 'libs')
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs))] if os.path.isdir(libs) else []
        for jar in jars:
            if os.path.exists(jar):
                extract(jar, out)
        if aar.startswith(TEST_AARS):
            continue
        res = os.path.join(into, 'res')
        if os.path.isdir(res) and os.listdir(res):
            inline_macros(res)
            res_dirs.append(res)
            flat = os.path.join(target, 'flat', name + '.flata')
            run('aapt2', 'compile', '--dir', res, '-o', flat)
            flats.append(flat)
        manifest = os.path.join(into, 'AndroidManifest.xml')
        if os.path.exists(os.path.join(into, 'R.txt')) and os.path.exists(manifest):
            packages.append(re.search(r'package="([^"]+)"', open(manifest).read()).group(1))

    app_res = os.path.join(target, 'app-res')
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(base, 'src/main/res'), app_res)
    # The four Montserrat fonts are copies of DejaVu (Debian's fonts-dejavu-core) under Montserrat's names.
    os.makedirs(os.path.join(app_res, 'font'), exist_ok=True)
    for name, face in (('montserrat', 'DejaVuSans'), ('montserrat_medium', 'DejaVuSans'),
                       ('montserrat_semibold', 'DejaVuSans-Bold'), ('montserrat_bold', 'DejaVuSans-Bold')):
        shutil.copy('/usr/share/fonts/truetype/dejavu/%s.ttf' % face, os.path.join(app_res, 'font', name + '.ttf'))
    app_flat = os.path.join(target, 'flat', 'app.flata')
    run('aapt2', 'compile', '--dir', app_res, '-o', app_flat)

    pins = stable_ids()
    ids_file = os.path.join(target, 'stable-ids.txt')
    with open(ids_file, 'w') as f:
        f.write(''.join('%s:%s = 0x%08x\n' % (PKG, k, v) for k, v in sorted(pins.items())))
    cmd = ['aapt2', 'link', '-I', FRAMEWORK, '-I', extra_android_apk(res_dirs + [app_res]),
           '--manifest', os.path.join(base, 'src/main/AndroidManifest.xml'), '--auto-add-overlay',
           '--java', gen, '--extra-packages', ':'.join(sorted(set(packages) - {PKG})),
           '--stable-ids', ids_file, '-o', os.path.join(target, 'resources.ap_')]
    for flat in flats + [app_flat]:
        cmd += ['-R', flat]
    run(*cmd)

    # aapt2 silently reserves a pinned id whose resource is missing: every pin must be in R.java.
    r_java = open(os.path.join(gen, *PKG.split('.'), 'R.java')).read()
    bodies = dict(re.findall(r'public static final class (\w+) \{(.*?)\n  \}', r_java, re.S))
    missing = []
    for key, value in pins.items():
        kind, name = key.split('/')
        m = re.search(r'int %s=(0x[0-9a-f]+);' % name.replace('.', '_'), bodies.get(kind, ''))
        if not m or int(m.group(1), 16) != value:
            missing.append(key)
    if missing:
        sys.exit('resources.py: ids not kept: %s' % ', '.join(sorted(missing)))

    conf = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
                % (os.path.join(target, 'resources.ap_'), os.path.join(base, 'src/main/AndroidManifest.xml'), PKG))


main()
