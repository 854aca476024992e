/*
 * Robolectric tests for the back button and for the WebView chrome client's file chooser and
 * permission callbacks in MainActivity. Params describes a file request, Page records what the
 * page would receive, and Request records how a permission request is answered. The tests call the
 * chrome client directly, answer the camera permission or the started activity through the
 * shadows, and check what reaches the callback. ShadowFileChooserParams replaces the static
 * parseResult for the whole class so chooser results turn into URIs.
 */
package com.rallatro.smartsales

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Plays the WebView provider's part, which Robolectric lacks: the picked file is the result's data. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /**
         * The result code is ignored: an intent carrying a data URI yields that single URI, and a
         * null intent or missing data yields null.
         */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? = data?.data?.let { arrayOf(it) }
    }
}

// The back button, and uploads and camera access from the page.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class PageTest {
    private val home = "https://app.vendor.example/smart/sales/"

    private fun MainActivity.openSecondPage() {
        binding.webview.loadUrl("${home}caisse")
        // Robolectric's WebView keeps no history, so canGoBack is set by hand as if the second
        // page were on the back stack.
        shadowOf(binding.webview).setCanGoBack(true)
    }

    @Test
    fun backGoesToThePreviousPageOrHomeWhenThereIsNone() {
        val activity = startMainActivity("back_button_behavior" to "previous_page")
        activity.openSecondPage()
        activity.onBackPressedDispatcher.onBackPressed()
        // Under previous_page, back with history calls goBack once; without history it loads the
        // home URL instead.
        assertEquals(1, shadowOf(activity.binding.webview).goBackInvocations)

        shadowOf(activity.binding.webview).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(home, activity.loadedUrl)
    }

    @Test
    fun backWithHomePageLoadsHome() {
        val activity = startMainActivity("back_button_behavior" to "home_page")
        activity.openSecondPage()
        activity.onBackPressedDispatcher.onBackPressed()
        // Under home_page, back never calls goBack even though canGoBack is true.
        assertEquals(0, shadowOf(activity.binding.webview).goBackInvocations)
        assertEquals(home, activity.loadedUrl)
    }

    /**
     * Only createIntent matters for the chooser path; it takes the first accept type, so the types
     * array must not be empty.
     */
    private class Params(private val types: Array<String>) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(types.first())
    }

    /**
     * Counting calls tells a null delivered once, which the WebView needs before it can open
     * another chooser, apart from no call at all.
     */
    private class Page : ValueCallback<Array<Uri>?> {
        var received: Array<Uri>? = null
        var calls = 0
        override fun onReceiveValue(value: Array<Uri>?) {
            received = value
            calls++
        }
    }

    private fun MainActivity.chooseFile(vararg types: String) = Page().also { page ->
        shadowOf(binding.webview).webChromeClient.onShowFileChooser(binding.webview, page, Params(arrayOf(*types)))
    }

    private fun MainActivity.answerCameraPermission(granted: Boolean) {
        // Requires the last request to be for the camera alone; granting in the shadow application
        // as well lets the activity's later permission checks see the grant.
        val request = shadowOf(this).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        if (granted) shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun imageUploadAsksForTheCameraThenCapturesIntoTheCache() {
        val activity = startMainActivity()
        val page = activity.chooseFile("image/*")
        activity.answerCameraPermission(granted = true)

        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The capture writes to a file provider URI under the webview_images path, and that same
        // URI is what the page must receive.
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.rallatro.smartsales.fileprovider", output.authority)
        assertTrue(output.path!!.startsWith("/webview_images/webview_upload_"))

        // The result intent carries no data, yet the page receives the output URI, so a capture
        // result does not go through parseResult.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, Intent())
        assertArrayEquals(arrayOf(output), page.received)
    }

    @Test
    fun otherTypesUseTheSystemChooserAndACancelReachesThePage() {
        val activity = startMainActivity()
        val picked = activity.chooseFile("application/pdf")
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        val file = Uri.parse("content://documents/doc.pdf")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked.received)

        val cancelled = activity.chooseFile("application/pdf")
        // Cancelling with a null intent must still call the page exactly once, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, cancelled.calls)
        assertNull(cancelled.received)
    }

    @Test
    fun cameraRefusalHandsNullToThePage() {
        val activity = startMainActivity()
        // A specific image type also goes through the camera permission first.
        val page = activity.chooseFile("image/png")
        activity.answerCameraPermission(granted = false)

        assertEquals(1, page.calls)
        assertNull(page.received)
        // Drains every activity started for a result until the shadow returns null, so no camera
        // capture may have been started at any point.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }
        assertTrue(MediaStore.ACTION_IMAGE_CAPTURE !in started.toList())
    }

    private class Request(private val asked: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://app.vendor.example/")
        override fun getResources() = asked
        override fun grant(resources: Array<String>) {
            granted = resources
        }
        override fun deny() {
            denied = true
        }
    }

    @Test
    fun pageGetsVideoCaptureOnlyWhenTheAppHoldsTheCamera() {
        val activity = startMainActivity()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val chrome = shadowOf(activity.binding.webview).webChromeClient

        val video = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)).also(chrome::onPermissionRequest)
        // With the camera granted to the app, a video capture request is granted with exactly the
        // asked resource.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), video.granted)

        val audio = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)).also(chrome::onPermissionRequest)
        // An audio capture request is denied and never granted.
        assertTrue(audio.denied)
        assertNull(audio.granted)
    }
}
