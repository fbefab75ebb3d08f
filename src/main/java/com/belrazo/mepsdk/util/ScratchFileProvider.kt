package com.belrazo.mepsdk.util

import android.content.Context
import androidx.core.content.FileProvider
import java.io.File
import java.security.SecureRandom
import core.AppContext

/**
 * A FileProvider that shares files kept in the app's scratch space under the cache directory.
 */
class ScratchFileProvider : FileProvider() {
    /**
     * Random source for scratch file names, created once and shared by every caller.
     */
    companion object {
        private val random = SecureRandom()
        fun getRandom(): SecureRandom {
            return random
        }

        /**
         * Built from the package name, so it must equal the authority the provider is declared
         * with, or getUriForFile cannot resolve files.
         */
        fun getAuthority(): String {
            return AppContext.getPackageName() + ".ScratchFileProvider"
        }

        /**
         * Every scratch file lives directly in this subfolder of the cache directory.
         */
        fun getScratchDir(context: Context): File {
            return File(context.cacheDir, "scratchspace")
        }

        fun createScratchFile(fileName: String?, extension: String?): File {
            // Only the last path segment of the file name is used, behind a random prefix so that
            // equal names stay apart; without a usable file name,
            // a random one with the given extension is used
            val baseName = fileName?.let { File(it).name }
            // "." and ".." are rejected so that a name cannot point at the scratch folder itself
            // or at its parent.
            val scratchName = if (baseName.isNullOrEmpty() || baseName == "." || baseName == "..") Math.abs(
                getRandom().nextLong()
            ).toString() + "." + extension else Math.abs(getRandom().nextLong()).toString() + "_" + baseName
            return File(getScratchDir(AppContext.getContext()), scratchName)
        }
    }
}
