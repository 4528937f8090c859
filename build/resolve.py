#!/usr/bin/env python3
"""Puts the androidx libraries (AARs, which Maven leaves off every class path) into target/classes
and links the app's and the libraries' resources with aapt into target/resources.ap_.

Run by the pom (exec-maven-plugin, generate-resources):
    resolve.py BASEDIR LOCAL_REPO GROUP:ARTIFACT:VERSION...
Walks the androidx.* POMs from the roots (other groups come from the pom's own dependencies),
keeps the highest version of each group:artifact, fetches each with its POM packaging through
`mvn dependency:resolve`, unpacks classes.jar, libs/*.jar, res/ and the manifest, merges the
classes into target/classes, runs aapt once and compiles the libraries' R classes there too.
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

BASE, REPO, ROOTS = sys.argv[1], sys.argv[2], sys.argv[3:]
TARGET = os.path.join(BASE, "target")
AARS, CLASSES = os.path.join(TARGET, "aars"), os.path.join(TARGET, "classes")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PKG = "ru.rennerio.app"


def log(msg):
    print("[resolve] " + msg, flush=True)


def wanted(group):
    return group.startswith("androidx.")


def path(g, a, v, ext):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.{ext}")


def fetch(items):
    """items: (g, a, v, ext) not yet in the local repository; one Maven run fetches them all."""
    items = [i for i in items if not os.path.isfile(path(*i))]
    if not items:
        return
    # One POM holds one version of each group:artifact; other versions go in a later run.
    batch, rest, gas = [], [], set()
    for i in items:
        (rest if (i[0], i[1]) in gas else batch).append(i)
        gas.add((i[0], i[1]))
    items = batch
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{ext}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        "</exclusion></exclusions></dependency>" for g, a, v, ext in items)
    pom = os.path.join(AARS, "fetch.xml")
    with open(pom, "w") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                "<groupId>fetch</groupId><artifactId>fetch</artifactId><version>0</version>"
                f"<dependencies>{deps}</dependencies></project>")
    log(f"fetching {len(items)} artifact(s)")
    subprocess.run(["mvn", "-B", "-q", "-f", pom, f"-Dmaven.repo.local={REPO}",
                    "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"], check=True)
    fetch(rest)


def vkey(v):
    parts = re.split(r"[.-]", v)
    return [(1, int(p), "") if p.isdigit() else (0, 0, p) for p in parts] + [(0, 0, "~")]


def strip(tag):
    return tag.rsplit("}", 1)[-1]


POMS = {}


def pom(g, a, v):
    """(packaging, [(g, a, v)], metadata_only) from a POM in the local repository."""
    key = (g, a, v)
    if key not in POMS:
        root = ET.parse(path(g, a, v, "pom")).getroot()
        for el in root.iter():
            el.tag = strip(el.tag)
        managed = {(d.findtext("groupId"), d.findtext("artifactId")): d.findtext("version")
                   for d in root.findall("dependencyManagement/dependencies/dependency")}
        deps = []
        for d in root.findall("dependencies/dependency"):
            dg, da = d.findtext("groupId"), d.findtext("artifactId")
            dv = (d.findtext("version") or managed.get((dg, da)) or "").strip("[]() ").split(",")[0]
            if d.findtext("scope", "compile") in ("compile", "runtime") and d.findtext("optional") != "true":
                deps.append((dg, da, dv))
        # A Kotlin multiplatform root (ui, annotation, collection...) only points at ui-android etc.
        meta = any(dg == g and da in (a + "-android", a + "-jvm") for dg, da, _ in deps)
        POMS[key] = (root.findtext("packaging", "jar"), deps, meta)
    return POMS[key]


def resolve():
    seen, frontier = set(), []
    for r in ROOTS:
        g, a, v = r.split(":")
        frontier.append((g, a, v))
    seen.update(frontier)
    skipped = {}
    while frontier:
        fetch([c + ("pom",) for c in frontier])
        nxt = []
        for c in frontier:
            for d in pom(*c)[1]:
                if not wanted(d[0]):
                    skipped[d[:2]] = max(skipped.get(d[:2], d[2]), d[2], key=vkey)
                elif d not in seen:
                    seen.add(d)
                    nxt.append(d)
        frontier = nxt
    best = {}
    for g, a, v in seen:
        if (g, a) not in best or vkey(v) > vkey(best[(g, a)]):
            best[(g, a)] = v
    picked, stack = {}, [tuple(r.split(":")[:2]) for r in ROOTS]
    while stack:
        ga = stack.pop()
        if ga in picked:
            continue
        picked[ga] = best[ga]
        stack += [d[:2] for d in pom(*ga, best[ga])[1] if wanted(d[0])]
    log("left to Maven: " + " ".join(f"{g}:{a}:{v}" for (g, a), v in sorted(skipped.items())))
    out = []
    for (g, a), v in sorted(picked.items()):
        packaging, _, meta = pom(g, a, v)
        # An old plain artifact (collection 1.2) gives way to the newer -jvm/-android one.
        newer = (g, a + "-jvm") in picked or (g, a + "-android") in picked
        if not meta and not newer and packaging in ("aar", "jar", "bundle"):
            out.append((g, a, v, "aar" if packaging == "aar" else "jar"))
    return out


def merge(jar, services, modules):
    """Unpacks a jar into target/classes; services files are joined, Kotlin module files kept apart."""
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith("/") or n.endswith("module-info.class") or n.startswith("META-INF/versions/") \
                    or n == "META-INF/MANIFEST.MF" or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA)$", n):
                continue
            if n.startswith("META-INF/services/"):
                services.setdefault(n, []).append(z.read(n).decode())
                continue
            dest = n
            if n.endswith(".kotlin_module"):
                modules[n] = modules.get(n, 0) + 1
                if modules[n] > 1:
                    dest = n[:-len(".kotlin_module")] + f"_{modules[n]}.kotlin_module"
            out = os.path.join(CLASSES, dest)
            if not os.path.exists(out):
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, "wb") as f:
                    f.write(z.read(n))


def unpack(arts):
    services, modules, libs = {}, {}, []
    for g, a, v, ext in arts:
        f = path(g, a, v, ext)
        if ext == "jar":
            merge(f, services, modules)
            continue
        d = os.path.join(AARS, f"{g}.{a}")
        shutil.rmtree(d, ignore_errors=True)
        with zipfile.ZipFile(f) as z:
            for n in z.namelist():
                if n == "classes.jar" or n == "AndroidManifest.xml" or n == "R.txt" \
                        or (n.startswith("libs/") and n.endswith(".jar")) or (n.startswith("res/") and not n.endswith("/")):
                    z.extract(n, d)
        for j in [os.path.join(d, "classes.jar")] + sorted(glob.glob(os.path.join(d, "libs", "*.jar"))):
            if os.path.isfile(j):
                merge(j, services, modules)
        libs.append(d)
    for n, texts in services.items():
        with open(os.path.join(CLASSES, n), "w") as f:
            f.write("\n".join(t.strip() for t in texts) + "\n")
    return libs


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+)", out))


def clean_res(res, known):
    """Writes ids as aapt 1 reads them and drops uses of android: attributes that framework-res (API 29) does not define (android:lStar...)."""
    def unknown(m):
        return m.group(1) not in known
    for f in glob.glob(os.path.join(res, "**", "*.xml"), recursive=True):
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', lambda m: "" if unknown(m) else m.group(0), text)
        new = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>', lambda m: "" if unknown(m) else m.group(0), new)
        new = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: "" if unknown(m) else m.group(0), new)
        new = re.sub(r'<id\s+name=', '<item type="id" name=', new)  # aapt 1 knows only <item type="id">
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def manifest_package(d):
    return ET.parse(os.path.join(d, "AndroidManifest.xml")).getroot().get("package")


def link(libs):
    """Merged manifest (app + library activities, e.g. ui-test-manifest's ComponentActivity),
    one aapt run, and the libraries' R classes compiled into target/classes."""
    text = open(os.path.join(BASE, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    acts = []
    for d in libs:
        m = open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read()
        acts += re.findall(r"<activity\b[^>]*/>|<activity\b.*?</activity>", m, re.S)
    text = text.replace("</application>", "".join(f"    {a}\n" for a in acts) + "    </application>")
    manifest = os.path.join(TARGET, "AndroidManifest.xml")
    open(manifest, "w", encoding="utf-8").write(text)
    res = [d for d in libs if os.path.isdir(os.path.join(d, "res"))]
    pkgs = sorted({manifest_package(d) for d in libs} - {APP_PKG})
    gen = os.path.join(TARGET, "generated-r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen, "-M", manifest,
           "-I", FRAMEWORK, "-F", os.path.join(TARGET, "resources.ap_"),
           "-S", os.path.join(BASE, "src/main/res")]
    for d in res:
        cmd += ["-S", os.path.join(d, "res")]
    cmd += ["--extra-packages", ":".join(pkgs)]
    subprocess.run(cmd, check=True)
    app_r = os.path.join(gen, *APP_PKG.split("."), "R.java")
    srcs = [f for f in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True) if f != app_r]
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", CLASSES] + srcs, check=True)
    log(f"aapt linked {len(res)} library res dirs; compiled R for {len(srcs)} packages")


def main():
    os.makedirs(AARS, exist_ok=True)
    os.makedirs(CLASSES, exist_ok=True)
    stamp = os.path.join(AARS, "done.txt")
    key = hashlib.sha1((" ".join(ROOTS) + open(__file__).read()).encode()).hexdigest()
    libs_file = os.path.join(AARS, "libs.txt")
    if os.path.isfile(stamp) and open(stamp).read() == key and os.path.isdir(os.path.join(CLASSES, "androidx")):
        libs = open(libs_file).read().split()
    else:
        arts = resolve()
        fetch(arts)
        libs = unpack(arts)
        known = framework_attrs()
        for d in libs:
            if os.path.isdir(os.path.join(d, "res")):
                clean_res(os.path.join(d, "res"), known)
        open(libs_file, "w").write("\n".join(libs))
        open(stamp, "w").write(key)
        log(f"{len(arts)} androidx artifacts unpacked into target/classes")
    link(libs)


if __name__ == "__main__":
    main()
