#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): makes the app's Android parts usable on the JVM.

- Unpacks classes.jar of every AAR that Maven copied to target/aars/<scope>/ (compile and runtime
  ones into target/classes, test ones into target/test-classes).
- Compiles src/main/AndroidManifest.xml, src/main/res, src/main/assets and every library's res
  with Debian's aapt v1 into target/resources.ap_, and generates R for app.fenrelin and for each
  library package that has resources (target/generated-sources/r).
- Writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
"""
import os, re, subprocess, sys, zipfile
from xml.etree import ElementTree

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, 'target')
main = os.path.join(root, 'src', 'main')


def fix_library_res(res):
    """The mechanical fixes that aapt v1 needs for newer library resources."""
    for folder in os.listdir(res):
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if not name.endswith('.xml'):
                continue
            text = original = open(path, encoding='utf-8').read()
            if folder.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            if folder.startswith('values'):
                text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
                text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
                text = re.sub(r'<id (name="[^"]+")\s*/>', r'<item type="id" \1/>', text)

                def dedupe(styleable):
                    seen = set()

                    def keep(attr):
                        name = attr.group(1)
                        if not name.startswith('android:'):
                            return attr.group(0)
                        if name in seen:
                            return ''
                        seen.add(name)
                        return attr.group(0)
                    return re.sub(r'\s*<attr name="([^"]+)"\s*/>', keep, styleable.group(0))
                text = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)
            if text != original:
                open(path, 'w', encoding='utf-8').write(text)


def newest(*paths):
    files = [p for p in paths if os.path.isfile(p)]
    files += [os.path.join(d, f) for p in paths for d, _, fs in os.walk(p) for f in fs]
    return max(os.path.getmtime(f) for f in files)


def main_step():
    apk = os.path.join(target, 'resources.ap_')
    if os.path.exists(apk) and os.path.getmtime(apk) > newest(main + '/AndroidManifest.xml', main + '/res',
                                                               main + '/assets', target + '/aars'):
        return  # nothing changed since the last run
    res_dirs, packages = [], []
    for scope in sorted(os.listdir(os.path.join(target, 'aars'))):
        classes = os.path.join(target, 'test-classes' if scope == 'test' else 'classes')
        for aar in sorted(os.listdir(os.path.join(target, 'aars', scope))):
            out = os.path.join(target, 'aar', aar[:-4])
            with zipfile.ZipFile(os.path.join(target, 'aars', scope, aar)) as z:
                z.extractall(out, [n for n in z.namelist() if n == 'AndroidManifest.xml' or n == 'classes.jar' or (n.startswith('res/') and not n.endswith('/'))])
            if os.path.exists(os.path.join(out, 'classes.jar')):
                with zipfile.ZipFile(os.path.join(out, 'classes.jar')) as z:
                    z.extractall(classes)
            res = os.path.join(out, 'res')
            if os.path.isdir(res) and os.listdir(res):
                fix_library_res(res)
                res_dirs.append(res)
                packages.append(ElementTree.parse(os.path.join(out, 'AndroidManifest.xml')).getroot().get('package'))
    r_dir = os.path.join(target, 'generated-sources', 'r')
    os.makedirs(r_dir, exist_ok=True)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(main, 'AndroidManifest.xml'),
               '-I', FRAMEWORK, '-F', apk, '-J', r_dir, '-S', os.path.join(main, 'res'),
               '-A', os.path.join(main, 'assets'), '--extra-packages', ':'.join(sorted(set(packages)))]
    for res in res_dirs:
        command += ['-S', res]
    subprocess.run(command, check=True)
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n'
                'android_custom_package=app.fenrelin\n' % (os.path.join(main, 'AndroidManifest.xml'),
                                                           os.path.join(main, 'assets'), apk))


if __name__ == '__main__':
    main_step()
