// Android glue for a plain Maven build (gmavenplus, phase initialize). Needs Debian's aapt and
// android-framework-res (.ci/run installs both).
//  0. compiles only the folders of src/main/java named in ${build.folders} (copied under target/), less the
//     files and folders named in ${build.excluded} (the README's stay-out list), plus stubs/, and src/example/java as a test root;
//  1. resolves ${android.dependencies} like Gradle (highest version wins, .module dependencyConstraints
//     honoured, POM <packaging>aar picks the .aar): Maven cannot, as Google's POMs omit <type>aar</type>
//     and pin [x] ranges that conflict;
//  2. puts every AAR's classes.jar (+ libs/*.jar) on the compile and test classpath, including AARs that
//     Maven did resolve (Robolectric's androidx.test:monitor);
//  3. aapt -> the app's R.java + resources.ap_, against Debian's framework-res.apk;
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
    zf.entries().findAll { !it.directory && it.name ==~ /classes\.jar|libs\/.*\.jar/ }.each { e ->
      def f = new File(dir, e.name); f.parentFile.mkdirs(); f.withOutputStream { it << zf.getInputStream(e) }
    }
  }
  ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles() ?: []).toList()).findAll { it.exists() }
}

// --- 1+2: classpath ------------------------------------------------------------------------------
def known = project.artifacts.collectEntries { ["$it.groupId:$it.artifactId".toString(), it] }
known.values().findAll { it.type == 'aar' }.each { a ->
  a.file = unpack(a.file, "$a.groupId-$a.artifactId-$a.version")[0]; a.artifactHandler = jarHandler
}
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

// --- 3: aapt ---------------------------------------------------------------------------------------
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appPkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
def gen = new File(project.build.directory, 'generated-sources/r'); gen.mkdirs()
def apk = new File(out, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '-M', manifest, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', new File(base, 'src/main/res'), '-J', gen, '-F', apk]
if (new File(base, 'src/main/assets').isDirectory()) cmd += ['-A', new File(base, 'src/main/assets')]   // assets go into the apk Robolectric reads
def proc = cmd*.toString().execute()
proc.waitForProcessOutput(System.out, System.err)
if (proc.exitValue()) throw new RuntimeException("aapt failed: " + cmd.join(' '))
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
