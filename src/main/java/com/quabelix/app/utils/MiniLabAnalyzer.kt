/*
 * Analyzes an APK supplied as a content Uri and turns it into a LabReport of overview, permission,
 * archive, signature-lineage and finding data. inspect drives the flow: copyToWorkspace streams
 * the Uri into a temp file while hashing it, the PackageManager parses that file for its manifest,
 * components and signer, and a single ZipInputStream pass over the same file gathers entry counts,
 * flagged names and explorer rows with text previews. Each builder turns one summary into
 * LabFinding entries. The signer's profile goes to SignatureLineageStore, whose result may add a
 * drift finding. The temp file lives only for one inspect call and is deleted in its finally
 * block, so every reader of it must run inside that block.
 */
package com.quabelix.app.utils

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ComponentInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import com.quabelix.app.data.SignatureLineageStore
import com.quabelix.app.models.ApkInfo
import com.quabelix.app.models.lab.ArchiveEntry
import com.quabelix.app.models.lab.ArchiveEntryType
import com.quabelix.app.models.lab.ArchiveExplorer
import com.quabelix.app.models.lab.FileSummary
import com.quabelix.app.models.lab.LabFinding
import com.quabelix.app.models.lab.LabOverview
import com.quabelix.app.models.lab.LabReport
import com.quabelix.app.models.lab.LabSeverity
import com.quabelix.app.models.lab.PermissionSummary
import com.quabelix.app.models.lab.SignatureLineageResult
import com.quabelix.app.models.lab.SignatureLineageStatus
import com.quabelix.app.models.lab.SignatureProfile
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.zip.ZipInputStream

object MiniLabAnalyzer {
    /**
     * Caps how many bytes readPreview takes from one entry; longer entries are cut at this size
     * and closeEntry skips the rest.
     */
    private const val MAX_PREVIEW_BYTES = 2_048
    /**
     * Only the first 60 non-directory entries in archive order get an explorer row and a preview,
     * while counting and flagging still cover every entry.
     */
    private const val MAX_EXPLORER_ENTRIES = 60

    /**
     * Matched as substrings of the lowercased entry path, so "assets/FridaGadget.so" is flagged
     * through "frida".
     */
    private val suspiciousKeywords = listOf(
        "frida",
        "substrate",
        "magisk",
        "hook",
        "cheat",
        "payload",
        "spy"
    )

    /**
     * Requested permissions found here go to PermissionSummary.dangerous and raise a WARNING
     * finding.
     */
    private val dangerousPermissionsCatalog = setOf(
        "android.permission.READ_SMS",
        "android.permission.RECEIVE_SMS",
        "android.permission.SEND_SMS",
        "android.permission.CALL_PHONE",
        "android.permission.READ_PHONE_STATE",
        "android.permission.RECORD_AUDIO",
        "android.permission.WRITE_SETTINGS",
        "android.permission.SYSTEM_ALERT_WINDOW",
        "android.permission.READ_CONTACTS",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.MANAGE_EXTERNAL_STORAGE"
    )

    /**
     * Checked only after the dangerous catalog; any match here raises a CRITICAL finding.
     */
    private val signaturePermissionsCatalog = setOf(
        "android.permission.INSTALL_PACKAGES",
        "android.permission.DELETE_PACKAGES",
        "android.permission.MOUNT_UNMOUNT_FILESYSTEMS",
        "android.permission.PACKAGE_USAGE_STATS"
    )

