/*
 * Builds the example project twice in temporary folders before any test runs, then checks what
 * those builds left behind. The first build runs as the example stands, with old key and version
 * entries added to its manifest. The second drops the flavors and appends overrides to
 * build.gradle. Most tests read one of these two shared builds, and a few start a build of their
 * own. Each test checks the apks' manifests, the backup folder or the captured gradle log.
 */
package com.tordavex.sdk.build.gradle

import com.tordavex.sdk.build.gradle.task.TordaVexBackupFile
import com.tordavex.sdk.build.gradle.task.TordaVexManifestTask
import org.junit.BeforeClass
import org.junit.Test

import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.ZipFile

import static org.junit.Assert.*

/**
 * Runs Debian's gradle on temporary copies of example/, which apply the packaged plug-in and the
 * Android stand-in, and reads the apks, the merged manifests, the backup folder and the log.
 */
class TordaVexSupportPluginIT {

    /** the example as it is, with key and version entries of an earlier run in its manifest */
    static Map example

    /** the example without flavors, a backup name template with the apk's SHA-1 and another tinkerId */
    static Map flavorless

    // Both builds run once for the whole class, and their logs are passed as assertion messages so
    // that a failed build prints its output.
    @BeforeClass
    static void buildExamples() {
        example = gradle('assemble', '') { File dir ->
            File manifest = new File(dir, 'src/main/AndroidManifest.xml')
            // Placing the entries before the first activity tag gives the source manifest old key
            // and version values, so job 2 can show they are replaced rather than added a second
            // time.
            manifest.text = manifest.text.replace('<activity', '''<meta-data android:name="TINKER_PATCH_APP_KEY" android:value="tinker_patch_old" />
        <meta-data android:name="TINKER_PATCH_APP_VERSION" android:value="tinker_patch_old" />
        <activity''')
        }
        // The single-quoted text keeps ${appName} and ${fileSHA1} literal for the plug-in, and
        // lines appended after the example's script override the values set there.
        flavorless = gradle('assembleRelease', '''
android.flavorNames = []
tordavexSupport.backupFileNameFormat = '${appName}-${fileSHA1}'
tordaVex.buildConfig.tinkerId = '2.0.0-base'
''')
        assertEquals(example.output, 0, example.exitCode)
        assertEquals(flavorless.output, 0, flavorless.exitCode)
    }

    static Map gradle(String task, String overrides, Closure prepare = {}) {
        File root = Files.createTempDirectory('tordavex').toFile()
        ['target', 'stubs'].each {
            // Linking target and stubs into the temporary root keeps them at the same place
            // relative to example/ as in the working directory.
            Files.createSymbolicLink(new File(root, it).toPath(), new File(it).absoluteFile.toPath())
        }
        File dir = new File(root, 'example')
        dir.mkdirs()
        ['settings.gradle', 'build.gradle', 'src'].each {
            // cp runs as an external process and must exit with 0, so a failed copy stops the
            // setup at once.
            assertEquals(0, ['cp', '-r', "example/${it}", dir.path].execute().waitFor())
        }
        new File(dir, 'build.gradle') << overrides
        prepare(dir)
        // Errors are merged into standard output, and the output is read in full before waitFor,
        // so the returned output holds the whole log.
        Process process = new ProcessBuilder('gradle', '--offline', task).directory(dir).redirectErrorStream(true).start()
        String output = process.inputStream.text
        return [dir: dir, output: output, exitCode: process.waitFor()]
    }

    static List<String> metaData(File apk) {
        ZipFile zip = new ZipFile(apk)
        try {
            // With namespace handling off, attribute names such as android:name stay literal keys,
            // which is why they are read as '@android:name'.
            def manifest = new XmlParser(false, false).parse(zip.getInputStream(zip.getEntry('AndroidManifest.xml')))
            def application = manifest.application[0]
            // The result lists the application class first and then each meta-data entry as
            // name=value in manifest order, the shape compared in job 2.
            return [application.'@android:name'] + application.'meta-data'.collect { "${it.'@android:name'}=${it.'@android:value'}".toString() }
        } finally {
            zip.close()
        }
    }

    static File backupFolder(Map build) {
        File[] folders = new File(build.dir, 'build/backup').listFiles()
        // Each build is expected to leave exactly one time-stamped backup folder.
        assertEquals(1, folders.length)
        return folders[0]
    }

    static String sha1(byte[] bytes) {
        return MessageDigest.getInstance('SHA-1').digest(bytes).encodeHex().toString()
    }

    // job 1: appKey and appVersion are trimmed before they are written
    @Test
    void settingsAreTrimmed() {
        assertTrue(metaData(new File(example.dir, 'build/outputs/apk/app-xiaomiRelease.apk')).contains('TINKER_PATCH_APP_KEY=tinker_patch_0a1b2c3d4e'))
        // The name is app-1.2.0- followed by a stamp in the plug-in's yyyy-MM-dd-HH-mm-ss format,
        // for example app-1.2.0-2000-01-02-03-04-05.
        assertTrue(backupFolder(example).name ==~ /app-1\.2\.0-\d{4}(-\d\d){5}/)
    }

