/*
 * Copies a built variant's APK, mapping file and R symbol text file into one backup folder named
 * from the project name, the configured app version and the build time. backupFile reads the
 * tordavexSupport extension and normalizes the variant name. It then picks one file-name prefix
 * for all three copies, either rendered from a user template by buildFilePrefix or built from the
 * project and variant names. getFileHash supplies the APK's SHA-1 to the template. variant,
 * buildTime and project must all be set before backupFile is called.
 */
package com.tordavex.sdk.build.gradle.task

import com.google.common.base.Charsets
import com.google.common.hash.HashCode
import com.google.common.hash.HashFunction
import com.google.common.hash.Hashing
import com.google.common.io.Files
import com.tordavex.sdk.build.gradle.utils.Utils
import groovy.text.SimpleTemplateEngine
import org.gradle.api.Project

/**
 * 备份变体的安装包、mapping文件和R文件
 */
class TordaVexBackupFile {

    def variant

    def buildTime

    Project project

    void backupFile() {
        def configuration = project.extensions.tordavexSupport

        // 找到变体的输出
        def variantOutput = variant.outputs.first()

        // Lowercased here, so both the folder name and the default prefix use lowercase variant
        // names.
        String variantName = variant.name.toLowerCase()

        String buildType = variant.buildType.name.toLowerCase()

        // copy file
        // 用 - 将 buildType 与 flavor 部分分隔
        if (!variantName.equalsIgnoreCase(buildType) && variantName.endsWith(buildType)) {
            // minus drops the first occurrence of the build type. For example, "xiaomirelease"
            // with build type "release" becomes "xiaomi-release". A flavorless variant named just
            // "release" is left unchanged by the equality check.
            variantName = variantName.minus(buildType) + "-${buildType}"
        }

        // For example, project "app", version "1.0.0" and the variant above give
        // <autoBackupApkPath>/app-1.0.0-<buildTime>/xiaomi-release/.
        String destPath = "${configuration.autoBackupApkPath}/${project.name}-${configuration.appVersion}-${buildTime}/${variantName}/"

        String destFilePrefix = null
        // 支持通过字符串模版自定义备份文件名字
        if (configuration.backupFileNameFormat?.trim()) {
            // Built only when a template is set, so the APK is hashed only in that case.
            // variantName here is the normalized lowercase form from above.
            def nameVariableMap = [
                    // 应用名字
                    "appName"    : project.name,
                    //项目名字
                    "projectName": project.rootProject.name,
                    //buildType名字
                    "buildType"  : variant.buildType.name,
                    //versionName
                    "versionName": variant.versionName,
                    //versionCode
                    "versionCode": variant.versionCode,
                    //app的包名
                    "packageName": variant.applicationId,
                    //制作时间
                    "buildTime"  : buildTime,
                    //安装包的sha1值（变体的输出文件）
                    "fileSHA1"   : getFileHash(variantOutput.outputFile),
                    //flavor的名字
                    "flavorName" : variant.flavorName,
                    //输出变体的名字
                    "variantName": variantName]
            // The template refers to the map keys as ${appName}, ${fileSHA1} and so on.
            destFilePrefix = buildFilePrefix(configuration.backupFileNameFormat, nameVariableMap)
        } else {
            // With the example above, this gives "app-xiaomi-release", so the APK is saved as
            // app-xiaomi-release.apk.
            destFilePrefix = "${project.name}-${variantName}"
        }

        // 复制输出文件
        File destApkFile = new File("${destPath}/${destFilePrefix}.apk")
        Utils.copyFileUsingStream(variantOutput.outputFile, destApkFile)

        // 复制mapping文件
        File destMappingFile = new File("${destPath}/${destFilePrefix}-mapping.txt")
        Utils.copyFileUsingStream(variant.mappingFile, destMappingFile)

        // 复制R文件
        File destRFile = new File("${destPath}/${destFilePrefix}-R.txt")
        File rFile = null
        // The properties map is checked so that either a symbol directory (holding R.txt) or a
        // direct symbol file can be used. If neither exists, rFile stays null when passed to the
        // copy.
        if (variantOutput.processResources.properties["textSymbolOutputDir"] != null) {
            rFile = new File("${variantOutput.processResources.textSymbolOutputDir}/R.txt")
        } else if (variantOutput.processResources.properties["textSymbolOutputFile"] != null) {
            rFile = new File("${variantOutput.processResources.textSymbolOutputFile}")
        }
        Utils.copyFileUsingStream(rFile, destRFile)
    }

    /**
     * 获取指定文件或文件夹的hash
     *
     * @param file 文件或文件夹
     * @return 哈希码字符串
     * @throws IOException
     * @see HashCode
     * @see HashFunction
     */
    static Object getFileHash(File file) throws IOException {
        HashCode hashCode = null

        // 获取 sha1 hash 方法
        HashFunction hashFunction = Hashing.sha1()

        if (file.isDirectory()) {
            // For a directory, only its path string is hashed, as UTF-16LE, not its contents.
            hashCode = hashFunction.hashString(file.getPath(), Charsets.UTF_16LE)
        } else {
            hashCode = Files.hash(file, hashFunction)
        }

        // HashCode.toString yields lowercase hexadecimal, 40 characters for SHA-1.
        return hashCode.toString()
    }

    /**
     * 生成文件名，格式化输出
     *
     * 基于{@link SimpleTemplateEngine}生成文件名
     *
     * @param formatString 格式化字符串
     * @param variableMap 格式化字符串变量(所有可用变量见代码，变量名应与代码中的varable名相同)
     * @return 生成的文件名，格式化字符串为空时返回 null
     */
    static Object buildFilePrefix(String formatString, Map variableMap) {
        // A null or whitespace-only format returns null instead of rendering.
        if (formatString?.trim()) {
            return new SimpleTemplateEngine()
                    .createTemplate(formatString)
                    .make(variableMap).toString()
        } else {
            return null
        }
    }
}
