// Android glue for a plain Maven build (gmavenplus, phase initialize). Needs Debian's aapt and
// android-framework-res (.ci/run installs both).
//  0. compiles only the folders of src/main/java named in ${build.folders} (copied under target/), less the
//     files and folders named in ${build.excluded} (the README's stay-out list), plus stubs/, and src/example/java as a test root;
//  1. resolves ${android.dependencies} like Gradle (highest version wins, .module dependencyConstraints
//     honoured, POM <packaging>aar picks the .aar): Maven cannot, as Google's POMs omit <type>aar</type>
//     and pin [x] ranges that conflict;
//  2. puts every AAR's classes.jar (+ libs/*.jar) on the compile and test classpath, including AARs that
//     Maven did resolve (Robolectric's androidx.test:monitor);
//  3. merges the AARs' res/ (their copies under target/): aapt 1 cannot read some aapt2-only forms
//     (macros, <id>, duplicate/format'ed android: attrs, fraction dimens, forward @id), and Debian's
//     framework (API 29) lacks what later APIs added (-v30+ folders, android:lStar, @android:color/system_*),
//     which is left out;
//  3b. aapt -> the app's R.java + resources.ap_, against Debian's framework-res.apk; a trimmed R.java for
//     each library package from its R.txt, and a full one for each other package whose sources import R;
//  4. Robolectric's com/android/tools/test_config.properties (android_resource_apk etc.).
import groovy.io.FileType
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.ArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

def sys = session.container.lookup(RepositorySystem)
def rss = session.repositorySession
def repos = project.remoteProjectRepositories
def jarHandler = session.container.lookup(ArtifactHandler, 'jar')
def out = new File(project.build.directory, 'android')
def base = project.basedir
def libs = []   // [resDir, package, R.txt] of AARs with resources
out.mkdirs()

// --- 0: source folders -----------------------------------------------------------------------------
def folders = project.properties['build.folders']?.trim()
if (folders) {
  def tree = new File(project.build.directory, 'src-folders')
  tree.deleteDir()
  def excluded = (project.properties['build.excluded']?.trim() ?: '').split(/\s+/).findAll()
  folders.split(/\s+/).each { path ->
    def from = new File(base, "src/main/java/$path")
    from.eachFileRecurse(FileType.FILES) { f ->
      def rel = "$path/${from.toPath().relativize(f.toPath())}"
      if (excluded.any { rel == it || rel.startsWith(it + '/') }) return
      def to = new File(tree, rel); to.parentFile.mkdirs(); to.bytes = f.bytes
    }
  }
  project.compileSourceRoots.remove(new File(base, 'src/main/java').path)
  project.addCompileSourceRoot(tree.path)
}
project.addCompileSourceRoot(new File(base, 'stubs').path)
project.addTestCompileSourceRoot(new File(base, 'src/example/java').path)   // the README's example

def unpack = { File aar, String key ->
  def dir = new File(out, "aar/$key")
  new ZipFile(aar).withCloseable { zf ->
    zf.entries().findAll { !it.directory && it.name ==~ /classes\.jar|libs\/.*\.jar|res\/.*|AndroidManifest\.xml|R\.txt/ }.each { e ->
      def f = new File(dir, e.name); f.parentFile.mkdirs(); f.withOutputStream { it << zf.getInputStream(e) }
    }
  }
  if (new File(dir, 'res').list())
    libs << [new File(dir, 'res'), (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1], new File(dir, 'R.txt')]
  ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles() ?: []).toList()).findAll { it.exists() }
}

