#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt and puts the AARs' classes on the class path.

Run by Maven (generate-sources), from the project's root:
- unzips each AAR that Maven copied to target/aar; its classes go to target/classes
  (androidx.test ones to target/test-classes);
- rewrites the AARs' values XML into aapt(1)'s syntax (BUILD-NOTES.md);
- pins the ids that R$id.java and the first commit's two library R classes give (public.xml);
- writes R for the app and each library package, target/resources.ap_, and Robolectric's
  com/android/tools/test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TARGET = "target"
AAR_DIR = os.path.join(TARGET, "aar")
WORK = os.path.join(TARGET, "aar-res")
GEN = os.path.join(TARGET, "generated-sources", "r")
# R classes that the sources already hold: aapt must not write them again.
KEPT_R = ("androidx.cardview", "androidx.savedstate.ktx")
PINNED = ["src/main/java/com/wellarix/soundboxblecontrol_android/R$id.java",
          "src/main/java/androidx/cardview/R.java",
          "src/main/java/androidx/savedstate/ktx/R.java"]


def ensure_aapt():
    if shutil.which("aapt") and os.path.exists(FRAMEWORK):
        return
    subprocess.check_call(["apt-get", "update", "-qq"])
    subprocess.check_call(["apt-get", "install", "-y", "-qq", "aapt", "android-framework-res"])


def unpack(aar, out):
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar"))
    dest = os.path.join(TARGET, "test-classes" if "monitor" in aar or "espresso" in aar else "classes")
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(dest, [n for n in z.namelist() if not n.startswith("META-INF/")])
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


def rewrite(res, ids):
    for d in glob.glob(os.path.join(res, "*-v3[0-9]*")):
        shutil.rmtree(d)
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        ids.update(re.findall(r'@\+id/([\w.]+)', text))
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            new = text.replace("<id name=", '<item type="id" name=')
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def pinned_ids():
    """(type, name, value) of every field the three kept R sources give, attrs aside: aapt(1)
    requires attr to be the first type (0x7f01), so cardview's 0x7f03 attr numbers cannot stand."""
    out = []
    for path in PINNED:
        kind = "id"
        for line in open(path, encoding="utf-8"):
            m = re.search(r"class (\w+)\s*\{", line)
            if m and m.group(1) != "R$id":
                kind = m.group(1)
            m = re.search(r"public static final int (\w+) = (\d+);", line)
            if m and kind not in ("styleable", "attr"):
                name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
                out.append((kind, name, int(m.group(2))))
    return out


def main():
    ensure_aapt()
    shutil.rmtree(WORK, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    ids = set()
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(AAR_DIR, "*.aar"))):
        out = os.path.join(WORK, os.path.basename(aar)[:-4])
        package = unpack(aar, out)
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            rewrite(res, ids)
            res_dirs.append(res)
            if package not in KEPT_R:
                packages.append(package)
    for path in glob.glob("src/main/res/*/*.xml"):
        ids.update(re.findall(r'@\+id/([\w.]+)', open(path, encoding="utf-8").read()))

    pinned = pinned_ids()
    ids.update(name for kind, name, _ in pinned if kind == "id")
    values = os.path.join(WORK, "ids", "values")
    os.makedirs(values)
    with open(os.path.join(values, "ids.xml"), "w") as f:
        f.write("<resources>\n%s</resources>\n" % "".join(
            '<item type="id" name="%s"/>\n' % i for i in sorted(ids)))
    with open(os.path.join(values, "public.xml"), "w") as f:
        f.write("<resources>\n%s</resources>\n" % "".join(
            '<public type="%s" name="%s" id="0x%08x"/>\n' % p for p in pinned))

    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-S", os.path.dirname(values)]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-A", "src/main/assets", "-I", FRAMEWORK, "-J", GEN,
            "--extra-packages", ":".join(packages), "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.check_call(cmd)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.abspath(os.path.join(TARGET, "resources.ap_")))
        f.write("android_custom_package=com.wellarix.bluetrum.car_audio\n")


if __name__ == "__main__":
    sys.exit(main())
