/*
 * Lets code outside the service package write profile files, start and stop the proxy service,
 * read traffic totals and set up app globals, all under one fixed JVM class name. Saving a profile
 * resolves its file, writes the content, then registers the profile by blocking on the controller.
 * Both start paths build their intent in createServiceIntent, which picks TunService or
 * ClashService. Stopping goes through a broadcast instead of Context.stopService.
 */
@file:JvmName("ClashKt")

package com.github.kr328.clash.service.expose

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.Traffic
import com.github.kr328.clash.service.ClashService
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.util.ClashDirectories
import com.github.kr328.clash.service.util.ServiceLauncher
import common.AppGlobals
import intents.IntentActions
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import profile.ImportedProfile
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import startup.ServiceStarter

const val EXTRA_SECRET_KEY = "secret_key"

/**
 * A null secretKey is stored as an empty string, so the started service always finds the extra
 * present.
 */
private fun createServiceIntent(context: Context, startTun: Boolean, secretKey: String?) =
    if (startTun) TunService::class.createIntent(context).apply { putExtra(EXTRA_SECRET_KEY, secretKey ?: "") }
    else ClashService::class.createIntent(context).apply { putExtra(EXTRA_SECRET_KEY, secretKey ?: "") }

fun KClass<*>.createIntent(context: Context) = Intent(context, java)

// Blocks the caller until the profile has been registered.
fun importProfile(
    context: Context,
    uuid: UUID,
    name: String
) {
    val model = ImportedProfile(
        uuid,
        name,
        Profile.Type.File,
        "",
        0L,
        System.currentTimeMillis()
    )

    // runBlocking holds the calling thread until addProfile finishes, so calling this from the
    // main thread stalls the UI for that time.
    runBlocking {
        ClashController.getInstance().addProfile(context, model)
    }
}

fun getTotalUpload(): Traffic = Clash.queryUploadTotal()

fun getTotalDownload(): Traffic = Clash.queryDownloadTotal()

// Wraps around to 0 once Int.MAX_VALUE is reached.
fun AtomicInteger.nextId(): Int {
    // Worked case: a counter at 5 fails the compare and returns 6. A counter at Int.MAX_VALUE is
    // reset and returns 0.
    return if (!compareAndSet(Int.MAX_VALUE, 0)) {
        addAndGet(1)
    } else {
        0
    }
}

fun initializeFromContext(context: Context?) {
    // A null context is ignored, and globals are set only when the application context is an
    // Application.
    context ?: return
    if (context.applicationContext is Application)
        initApplication(context.applicationContext as Application)
}

fun initApplication(application: Application?) {
    if (application != null) {
        AppGlobals.init(application)
    }
}

fun getConfigFile(context: Context, uuid: UUID): File {
    return ClashDirectories.profilesDir(context).resolve(
        uuid.toString()
    ).resolve("config.yaml").apply {
        // Creates the per-UUID directory and an empty config.yaml when they are missing, so
        // writers always get a file that exists.
        if (!parentFile.exists()) {
            parentFile.mkdirs()
        }
        if (!exists()) {
            createNewFile()
        }
    }
}

fun saveProfileText(context: Context, uuid: UUID, name: String, text: String) {
    val file = getConfigFile(context, uuid)
    // Overwrites any earlier content of the file.
    file.writeText(text, StandardCharsets.UTF_8)

    // Registration runs only after the write, so the new profile refers to content already on
    // disk.
    importProfile(context, uuid, name)
}

fun saveProfileBytes(context: Context, uuid: UUID, name: String, array: ByteArray) {
    val file = getConfigFile(context, uuid)
    file.writeBytes(array)
    importProfile(context, uuid, name)
}

fun startService(context: Context, startTun: Boolean, secretKey: String? = null): ComponentName? =
    context.startService(createServiceIntent(context, startTun, secretKey))

fun stopService(context: Context) {
    // setPackage limits delivery to receivers in this app.
    context.sendBroadcast(Intent(IntentActions.stopAction()).setPackage(context.packageName))
}

fun startServiceCompat(context: Context, startTun: Boolean, secretKey: String? = null) =
    ServiceStarter.start(context, createServiceIntent(context, startTun, secretKey))

fun Context.startServiceForeground(intent: Intent) {
    // From API 26 a foreground start is needed, and the service must then call startForeground
    // soon after starting.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(intent)
    } else {
        startService(intent)
    }
}

fun Service.bindService(internal: Boolean = false) =
    ClashController.getInstance().bind(this, internal)

fun launchMainActivity(context: Context) {
    val launchIntent = Intent(IntentActions.mainAction())
    ServiceLauncher.launch(context, launchIntent)
}