    // job 2: every variant's apk carries the entries once, the earlier ones gone, the application swapped
    @Test
    void manifestTaskWritesKeyAndVersionAndSwapsApplication() {
        ['xiaomiDebug', 'xiaomiRelease', 'huaweiDebug', 'huaweiRelease'].each {
            assertEquals([TordaVexManifestTask.TINKER_APPLICATION_VALUE,
                          'TINKER_PATCH_APPLICATION=com.example.app.SampleApplication',
                          'TINKER_PATCH_APP_KEY=tinker_patch_0a1b2c3d4e',
                          'TINKER_PATCH_APP_VERSION=tinker_patch_1.2.0-base'],
                    metaData(new File(example.dir, "build/outputs/apk/app-${it}.apk")))
        }
    }

    // job 3: apk, mapping and R.txt are copied under the default name; debug has no mapping
    @Test
    void assembleBacksUpEachVariant() {
        File release = new File(backupFolder(example), 'xiaomi-release')
        File intermediates = new File(example.dir, 'build/intermediates/xiaomiRelease')
        assertArrayEquals(new File(example.dir, 'build/outputs/apk/app-xiaomiRelease.apk').bytes, new File(release, 'app-xiaomi-release.apk').bytes)
        assertEquals(new File(intermediates, 'mapping.txt').text, new File(release, 'app-xiaomi-release-mapping.txt').text)
        assertEquals(new File(intermediates, 'symbols/R.txt').text, new File(release, 'app-xiaomi-release-R.txt').text)
        // File.list gives no fixed order, so the names are sorted before they are compared.
        assertEquals(['app-xiaomi-debug-R.txt', 'app-xiaomi-debug.apk'], new File(backupFolder(example), 'xiaomi-debug').list().toList().sort())
    }

    // job 4: the flavor blocks are reported in order, each once
    @Test
    void flavorsAreReportedInOrderOnce() {
        // The count catches a flavor that is reported twice, and the index comparison checks the
        // order.
        assertEquals(2, example.output.count('ProductFlavor ('))
        assertTrue(example.output.indexOf('xiaomi (ProductFlavor') < example.output.indexOf('huawei (ProductFlavor'))
    }

    // job 5: the tinkerId of tordaVex.buildConfig is the patch version
    @Test
    void tinkerIdIsThePatchVersion() {
        assertTrue(metaData(new File(flavorless.dir, 'build/outputs/apk/app-release.apk')).contains('TINKER_PATCH_APP_VERSION=tinker_patch_2.0.0-base'))
    }

    @Test
    void blankAppKeyStopsTheBuild() {
        // The leading newline keeps the override off whatever line build.gradle ends with.
        Map build = gradle('assembleXiaomiDebug', "\ntordavexSupport.appKey = '   '\n")
        assertNotEquals(0, build.exitCode)
        assertTrue(build.output.contains('You must input your appKey'))
    }

    @Test
    void disabledLeavesManifestAndNoPathNoBackup() {
        Map build = gradle('assembleXiaomiDebug', "\ntordavexSupport.tinkerEnable = false\ntordavexSupport.autoBackupApkPath = ''\n")
        assertEquals(build.output, 0, build.exitCode)
        // With tinkerEnable false, the merged manifest must match the source text exactly.
        assertEquals(new File('example/src/main/AndroidManifest.xml').text, new File(build.dir, 'build/intermediates/xiaomiDebug/AndroidManifest.xml').text)
        assertFalse(new File(build.dir, 'build/backup').exists())
    }

    @Test
    void templateNamesBackupWithApkSha1AndFlavorlessVariantKeepsItsName() {
        // The expected prefix is the app name and the lowercase hex SHA-1 of the built apk's
        // bytes.
        String prefix = 'app-' + sha1(new File(flavorless.dir, 'build/outputs/apk/app-release.apk').bytes)
        assertEquals(["${prefix}-R.txt", "${prefix}-mapping.txt", "${prefix}.apk"]*.toString(),
                new File(backupFolder(flavorless), 'release').list().toList().sort())
    }

    @Test
    void fileHashTakesAFolderPathOrAFileContent() {
        File folder = Files.createTempDirectory('hash').toFile()
        File file = new File(folder, 'app.apk')
        file.bytes = [1, 2, 3] as byte[]
        // For a folder, the expected hash is the SHA-1 of its path encoded as UTF-16LE, and for a
        // file it is the SHA-1 of the file's content.
        assertEquals(sha1(folder.path.getBytes('UTF-16LE')), TordaVexBackupFile.getFileHash(folder))
        assertEquals(sha1(file.bytes), TordaVexBackupFile.getFileHash(file))
    }
}