    /**
     * Returns a report for the APK behind uri; when apkInfo is given, its overview is used instead
     * of one derived from the parsed package. A failure to open or copy the stream propagates out
     * before any analysis runs.
     */
    fun inspect(context: Context, uri: Uri, apkInfo: ApkInfo?): LabReport {
        return copyToWorkspace(context, uri).let { workspace ->
            try {
                // May be null when the PackageManager cannot parse the copy; the builders below
                // accept null and then yield no manifest findings or requested permissions.
                val packageInfo = loadPackageInfo(context, workspace.file)
                val overview = apkInfo?.let {
                    LabOverview.fromApkInfo(it)
                } ?: deriveOverview(packageInfo, workspace)

                val permissionSummary = summarizePermissions(packageInfo?.requestedPermissions?.toList().orEmpty())
                val (fileSummary, archiveEntries) = scanArchive(workspace.file)
                // No explorer is attached when the scan found no file entries.
                val explorer = archiveEntries.takeIf { it.isNotEmpty() }?.let(::ArchiveExplorer)
                val signatureProfile = buildSignatureProfile(packageInfo, overview)
                // The profile is handed to SignatureLineageStore under the overview's package
                // name, and only a DRIFT status in its result produces a finding.
                val lineage = signatureProfile?.let {
                    SignatureLineageStore.track(context, overview.packageName, it)
                }

                // Findings are ordered manifest, permission, file, then signature drift.
                val findings = mutableListOf<LabFinding>()
                findings += buildManifestFindings(packageInfo)
                findings += buildPermissionFindings(permissionSummary)
                findings += buildFileFindings(fileSummary)
                lineage?.let { appendSignatureFinding(findings, it) }

                // The INFO entry is added only when no builder produced anything, so a report
                // never carries an empty findings list.
                if (findings.isEmpty()) {
                    findings += LabFinding(
                        id = "lab.clean",
                        severity = LabSeverity.INFO,
                        title = "No critical issues detected",
                        description = "Mini Lab did not detect exported components, suspicious assets, or elevated permissions.",
                        recommendation = "Continue verifying hashes and provenance before installing."
                    )
                }

                LabReport(
                    overview = overview,
                    permissions = permissionSummary,
                    files = fileSummary,
                    findings = findings,
                    signatureLineage = lineage,
                    archiveExplorer = explorer
                )
            } finally {
                // Runs whether the analysis succeeds or throws, so the cached copy does not
                // outlive the call.
                workspace.file.delete()
            }
        }
    }

    private fun loadPackageInfo(context: Context, apkFile: File): PackageInfo? {
        // Components and requested permissions are needed for the manifest and permission findings,
        // the signer for the signature profile (the same branch as buildSignatureProfile).
        val flags = PackageManager.GET_ACTIVITIES or
            PackageManager.GET_RECEIVERS or
            PackageManager.GET_SERVICES or
            PackageManager.GET_PROVIDERS or
            PackageManager.GET_PERMISSIONS or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES)

