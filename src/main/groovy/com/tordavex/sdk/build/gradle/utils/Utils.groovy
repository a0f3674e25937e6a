/*
 * Small file and string helpers shared by the extension and the backup task.
 */
package com.tordavex.sdk.build.gradle.utils

class Utils {

    static boolean isNullOrNil(String str) {
        return str == null || str.isEmpty()
    }

    /**
     * 复制文件，目标文件夹不存在时创建；源文件为空或不存在时不复制
     */
    static void copyFileUsingStream(File source, File dest) throws IOException {
        if (source == null || !source.exists()) {
            return
        }
        dest.parentFile.mkdirs()
        source.withInputStream { input ->
            dest.withOutputStream { output -> output << input }
        }
    }
}