// --- 1+2: classpath ------------------------------------------------------------------------------
def known = project.artifacts.collectEntries { ["$it.groupId:$it.artifactId".toString(), it] }
known.values().findAll { it.type == 'aar' }.each { a ->
  a.file = unpack(a.file, "$a.groupId-$a.artifactId-$a.version")[0]; a.artifactHandler = jarHandler
}
libs.clear()   // resources of test-only AARs are not needed
def newer = { String x, String y -> y == null || new ComparableVersion(x) > new ComparableVersion(y) }
def chosen = [:], floor = [:]
def queue = project.properties['android.dependencies'].trim().split(/\s+/).toList()
while (queue) {
  def (g, a, v) = queue.remove(0).tokenize(':')
  def m = v =~ /^[\[(]([^,\])]*)/; if (m) v = m[0][1]          // [1.7.1] or [1.0,2) -> lower bound
  def ga = "$g:$a".toString()
  if (newer(floor[ga] ?: v, v)) v = floor[ga]
  if (known.containsKey(ga) || !newer(v, chosen[ga])) continue
  chosen[ga] = v
  sys.readArtifactDescriptor(rss, new ArtifactDescriptorRequest(new DefaultArtifact("$g:$a:pom:$v"), repos, null))
     .dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime'] }
     .each { queue << "${it.artifact.groupId}:${it.artifact.artifactId}:${it.artifact.version}".toString() }
  try {   // Gradle module metadata: version alignment constraints (e.g. all of androidx.lifecycle)
    def module = sys.resolveArtifact(rss, new ArtifactRequest(new DefaultArtifact(g, a, 'module', v), repos, null)).artifact.file.text
    (module =~ /"group": "([^"]+)",\s*"module": "([^"]+)",\s*"version": \{\s*"requires": "([^"]+)"/).each { all, cg, cm, cv ->
      def cga = "$cg:$cm".toString()
      if (newer(cv, floor[cga])) { floor[cga] = cv; if (chosen.containsKey(cga)) queue << "$cga:$cv".toString() }
    }
  } catch (org.eclipse.aether.resolution.ArtifactResolutionException ignored) { }
}
def added = new LinkedHashSet(project.artifacts)
chosen.each { ga, v ->
  def (g, a) = ga.tokenize(':')
  def pom = new File(rss.localRepository.basedir, rss.localRepositoryManager.getPathForLocalArtifact(new DefaultArtifact("$g:$a:pom:$v")))
  def ext = (pom.text =~ /<packaging>([^<]+)</).with { it ? it[0][1] : 'jar' }
  if (ext == 'pom' || pom.text =~ "<artifactId>$a-(jvm|android|desktop)</artifactId>") return   // KMP root: metadata only
  if (ext != 'aar') ext = 'jar'
  def file = sys.resolveArtifact(rss, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file
  (ext == 'aar' ? unpack(file, "$g-$a-$v") : [file]).eachWithIndex { j, i ->
    def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, 'compile', 'jar', i ? j.name : null, jarHandler)
    art.file = j
    added << art
  }
}
project.resolvedArtifacts = added   // Maven re-filters these for each later mojo; no re-resolution happens
log.info("android: ${chosen.size()} libraries: " + chosen.collect { k, v -> "$k:$v" }.join(' '))

// --- 3: the AARs' res/ (their copies under target/) for aapt 1 and Debian's API 29 framework --------
def fw = '/usr/share/android-framework-res/framework-res.apk'
def fwNames = [] as Set   // public resources of the framework, e.g. "attr/lStar" is not among them
['aapt', 'dump', 'resources', fw].execute().text.eachLine { l ->
  def m = l =~ /spec resource 0x\w+ android:(\w+\/\w+): flags=0x4/; if (m) fwNames << m[0][1]
}
def inFramework = { String type, String name -> fwNames.contains("$type/$name".toString()) }
def macros = [:]
libs.each { lib -> lib[0].eachFileRecurse(FileType.FILES) { f -> if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values'))
  (f.text =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { all, n, val -> macros[n] = val.trim() } } }
def expand
expand = { String s -> s.replaceAll(/@macro\/([\w.]+)/) { all, n -> expand(macros[n]) } }
libs.each { lib -> lib[0].eachFile(FileType.DIRECTORIES) { d ->   // folders for API 30+ only
  def v = d.name =~ /-v(\d+)\z/; if (v && (v[0][1] as int) > 29) d.deleteDir()
} }
libs.each { lib -> lib[0].eachFileRecurse(FileType.FILES) { f ->
  if (!f.name.endsWith('.xml')) return
  def t = f.text, o = t
  t = t.replaceAll(/(?s)\s*<macro name="[^"]+">.*?<\/macro>/, '')                                // aapt2-only <macro>
  t = t.replaceAll(/<id name="([^"]+)"\s*(\/>|>\s*<\/id>)/, '<item type="id" name="$1"/>')        // aapt2-only <id>
  t = t.replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/, '<attr name="$1"')          // re-declared android: attr
  t = t.replaceAll(/<dimen name="([^"]+)">([-\d.]+%p?)<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
  if (t.contains('@macro/')) t = expand(t)
  t = t.replaceAll(/(?s)<declare-styleable.*?<\/declare-styleable>/) { String block ->           // duplicate attrs
    def seen = [] as Set
    block.readLines().findAll { l -> def n = (l =~ /<attr\b[^>]*\bname="([^"]+)"[^>]*\/>/); !n || seen.add(n[0][1]) }.join('\n')
  }
  // what only a later framework knows: android: attrs (in styleables, styles, XML attributes), @android: values
  t = t.replaceAll(/\s*<attr name="android:(\w+)"\s*\/>/) { all, n -> inFramework('attr', n) ? all : '' }
  t = t.replaceAll(/(?s)\s*<item name="android:(\w+)"[^>]*(?<!\/)>.*?<\/item>/) { all, n -> inFramework('attr', n) ? all : '' }
  t = t.replaceAll(/(?s)\s*<item\b[^>]*>\s*@android:(\w+)\/(\w+)\s*<\/item>/) { all, ty, n -> inFramework(ty, n) ? all : '' }
  t = t.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> inFramework('attr', n) ? all : '' }
  t = t.replaceAll(/\s*<\w+\b[^<>]*"@android:(\w+)\/(\w+)"[^<>]*\/>/) { all, ty, n -> inFramework(ty, n) ? all : '' }
  if (f.parentFile.name.startsWith('layout')) t = t.replace('"@id/', '"@+id/')                     // forward @id
  if (t != o) f.text = t
} }

