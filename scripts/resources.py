#!/usr/bin/env python3
"""Links the app's and its AARs' resources with Debian's aapt (v1) and unpacks the AARs' classes.

Run by Maven (generate-sources) after the AARs are copied to target/aars. It writes R.java for the
app and every library package to target/generated-sources/r, the compiled resources to
target/resources.ap_, each AAR's classes into target/classes (androidx.test ones into
target/test-classes), and the file through which Robolectric finds the resources.
"""
import glob, os, re, shutil, subprocess, zipfile

TOP = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(TOP, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(TOP, "src/main/AndroidManifest.xml")


def unpack(aar):
    """Unzips one AAR once and returns its folder."""
    folder = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
    if not os.path.isdir(folder):
        with zipfile.ZipFile(aar) as archive:
            archive.extractall(folder)
    return folder


def fixed_resources(folder, macros):
    """Copies an AAR's res, rewritten into what aapt v1 on the API 29 framework accepts."""
    source, out = os.path.join(folder, "res"), os.path.join(folder, "res-aapt")
    if not os.path.isdir(source):
        return None
    shutil.rmtree(out, ignore_errors=True)
    for kind in os.listdir(source):
        version = re.search(r"-v(\d+)", kind)
        if version and int(version.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(out, kind))
        for name in os.listdir(os.path.join(source, kind)):
            path = os.path.join(source, kind, name)
            if not name.endswith(".xml"):
                shutil.copy(path, os.path.join(out, kind, name))
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>\s*", "", text)
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r"<id name=", "<item type=\"id\" name=", text)
            text = re.sub(r"<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:", text)
            text = re.sub(r"<dimen (name=\"[^\"]+\")>([0-9.]+%)</dimen>", r'<item type="dimen" \1>\2</item>', text)
            text = text.replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>")
            if kind.startswith("layout"):
                text = text.replace("\"@id/", "\"@+id/")
            with open(os.path.join(out, kind, name), "w", encoding="utf-8") as f:
                f.write(text)
    return out


def main():
    aars = sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar")))
    folders = [unpack(aar) for aar in aars]
    macros = {}
    for folder in folders:
        for values in glob.glob(os.path.join(folder, "res", "values*", "*.xml")):
            with open(values, encoding="utf-8") as f:
                macros.update(re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", f.read()))
    resources, packages = [], []
    for aar, folder in zip(aars, folders):
        classes_dir = os.path.join(TARGET, "test-classes" if "androidx.test." in aar else "classes")
        for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as archive:
                    archive.extractall(classes_dir)
        if "androidx.test." in aar:
            continue
        res = fixed_resources(folder, macros)
        r_txt = os.path.join(folder, "R.txt")
        if res:
            resources.append(res)
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r"package=\"([^\"]+)\"", f.read()).group(1))
    generated = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
               "-S", os.path.join(TOP, "src/main/res")]
    for res in resources:
        command += ["-S", res]
    command += ["-J", generated, "-F", os.path.join(TARGET, "resources.ap_"),
                "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(command, check=True)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=lt.dortevia.android\n"
                % (MANIFEST, os.path.join(TARGET, "resources.ap_")))


if __name__ == "__main__":
    main()
