#!/usr/bin/env python3
"""Does for the Maven build what the Android Gradle plugin would do, with Debian's aapt:
- links src/main/java into target/src-app, less the files named in left-out.txt;
- puts the classes of the AARs that Maven copied (target/aar/main, target/aar/test) on the class paths
  (target/classes, target/test-classes);
- merges the AARs' manifests into the app's (target/android/AndroidManifest.xml, and with the test AARs
  target/android/AndroidManifest-test.xml for Robolectric);
- compiles the app's resources with the AARs' into target/android/resources.ap_ and writes R for the app and
  for each library package into target/generated-sources/r;
- tells Robolectric where those are (com/android/tools/test_config.properties).
usage: android_prep.py <basedir>"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

APP = "galledor.messenger"
EXTRA = ["galledor.messenger.ui"]  # the code reads R from this package too
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
T = os.path.join(base, "target")
out = os.path.join(T, "android")
os.makedirs(out, exist_ok=True)


def link_sources():
    src = os.path.join(base, "src/main/java")
    dst = os.path.join(T, "src-app")
    left = set()
    for line in open(os.path.join(base, "left-out.txt"), encoding="utf-8"):
        line = line.split("#")[0].strip()
        if line:
            left.add(line)
    shutil.rmtree(dst, ignore_errors=True)
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if rel in left:
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            os.symlink(os.path.join(root, f), os.path.join(dst, rel))
    missing = left - {os.path.relpath(os.path.join(r, f), src) for r, _, fs in os.walk(src) for f in fs}
    if missing:
        sys.exit("left-out.txt names files that are not there: " + ", ".join(sorted(missing)))


def aars(scope):
    return sorted(glob.glob(os.path.join(T, "aar", scope, "*.aar")))


def unpack_classes(scope, dest):
    stamp = os.path.join(T, f".classes-{scope}")
    files = aars(scope)
    if os.path.exists(stamp) and open(stamp).read() == "\n".join(files) and os.path.isdir(dest):
        return
    os.makedirs(dest, exist_ok=True)
    for a in files:
        with zipfile.ZipFile(a) as z:
            for n in z.namelist():
                # lint.jar holds lint checks, not library code; its classes break the test runner
                if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                    with zipfile.ZipFile(z.open(n)) as j:
                        for e in j.infolist():
                            if not e.is_dir() and e.filename != "META-INF/MANIFEST.MF":
                                j.extract(e, dest)
    open(stamp, "w").write("\n".join(files))


def unpack_res(scope):
    dirs, packages = [], []
    for a in aars(scope):
        name = os.path.basename(a)[:-4]
        d = os.path.join(T, "aar-res", name)
        with zipfile.ZipFile(a) as z:
            man = z.read("AndroidManifest.xml").decode("utf-8")
            pkg = re.search(r'package="([^"]+)"', man).group(1)
            entries = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            if not entries:
                continue
            packages.append(pkg)
            if not os.path.isdir(d):
                for n in entries:
                    data = z.read(n)
                    if n.endswith(".xml"):
                        text = data.decode("utf-8")
                        # forms this aapt does not take: <id name="x"/> and the API 31 attribute lStar
                        text = re.sub(r"<id name=", '<item type="id" name=', text).replace("</id>", "</item>")
                        text = re.sub(r'\s*android:lStar="[^"]*"|\s*<attr name="android:lStar"\s*/>', "", text)
                        text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
                        data = text.encode("utf-8")
                    p = os.path.join(d, n)
                    os.makedirs(os.path.dirname(p), exist_ok=True)
                    open(p, "wb").write(data)
        dirs.append(os.path.join(d, "res"))
    return dirs, packages


def key(el):
    return (el.tag, el.get(f"{{{ANDROID}}}name"))


def merge_manifest(scopes, path, for_aapt=False):
    ET.register_namespace("android", ANDROID)
    ET.register_namespace("tools", TOOLS)
    tree = ET.parse(os.path.join(base, "src/main/AndroidManifest.xml"))
    root = tree.getroot()
    app = root.find("application")
    have = {key(e): e for e in list(root) + list(app)}
    for scope in scopes:
        for a in aars(scope):
            with zipfile.ZipFile(a) as z:
                text = z.read("AndroidManifest.xml").decode("utf-8").replace("${applicationId}", APP)
            lib = ET.fromstring(text)
            items = [(root, e) for e in lib if e.tag in ("uses-permission", "permission")]
            la = lib.find("application")
            if la is not None:
                items += [(app, e) for e in la]
            for parent, e in items:
                k = key(e)
                if k in have:  # one component declared by several libraries: join their meta-data
                    names = {key(c) for c in have[k]}
                    have[k].extend(c for c in e if key(c) not in names)
                else:
                    parent.append(e)
                    have[k] = e
    if for_aapt:  # API 31; this aapt's framework (API 29) does not know it, Robolectric's manifest keeps it
        app.attrib.pop(f"{{{ANDROID}}}dataExtractionRules", None)
    tree.write(path, encoding="utf-8", xml_declaration=True)


def aapt(res_dirs, packages):
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--non-constant-id", "--auto-add-overlay",
           "-M", os.path.join(out, "AndroidManifest.xml"), "-S", os.path.join(base, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "-F", os.path.join(out, "resources.ap_"), "-J", gen,
            "--extra-packages", ":".join(sorted(set(packages + EXTRA) - {APP}))]
    subprocess.run(cmd, check=True)


# The compilers write over these folders without removing what a left-out or deleted file compiled to before;
# a stale class there would let a build pass that fails on a clean checkout.
for stale in ["classes/galledor", "classes/org/webrtc", "classes/androidx/media3/transformer",
              "classes/androidx/media3/effect", "test-classes/galledor"]:
    shutil.rmtree(os.path.join(T, stale), ignore_errors=True)
link_sources()
unpack_classes("main", os.path.join(T, "classes"))
unpack_classes("test", os.path.join(T, "test-classes"))
main_res, main_pkgs = unpack_res("main")
merge_manifest(["main"], os.path.join(out, "AndroidManifest.xml"), for_aapt=True)
merge_manifest(["main", "test"], os.path.join(out, "AndroidManifest-test.xml"))
aapt(main_res, main_pkgs)
cfg = os.path.join(T, "test-classes", "com", "android", "tools")
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={out}/AndroidManifest-test.xml\n"
            f"android_resource_apk={out}/resources.ap_\n"
            f"android_custom_package={APP}\n")