        // Points the ApplicationInfo at the copied file's path, because the package was parsed
        // from an archive rather than from an installed app.
        return context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags)?.apply {
            applicationInfo?.sourceDir = apkFile.absolutePath
            applicationInfo?.publicSourceDir = apkFile.absolutePath
        }
    }

    /**
     * Used only when no ApkInfo was passed. The size and SHA-256 come from the workspace copy, and
     * the signature hash is the literal "unknown", which buildSignatureProfile reuses when no
     * signer can be read.
     */
    private fun deriveOverview(packageInfo: PackageInfo?, workspace: Workspace): LabOverview {
        return LabOverview(
            packageName = packageInfo?.packageName ?: "unknown",
            versionName = packageInfo?.versionName,
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo?.longVersionCode ?: 0L
            } else {
                packageInfo?.versionCode?.toLong() ?: 0L
            },
            sizeBytes = workspace.file.length(),
            sha256 = workspace.sha256,
            signatureHash = "unknown"
        )
    }

    /**
     * Sorts each requested permission into exactly one bucket by first match, then removes
     * duplicates from each bucket and sorts it. For example, READ_SMS, CAMERA, READ_SMS gives
     * dangerous [READ_SMS] and other [CAMERA]; an empty list gives three empty buckets.
     */
    private fun summarizePermissions(permissions: List<String>): PermissionSummary {
        val dangerous = mutableListOf<String>()
        val signature = mutableListOf<String>()
        val other = mutableListOf<String>()

        permissions.forEach { permission ->
            when {
                dangerousPermissionsCatalog.contains(permission) -> dangerous += permission
                signaturePermissionsCatalog.contains(permission) -> signature += permission
                else -> other += permission
            }
        }

        return PermissionSummary(
            dangerous = dangerous.distinct().sorted(),
            signature = signature.distinct().sorted(),
            other = other.distinct().sorted()
        )
    }

    /**
     * Reads the APK once as a zip stream and collects the counts and name sets for the
     * FileSummary, plus up to MAX_EXPLORER_ENTRIES explorer rows. Directories are skipped before
     * counting, so totalEntries counts files only.
     */
    private fun scanArchive(apkFile: File): ArchiveScanResult {
        var totalEntries = 0
        var dexFiles = 0
        // These sets keep insertion order, so take(8) below keeps the first eight distinct names
        // in archive order.
        val nativeLibraries = mutableSetOf<String>()
        val assetEntries = mutableSetOf<String>()
        val flaggedEntries = mutableSetOf<String>()
        val explorer = mutableListOf<ArchiveEntry>()

        ZipInputStream(apkFile.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                if (entry.isDirectory) {
                    zip.closeEntry()
                    return@forEach
                }

                totalEntries += 1
                val name = entry.name

                // A .dex at any path counts, so classes.dex plus classes2.dex gives 2.
                if (name.endsWith(".dex", ignoreCase = true)) {
                    dexFiles += 1
                }

                // Keyed by file name only, so lib/arm64-v8a/libfoo.so and
                // lib/armeabi-v7a/libfoo.so collapse into one libfoo.so.
                if (name.startsWith("lib/") && name.endsWith(".so", ignoreCase = true)) {
                    nativeLibraries += name.substringAfterLast('/')
                }

                if (name.startsWith("assets/")) {
                    assetEntries += name.removePrefix("assets/")
                }

                // Matching uses the lowercased full path, while the original spelling is what gets
                // stored.
                val lowerName = name.lowercase(Locale.ROOT)
                if (suspiciousKeywords.any { lowerName.contains(it) }) {
                    flaggedEntries += name
                }

                // The preview must be read here, before closeEntry, while the stream is still
                // positioned inside this entry's data.
                if (explorer.size < MAX_EXPLORER_ENTRIES) {
                    val type = classifyEntry(name)
                    val preview = if (shouldPreview(type)) {
                        readPreview(zip)
                    } else {
                        null
                    }

                    // ZipEntry reports -1 for an unknown size, so the compressed size is tried
                    // next and 0 is the last fallback.
                    val entrySize = entry.size.takeIf { it >= 0 }
                        ?: entry.compressedSize.takeIf { it >= 0 }
                        ?: 0L
                    explorer += ArchiveEntry(
                        path = name,
                        sizeBytes = entrySize,
                        type = type,
                        preview = preview
                    )
                }

                // Skips whatever the preview did not read, so nextEntry starts at the following
                // entry.
                zip.closeEntry()
            }
        }

        // Name lists are cut to eight, while the counts cover the whole archive.
        val summary = FileSummary(
            totalEntries = totalEntries,
            dexFiles = dexFiles,
            nativeLibraries = nativeLibraries.take(8),
            assetEntries = assetEntries.take(8),
            suspiciousEntries = flaggedEntries.take(8)
        )

        return ArchiveScanResult(summary, explorer)
    }

    /**
     * First match wins, so the order settles overlaps: res/xml/config.xml is RESOURCE,
     * assets/data.json is ASSET rather than TEXT, and anything under lib/ is NATIVE whatever its
     * extension.
     */
    private fun classifyEntry(path: String): ArchiveEntryType {
        val lower = path.lowercase(Locale.US)
        return when {
            lower.endsWith(".dex") -> ArchiveEntryType.DEX
            lower.endsWith(".so") || lower.startsWith("lib/") -> ArchiveEntryType.NATIVE
            lower.endsWith(".arsc") || lower.startsWith("res/") -> ArchiveEntryType.RESOURCE
            lower.endsWith(".pem") || lower.endsWith(".der") || lower.endsWith(".cer") -> ArchiveEntryType.CERTIFICATE
            lower.startsWith("assets/") -> ArchiveEntryType.ASSET
            textPreviewExtensions.any { lower.endsWith(".$it") } -> ArchiveEntryType.TEXT
            else -> ArchiveEntryType.OTHER
        }
    }

    /**
     * Assets and resources are previewed even when they are binary, such as resources.arsc,
     * because their bytes are decoded as text either way.
     */
    private fun shouldPreview(type: ArchiveEntryType): Boolean {
        return when (type) {
            ArchiveEntryType.TEXT, ArchiveEntryType.ASSET, ArchiveEntryType.RESOURCE -> true
            else -> false
        }
    }

    /**
     * Reads up to MAX_PREVIEW_BYTES from the current entry in chunks of at most 512 bytes; a
     * 3,000-byte entry takes four 512-byte reads and stops at 2,048. Returns null for an empty
     * entry, and malformed UTF-8, including a character split at the cap, decodes to replacement
     * characters.
     */
    private fun readPreview(zip: ZipInputStream): String? {
        val buffer = ByteArrayOutputStream()
        val temp = ByteArray(512)
        var total = 0

        while (total < MAX_PREVIEW_BYTES) {
            // The requested length shrinks near the cap, so a short read earlier cannot push the
            // total past MAX_PREVIEW_BYTES.
            val read = zip.read(temp, 0, minOf(temp.size, MAX_PREVIEW_BYTES - total))
            // ZipInputStream returns -1 at the end of the current entry, not at the end of the
            // archive.
            if (read == -1) break
            buffer.write(temp, 0, read)
            total += read
        }

        // A preview made only of whitespace is still returned, as an empty string after sanitizing
        // rather than as null.
        if (buffer.size() == 0) return null
        return sanitizePreview(buffer.toByteArray().decodeToString())
    }

    /**
     * Adds a CRITICAL finding only for DRIFT; any other status leaves the list untouched. Missing
     * baseline fields print as unknown and n/a.
     */
    private fun appendSignatureFinding(target: MutableList<LabFinding>, lineage: SignatureLineageResult) {
        if (lineage.status != SignatureLineageStatus.DRIFT) return

        val expected = lineage.baseline?.issuer ?: "unknown"
        val baselineHash = lineage.baseline?.signatureHash ?: "n/a"
        val description = buildString {
            append("Expected signer: ")
            append(expected)
            append(" (hash ")
            append(baselineHash)
            append(")\n")
            append("Observed signer: ")
            append(lineage.current.issuer ?: "unknown")
            append(" (hash ${lineage.current.signatureHash})")
        }

        target += LabFinding(
            id = "signature.lineage",
            severity = LabSeverity.CRITICAL,
            title = "Signing certificate drift detected",
            description = description,
            recommendation = "Verify the build provenance before installing. Legitimate releases should keep the same signing lineage."
        )
    }

    /**
     * Returns no findings when the APK could not be parsed. The debuggable and testOnly flags each
     * yield one finding, and all unprotected exported components share a single CRITICAL finding.
     */
    private fun buildManifestFindings(packageInfo: PackageInfo?): List<LabFinding> {
        if (packageInfo == null) return emptyList()

        val findings = mutableListOf<LabFinding>()
        val appInfo = packageInfo.applicationInfo

        if (appInfo != null && (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            findings += LabFinding(
                id = "manifest.debuggable",
                severity = LabSeverity.WARNING,
                title = "App marked as debuggable",
                description = "The manifest sets android:debuggable=\"true\" which exposes the runtime to attachment.",
                recommendation = "Disable debuggable in release builds."
            )
        }

        if (appInfo != null && (appInfo.flags and ApplicationInfo.FLAG_TEST_ONLY) != 0) {
            findings += LabFinding(
                id = "manifest.testOnly",
                severity = LabSeverity.NOTICE,
                title = "Test-only build",
                description = "The APK declares android:testOnly=\"true\".",
                recommendation = "Ensure this build is not distributed to production users."
            )
        }

        // Listed in the order Activity, Service, ContentProvider, Receiver, with each entry
        // written as type:className.
        val exportedComponents = mutableListOf<String>()
        exportedComponents += gatherExported(packageInfo.activities, "Activity")
        exportedComponents += gatherExported(packageInfo.services, "Service")
        exportedComponents += gatherExported(packageInfo.providers, "ContentProvider")
        exportedComponents += gatherExported(packageInfo.receivers, "Receiver")

        if (exportedComponents.isNotEmpty()) {
            findings += LabFinding(
                id = "manifest.exported",
                severity = LabSeverity.CRITICAL,
                title = "Exported components without permission",
                description = "${exportedComponents.size} components are exported without protection: ${exportedComponents.joinToString()}.",
                recommendation = "Set android:exported=\"false\" or enforce a signature permission for components that should remain internal."
            )
        }

        return findings
    }

    /**
     * A component counts when it is exported and componentPermission is null or blank. A null
     * array, as when the manifest declares no component of that type, gives an empty list.
     */
    private fun gatherExported(components: Array<out ComponentInfo>?, type: String): List<String> {
        if (components == null) return emptyList()
        return components
            .filter { it.exported && it.componentPermission().isNullOrBlank() }
            .map { "$type:${it.name}" }
    }

    /**
     * Receivers arrive as ActivityInfo, so they are checked through its permission field. A
     * provider counts as protected if either its read or its write permission is set.
     */
    private fun ComponentInfo.componentPermission(): String? {
        return when (this) {
            is ActivityInfo -> permission
            is ServiceInfo -> permission
            is ProviderInfo -> readPermission ?: writePermission
            else -> null
        }
    }

    /**
     * Dangerous permissions give a WARNING and signature-level ones a CRITICAL finding, each with
     * its whole list joined into one description.
     */
    private fun buildPermissionFindings(summary: PermissionSummary): List<LabFinding> {
        val findings = mutableListOf<LabFinding>()

        if (summary.dangerous.isNotEmpty()) {
            findings += LabFinding(
                id = "permissions.dangerous",
                severity = LabSeverity.WARNING,
                title = "Dangerous permissions requested",
                description = "Requests: ${summary.dangerous.joinToString()}.",
                recommendation = "Verify the app truly needs these capabilities and audit the code paths before sideloading."
            )
        }

        if (summary.signature.isNotEmpty()) {
            findings += LabFinding(
                id = "permissions.signature",
                severity = LabSeverity.CRITICAL,
                title = "Signature-level privileges",
                description = "Requests privileged permissions: ${summary.signature.joinToString()}.",
                recommendation = "Only grant these if you fully trust the signer and understand the implications."
            )
        }

        return findings
    }

    /**
     * The suspicious names here are only the eight or fewer kept in the summary.
     */
    private fun buildFileFindings(summary: FileSummary): List<LabFinding> {
        val findings = mutableListOf<LabFinding>()

        if (summary.suspiciousEntries.isNotEmpty()) {
            findings += LabFinding(
                id = "files.suspicious",
                severity = LabSeverity.WARNING,
                title = "Suspicious asset names",
                description = "The archive bundles: ${summary.suspiciousEntries.joinToString()}.",
                recommendation = "Inspect these files manually\u2014they often hint at instrumentation or malware tooling."
            )
        }

        // Two dex files are not reported; three or more give a NOTICE.
        if (summary.dexFiles > 2) {
            findings += LabFinding(
                id = "files.dex",
                severity = LabSeverity.NOTICE,
                title = "Multiple DEX files",
                description = "Contains ${summary.dexFiles} dex files (${summary.totalEntries} entries total).",
                recommendation = "Large apps split code, but malware sometimes hides payloads in secondary dex files."
            )
        }

        if (summary.nativeLibraries.isNotEmpty()) {
            findings += LabFinding(
                id = "files.native",
                severity = LabSeverity.INFO,
                title = "Native libraries present",
                description = "Ships native code: ${summary.nativeLibraries.joinToString()}.",
                recommendation = "Review native binaries if you expect a Kotlin/Java-only workload."
            )
        }

        return findings
    }

    /**
     * Takes the first signer: apkContentsSigners from signingInfo on API 28 and later, or the
     * legacy signatures array before that. Without a signer it returns a profile carrying
     * overview.signatureHash and no certificate fields rather than null.
     */
    private fun buildSignatureProfile(packageInfo: PackageInfo?, overview: LabOverview): SignatureProfile? {
        val signer = when {
            packageInfo == null -> null
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                packageInfo.signingInfo?.apkContentsSigners?.firstOrNull()
            }
            else -> packageInfo.signatures?.firstOrNull()
        } ?: return SignatureProfile(
            signatureHash = overview.signatureHash,
            issuer = null,
            subject = null,
            notBeforeEpochMillis = null,
            notAfterEpochMillis = null
        )

        // A signature that does not parse as X.509 still gets a hash; only its issuer, subject and
        // validity fields become null.
        val certificate = signer.toX509Certificate()
        val hash = sha256(signer)

        return SignatureProfile(
            signatureHash = hash,
            issuer = certificate?.issuerX500Principal?.name,
            subject = certificate?.subjectX500Principal?.name,
            notBeforeEpochMillis = certificate?.notBefore?.time,
            notAfterEpochMillis = certificate?.notAfter?.time
        )
    }

    /**
     * Any parsing or cast failure is caught by runCatching and turned into null.
     */
    private fun Signature.toX509Certificate(): X509Certificate? {
        return runCatching {
            val factory = CertificateFactory.getInstance("X.509")
            factory.generateCertificate(toByteArray().inputStream()) as X509Certificate
        }.getOrNull()
    }

    /**
     * Hashes the signature's encoded bytes, giving 64 lowercase hex characters.
     */
    private fun sha256(signature: Signature): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
        return digest.toHexString()
    }

    /**
     * Pairs the temp copy with the SHA-256 computed while it was written; inspect owns the file
     * and deletes it.
     */
    private data class Workspace(val file: File, val sha256: String)

    /**
     * Destructured in inspect into the summary and the explorer rows.
     */
    private data class ArchiveScanResult(val summary: FileSummary, val explorerEntries: List<ArchiveEntry>)

    /**
     * Each byte becomes two lowercase hex digits, and a Byte argument is formatted as unsigned, so
     * -1 becomes ff.
     */
    private fun ByteArray.toHexString(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }

    /**
     * Replaces NUL characters with spaces, drops carriage returns so CRLF becomes LF, and trims
     * surrounding whitespace.
     */
    private fun sanitizePreview(text: String): String =
        text.replace('\u0000', ' ')
            .replace(Regex("[\\r]"), "")
            .trim()

    /**
     * Matched with a leading dot and only after the path rules in classifyEntry, so these
     * extensions mark TEXT only outside res/, assets/ and lib/.
     */
    private val textPreviewExtensions = setOf(
        "xml",
        "json",
        "txt",
        "cfg",
        "conf",
        "ini",
        "properties",
        "yaml",
        "yml",
        "js",
        "html",
        "md"
    )

    /**
     * Copies the Uri into a uniquely named file in the cache directory and hashes the bytes in the
     * same pass, so the source stream is read only once.
     */
    private fun copyToWorkspace(context: Context, uri: Uri): Workspace {
        val target = File.createTempFile("lab", ".apk", context.cacheDir)
        val digest = MessageDigest.getInstance("SHA-256")

        try {
            // A null stream from the ContentResolver becomes an IllegalArgumentException, which
            // the catch below handles like any other copy failure.
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                    }
                }
            } ?: throw IllegalArgumentException("Unable to open APK stream")
        } catch (e: Exception) {
            // inspect deletes the copy only once it has one, so a failed copy is deleted here.
            target.delete()
            throw e
        }

        return Workspace(
            file = target,
            sha256 = digest.digest().toHexString()
        )
    }
}