// --- 3b: aapt -------------------------------------------------------------------------------------
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appPkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
def gen = new File(project.build.directory, 'generated-sources/r'); gen.deleteDir(); gen.mkdirs()
def apk = new File(out, 'resources.ap_')
def rPkgs = [] as Set   // other packages whose sources import R and hold none, e.g. an SDK's own res
project.compileSourceRoots.each { root -> new File(root).eachFileRecurse(FileType.FILES) { f ->
  if (f.name ==~ /.*\.(kt|java)/) (f.text =~ /(?m)^import ([\w.]+)\.R(?![\w.])/).each { all, p -> rPkgs << p }
} }
rPkgs.removeAll { p -> p == appPkg || libs.any { it[1] == p } ||
  project.compileSourceRoots.any { new File(it, p.replace('.', '/')).list()?.any { it ==~ /R(\$\w+)?\.java/ } } }
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', fw,
           '-S', new File(base, 'src/main/res')] + libs.collectMany { ['-S', it[0]] } +
          (rPkgs ? ['--extra-packages', rPkgs.join(':')] : []) + ['-J', gen, '--output-text-symbols', out, '-F', apk]
if (new File(base, 'src/main/assets').isDirectory()) cmd += ['-A', new File(base, 'src/main/assets')]   // assets go into the apk Robolectric reads
def proc = cmd*.toString().execute()
def err = new StringBuilder(); proc.waitForProcessOutput(System.out, err)
err.eachLine { if (!(it =~ /no default translation|ResourceType W/)) System.err.println(it) }
if (proc.exitValue()) throw new RuntimeException("aapt failed: " + cmd.join(' '))
def sym = [:]
new File(out, 'R.txt').eachLine { l -> def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/; if (m) sym["${m[0][2]} ${m[0][3]}"] = [m[0][1], m[0][4]] }
libs.groupBy { it[1] }.each { pkg, ls ->
  if (pkg == appPkg) return
  def types = new TreeMap().withDefault { new TreeSet() }
  ls.each { lib -> if (lib[2].exists()) lib[2].eachLine { l ->
    def m = l =~ /^int(?:\[\])? (\w+) (\w+) /
    if (!m) return
    // a styleable index of an android: attr left out above reads its app twin (e.g. _android_lStar -> _lStar)
    def s = sym["${m[0][1]} ${m[0][2]}"] ?: sym["${m[0][1]} ${m[0][2].replace('_android_', '_')}"]
    if (s) types[m[0][1]] << "    public static final ${s[0]} ${m[0][2]} = ${s[1]};"
  } }
  def f = new File(gen, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs()
  f.text = "package $pkg;\n\npublic final class R {\n" +
      types.collect { t, fs -> "  public static final class $t {\n${fs.join('\n')}\n  }\n" }.join() + "}\n"
}
project.addCompileSourceRoot(gen.path)

// --- 4: Robolectric --------------------------------------------------------------------------------
def tc = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = """android_merged_manifest=$manifest
android_merged_resources=${new File(base, 'src/main/res')}
android_merged_assets=${new File(base, 'src/main/assets')}
android_resource_apk=$apk
android_custom_package=$appPkg
"""
