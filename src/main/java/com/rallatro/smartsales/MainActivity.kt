/*
 * Hosts one WebView that loads the configured sales site, shows ViewModel events in a notification
 * banner, and links the page to native camera, file chooser, payment and settings screens.
 * Activity result launchers are registered first in onCreate, then the WebView is set up, and the
 * Worldline and Adyen launchers are passed to the injected ViewModel so it can start payments.
 * After each page load, JavaScript reads the page HTML, which is unescaped and sent to
 * viewModel.gotHtml; the ViewModel's events are collected here. The file chooser and camera flows
 * share filePathCallback, pendingFileChooserParams and cameraImageUri, and consumeFilePathCallback
 * resets them. Every touch also goes to a triangle-gesture detector that opens a code dialog in
 * front of the settings screen.
 */
package com.rallatro.smartsales

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputFilter
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.insets.ColorProtection
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.rallatro.smartsales.databinding.ActivityMainBinding
import com.rallatro.smartsales.settings.BackButtonBehavior
import com.rallatro.smartsales.settings.SettingsActivity

import dagger.hilt.android.AndroidEntryPoint

import java.io.File
import java.io.IOException
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import javax.inject.Inject

import kotlin.math.hypot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The main activity of the application, which hosts the WebView and handles UI-level
 * interactions like displaying dialogs and notifications based on ViewModel events.
 */
@AndroidEntryPoint(AppCompatActivity::class) // Marks this activity for Hilt dependency injection
class MainActivity : Hilt_MainActivity() {

    // --- Injected Dependencies (Property Injection) ---
    @Inject lateinit var viewModel: MainViewModel

    // --- Lateinit Properties ---
    lateinit var binding: ActivityMainBinding // View binding from view binding library
    /**
     * Full start URL built from prefUrl. readPrefs and loadHomePage reassign it, and it must be
     * set before any loadUrl(url) call.
     */
    lateinit var url: String
    /**
     * Host part only, with no scheme or path. readPrefs, loadHomePage and RedirectUrl events each
     * build a full URL around it.
     */
    lateinit var prefUrl: String
    /**
     * Holds what AdyenFeature.registerForPaymentResult returns. It is nullable and is handed to
     * the ViewModel as is.
     */
    private var adyenResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Assigned in onCreate before the activity starts, which registerForActivityResult requires.
     * It asks for the camera permission for WebView media requests that wait in
     * pendingCameraPermissionRequest.
     */
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Asks for the camera permission when an image file chooser is open. The result either starts
     * capture or answers the chooser with null.
     */
    private lateinit var fileChooserPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Shared by the system picker and by camera capture. Both results end in
     * consumeFilePathCallback.
     */
    private lateinit var fileChooserResultLauncher: ActivityResultLauncher<Intent>
    /**
     * Its callback reloads prefs and the start URL whatever result code SettingsActivity returns.
     */
    private lateinit var settingsResultLauncher: ActivityResultLauncher<Intent> // Launcher for settings activity result

    // --- Other Properties ---
    val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    /**
     * Empty until the first readPrefs call stores the WebView's own user agent. Identity tokens
     * are always appended to this stored base.
     */
    private var defaultUserAgent: String = ""
    /**
     * WebView media request waiting for the system camera permission dialog. It is answered and
     * cleared in the requestPermissionLauncher callback.
     */
    private var pendingCameraPermissionRequest: PermissionRequest? = null
    /**
     * Callback handed over by onShowFileChooser. It is answered once through
     * consumeFilePathCallback, which also nulls it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>?>? = null
    /**
     * A non-null value marks a chooser flow in progress. The camera permission callback ignores
     * results that arrive when it is null.
     */
    private var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * Content URI of the temp file the camera app writes into. It is used when the capture result
     * carries no URIs.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Reference to the open code dialog, so a repeated gesture does not stack a second one.
     */
    private var adminCodeDialog: AlertDialog? = null
    /**
     * Sampled points of the current touch stroke. They are reset on each ACTION_DOWN and after
     * each ACTION_UP or ACTION_CANCEL.
     */
    private val adminGesturePoints = mutableListOf<GesturePoint>()

    // Worldline activity result launcher
    private val worldlineResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val response = result.data?.getStringExtra("WPI_RESPONSE")
            // Success needs both RESULT_OK and a non-null WPI_RESPONSE extra. Any other case is
            // reported as an error, using the response text if there is one or a fixed message
            // otherwise.
            if (result.resultCode == RESULT_OK && response != null) {
                viewModel.onWorldlineResponse(response)
            } else {
                viewModel.onWorldlineError(response ?: "No response received")
            }
        }

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag returned here decides below whether the session cookie is cleared before the
        // first load.
        val isProcessLaunch = (application as SmartSalesApplication).markMainActivityCreated()

        // --- UI Setup ---
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Edge-to-edge layout is turned on before inflating. The insets listener below then pads
        // the content back inside the system bars.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Paint the top system bar area white under edge-to-edge layout
        binding.root.setProtections(
            listOf(
                ColorProtection(WindowInsetsCompat.Side.TOP, ContextCompat.getColor(this, android.R.color.white))
            )
        )
        // Light status bars give dark icons, which stay readable over the white top protection.
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true

        // Apply window insets to avoid content being drawn behind system bars
        ViewCompat.setOnApplyWindowInsetsListener(binding.contentContainer) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Padding the container by the system bar insets keeps the WebView out from under the
            // bars. Returning the insets unconsumed lets child views receive them too.
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            windowInsets
        }

        // --- Permission Launcher Setup ---
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            val request = pendingCameraPermissionRequest ?: return@registerForActivityResult
            // Grants only video capture, the single resource that onPermissionRequest lets
            // through.
            if (isGranted) {
                request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            } else {
                request.deny()
            }
            // Cleared after answering, so a later stray result returns early through the null
            // check above.
            pendingCameraPermissionRequest = null
        }

        // --- File Chooser Launcher Setup ---
        fileChooserPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (pendingFileChooserParams == null) return@registerForActivityResult

            // On denial the chooser is answered with null, which the page sees as no file chosen.
            if (isGranted) {
                launchCameraCapture()
            } else {
                consumeFilePathCallback(null)
            }
        }

        // The permission-driven camera launch and the accept-type-driven picker launch both report
        // here.
        fileChooserResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val uris = if (result.resultCode == RESULT_OK) {
                // parseResult reads picked URIs from the returned intent. If it yields none, the
                // prepared cameraImageUri is used instead. A cancelled result answers the callback
                // with null.
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                    ?: cameraImageUri?.let { arrayOf(it) }
            } else {
                null
            }
            consumeFilePathCallback(uris)
        }

        // --- Adyen Feature Launcher Setup ---
        adyenResultLauncher = AdyenFeature.registerForPaymentResult(this)

        settingsResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // Prefs are read again because the settings screen may change the host or the identity
            // fields, and then the start URL is reloaded.
            readPrefs()
            binding.webview.loadUrl(url)
        }

        // Read user settings (e.g., default URL)
        readPrefs()

        // --- WebView Setup ---
        binding.webview.settings.javaScriptEnabled = true
        // File access is on for this WebView.
        binding.webview.settings.allowFileAccess = true
        // WebChromeClient: grant camera access to the page and handle file chooser requests.
        binding.webview.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // contentEquals needs exactly one resource, video capture. A request for audio, or
                // for audio plus video, is denied as a whole.
                if (!request.resources.contentEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))) {
                    request.deny()
                    return
                }

                // If the permission is already held, the request is granted at once. Otherwise it
                // is stored and answered in the requestPermissionLauncher callback. Only one
                // request is stored, so a new one replaces an unanswered older one.
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        android.Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                } else {
                    pendingCameraPermissionRequest = request
                    requestPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                }
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>?>,
                fileChooserParams: WebChromeClient.FileChooserParams
            ): Boolean {
                // An earlier callback that was never answered gets null first, then the new flow
                // takes over the shared chooser state.
                consumeFilePathCallback(null)
                this@MainActivity.filePathCallback = filePathCallback
                pendingFileChooserParams = fileChooserParams

                // Types that are not images go to the system picker. Image requests go straight to
                // the camera and never to the picker.
                if (!acceptsImages(fileChooserParams)) {
                    launchNativeFileChooser(fileChooserParams)
                    return true
                }

                if (ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        android.Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    launchCameraCapture()
                } else {
                    fileChooserPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                }

                // Returning true tells the WebView the activity handles the chooser and will call
                // the callback.
                return true
            }
        }

        // WebViewClient: Dismiss the notification, extract page HTML when fully loaded.
        binding.webview.webViewClient = object : WebViewClient() {
            // After each load the banner is hidden and touches are enabled again, then the HTML is
            // fetched.
            override fun onPageFinished(view: WebView?, url: String) {
                // Hide the notification banner
                hideNotification()
                // Enable user interaction with the WebView
                toggleUserInteractions(true)

                // Inject JavaScript to get the page's HTML and pass it to the ViewModel
                binding.webview.evaluateJavascript(
                    "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();"
                ) { html ->
                    // Process the HTML in the activity's lifecycle scope
                    lifecycleScope.launch {
                        try {
                            val decodedHtml = decodeUnicodeEscapes(html!!)
                            viewModel.gotHtml(decodedHtml)
                        } catch (e: Throwable) {
                            // Failures are only printed, so a bad page does not stop the activity.
                            e.printStackTrace()
                        }
                    }
                }
                // The superclass call runs after the JavaScript is queued; the callback arrives
                // later.
                super.onPageFinished(view, url)
            }
        }

        // Wipe the web layer session cookie only on a new process launch
        if (isProcessLaunch) {
            // The load waits for the cookie-removal callback, so the first request is sent without
            // the old session cookie.
            removeSessionCookie {
                binding.webview.loadUrl(url)
            }
        } else {
            binding.webview.loadUrl(url)
        }

        // --- Test Hook ---
        binding.testPaiement.setOnClickListener {
            // The test button sends fixed HTML through the same gotHtml path as a loaded page.
            lifecycleScope.launch {
                try {
                    // The literal is passed on unchanged.
                    val result = "<html><body><h1>Test Paiement</h1><!--[cc-confirm 12345:EUR:123.45:300:XXXXXX]-->\n</body></html>"
                    viewModel.gotHtml(result)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

        // Warm up the Adyen payment feature in the background
        lifecycleScope.launch(Dispatchers.IO) {
            // Warm-up runs on the IO dispatcher so it does not block the main thread during
            // startup.
            AdyenFeature.warmUp()
        }

        // --- Event Observation ---
        // Collect events from the ViewModel to perform UI actions
        lifecycleScope.launch {
            // Collection is tied to lifecycleScope and stops when the activity is destroyed.
            viewModel.events.collect { event ->
                when (event) {
                    is MainEvent.ToggleInteraction -> toggleUserInteractions(event.enabled)
                    is MainEvent.ShowCloseButton -> showCloseButton()
                    is MainEvent.DisplayState -> displayState(event.text, event.drawable)
                    is MainEvent.StartPlanetIntent -> {
                        // Opens that package's launch activity if it is installed. If not, the
                        // event is ignored.
                        val cccIntent = packageManager.getLaunchIntentForPackage("com.cccintegra.pax")
                        if (cccIntent != null) {
                            startActivity(cccIntent)
                        }
                    }
                    is MainEvent.RedirectUrl -> {
                        val finalUrl = "https://$prefUrl/smart/sales" + event.url
                        binding.webview.loadUrl(finalUrl)
                    }
                }
            }
        }
        // --- Pass launchers to ViewModel ---
        viewModel.adyenResultLauncher = adyenResultLauncher
        // Launchers are passed only after registration, so the ViewModel can start payment
        // activities with them.
        viewModel.worldlineResultLauncher = worldlineResultLauncher
        // The callback is always enabled, so the back key never falls through to the default
        // finish.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The stored string, possibly null, is mapped by fromPreference.
                    val behaviorKey = prefs.getString("back_button_behavior", null)
                    when (BackButtonBehavior.fromPreference(behaviorKey)) {
                        BackButtonBehavior.PREVIOUS_PAGE -> {
                            // With no WebView history, PREVIOUS_PAGE falls back to the start URL.
                            if (binding.webview.canGoBack()) {
                                binding.webview.goBack()
                            } else {
                                loadHomePage()
                            }
                        }
                        BackButtonBehavior.HOME_PAGE -> loadHomePage()
                    }
                }
            },
        )

    }

    /**
     * The activity sees every touch before its views do, so gestures are tracked even while
     * toggleUserInteractions blocks the WebView. The super result is returned unchanged, so
     * tracking never consumes the touch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        trackAdminGesture(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The close button both dismisses the banner and restores WebView touches.
     */
    internal fun showCloseButton() {
        // Show the close button and handle its click
        binding.button.visibility = View.VISIBLE
        binding.button.setOnClickListener {
            hideNotification()
            toggleUserInteractions(true)
        }
    }

    /**
     * The drawable argument only selects colors. The close button is hidden here, so
     * ShowCloseButton must come after DisplayState.
     */
    internal fun displayState(text: String, drawable: Int) {
        val style = notificationStyleFor(drawable)
        binding.notificationContainer.setBackgroundResource(style.background)
        binding.notificationAccent.setBackgroundResource(style.accent)
        binding.textWait.setTextColor(ContextCompat.getColor(this, style.textColor))
        binding.notificationContainer.visibility = View.VISIBLE
        binding.textWait.text = text
        binding.button.visibility = View.GONE
    }

    /**
     * The text is cleared too, so a later display never shows stale text.
     */
    private fun hideNotification() {
        binding.notificationContainer.visibility = View.GONE
        binding.textWait.text = ""
        binding.button.visibility = View.GONE
    }

    /**
     * Green maps to the success style and red to the error style. Any other id, including 0, gets
     * the pending style.
     */
    private fun notificationStyleFor(drawable: Int): NotificationStyle {
        return when (drawable) {
            R.drawable.green -> NotificationStyle(
                R.drawable.notification_success,
                R.drawable.notification_accent_success,
                R.color.notification_success_text,
            )
            R.drawable.red -> NotificationStyle(
                R.drawable.notification_error,
                R.drawable.notification_accent_error,
                R.color.notification_error_text,
            )
            else -> NotificationStyle(
                R.drawable.notification_pending,
                R.drawable.notification_accent_pending,
                R.color.notification_pending_text,
            )
        }
    }

    internal fun decodeUnicodeEscapes(input: String): String {
        return input.replace("\\\\u([0-9a-fA-F]{4})".toRegex()) { matchResult ->
            matchResult.groupValues[1].toInt(16).toChar().toString()
        }
    }

    private data class NotificationStyle(
        val background: Int,
        val accent: Int,
        val textColor: Int,
    )

    /**
     * Reads application preferences (like the URL) and updates the member variables.
     */
    private fun readPrefs() {
        // Read the URL preference using SharedPreferences API
        prefUrl = prefs.getString("url", null) ?: "app.vendor.example"
        url = "https://$prefUrl/smart/sales/"
        // Keep the WebView's original user agent so identity tokens are not appended twice
        if (defaultUserAgent.isEmpty()) {
            // Captured only once, before any tokens are added, so repeated readPrefs calls never
            // stack tokens.
            defaultUserAgent = binding.webview.settings.userAgentString
        }
        /**
         * Applied on every read, so clearing a field in settings removes its token.
         */
        updateWebViewUserAgent()
    }

    private fun updateWebViewUserAgent() {
        // Only non-blank fields produce a token, always in the order caisse, enseigne, magasin.
        // For example, caisse 3 and magasin 12 give the base agent followed by (caisse=3)
        // (magasin=12).
        val identityToken = listOf(
            prefs.getString("caisse", null)?.takeIf { it.isNotBlank() }?.let { "(caisse=$it)" },
            prefs.getString("enseigne", null)?.takeIf { it.isNotBlank() }?.let { "(enseigne=$it)" },
            prefs.getString("magasin", null)?.takeIf { it.isNotBlank() }?.let { "(magasin=$it)" },
        )
            .filterNotNull()

        // With no tokens, the stored agent is restored unchanged.
        binding.webview.settings.userAgentString = if (identityToken.isEmpty()) {
            defaultUserAgent
        } else {
            "$defaultUserAgent ${identityToken.joinToString(" ")}"
        }
    }

    /**
     * Resets url as well, so the start URL is current even after a RedirectUrl load.
     */
    private fun loadHomePage() {
        url = "https://$prefUrl/smart/sales/"
        binding.webview.loadUrl(url)
    }

    private fun removeSessionCookie(onComplete: () -> Unit = {}) {
        val cookieManager = CookieManager.getInstance()
        // Reads the host straight from prefs with the same fallback as readPrefs, so the cookie is
        // cleared for the host being loaded.
        val host = prefs.getString("url", null) ?: "app.vendor.example"
        // An empty sessionid with Max-Age=0 and a past expiry deletes the cookie. flush writes
        // cookie storage before onComplete runs.
        cookieManager.setCookie(
            "https://$host/",
            "sessionid=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT"
        ) { _ ->
            cookieManager.flush()
            onComplete()
        }
    }

    private fun launchNativeFileChooser(params: WebChromeClient.FileChooserParams) {
        try {
            // createIntent builds the picker intent from the page's accept types. Launch failures
            // answer the callback with null instead of leaving the chooser open.
            fileChooserResultLauncher.launch(params.createIntent())
        } catch (_: ActivityNotFoundException) {
            consumeFilePathCallback(null)
        } catch (_: IllegalArgumentException) {
            consumeFilePathCallback(null)
        }
    }

    private fun launchCameraCapture() {
        try {
            // IOException comes from temp file creation and IllegalArgumentException from
            // FileProvider. Each failure cancels the chooser with null.
            fileChooserResultLauncher.launch(createImageCaptureIntent())
        } catch (_: ActivityNotFoundException) {
            consumeFilePathCallback(null)
        } catch (_: IllegalArgumentException) {
            consumeFilePathCallback(null)
        } catch (_: IOException) {
            consumeFilePathCallback(null)
        } catch (_: SecurityException) {
            consumeFilePathCallback(null)
        }
    }

    private fun createImageCaptureIntent(): Intent {
        // mkdirs does nothing if the folder already exists. Each capture creates a new temp file
        // in this cache folder, and nothing here deletes it.
        val imageDir = File(cacheDir, "webview_images").apply { mkdirs() }
        val imageFile = File.createTempFile("webview_upload_", ".jpg", imageDir)
        // The authority is the package name plus .fileprovider. getUriForFile throws
        // IllegalArgumentException if no provider covers the file.
        val imageUri = FileProvider.getUriForFile(
            this,
            "${packageName}.fileprovider",
            imageFile,
        )
        // Stored before launch so the result callback can fall back to it.
        cameraImageUri = imageUri

        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            // The ClipData together with the grant flags gives the camera app read and write
            // access to the URI.
            clipData = ClipData.newRawUri("webview camera image", imageUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    private fun acceptsImages(params: WebChromeClient.FileChooserParams): Boolean {
        // Blank entries are ignored. An empty list counts as images, so a chooser with no accept
        // types opens the camera. For example, ["", "image/png"] gives true and
        // ["application/pdf"] gives false.
        val acceptedTypes = params.acceptTypes.filter { type -> type.isNotBlank() }
        if (acceptedTypes.isEmpty()) return true
        return acceptedTypes.any { type -> type == "image/*" || type.startsWith("image/") }
    }

    private fun consumeFilePathCallback(uris: Array<Uri>?) {
        // Answers any waiting callback, then resets all chooser state so the next chooser starts
        // clean.
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
        pendingFileChooserParams = null
        cameraImageUri = null
    }

    /**
     * Toggles user interaction with the WebView. The interaction is disabled (`enable = false`)
     * by setting a touch listener that consumes all touch events.
     */
    fun toggleUserInteractions(enable: Boolean) {
        // Each call replaces the touch listener. A disabled listener returns true and consumes
        // every touch; an enabled one returns false and lets the WebView handle it.
        binding.webview.post { // Ensure modification happens on the main thread
            binding.webview.setOnTouchListener { _, _ ->
                !enable
            }
        }
    }

    /**
     * A stroke runs from ACTION_DOWN to ACTION_UP; other masked actions such as a second pointer
     * are ignored.
     */
    private fun trackAdminGesture(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                adminGesturePoints.clear()
                adminGesturePoints.add(GesturePoint(event.x, event.y))
            }

            MotionEvent.ACTION_MOVE -> {
                val point = GesturePoint(event.x, event.y)
                // Points closer than 8dp to the last kept point are skipped; at density 2 that is
                // 16px. The Elvis operator binds tighter than >=, so an empty list always accepts
                // the point.
                val minimumDistance = 8f * resources.displayMetrics.density
                if (adminGesturePoints.lastOrNull()?.distanceTo(point) ?: minimumDistance >= minimumDistance) {
                    adminGesturePoints.add(point)
                }
            }

            MotionEvent.ACTION_UP -> {
                // The lift point is always added, then the stroke is tested and cleared.
                adminGesturePoints.add(GesturePoint(event.x, event.y))
                if (isAdminTriangleGesture(adminGesturePoints)) {
                    showAdminCodeDialog()
                }
                adminGesturePoints.clear()
            }

            MotionEvent.ACTION_CANCEL -> adminGesturePoints.clear()
        }
    }

    private fun showAdminCodeDialog() {
        // A gesture while the dialog is showing does nothing.
        if (adminCodeDialog?.isShowing == true) return

        val dialogInput = EditText(this).apply {
            // Numeric, masked input capped at four digits.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
            setSelectAllOnFocus(true)
        }
        val horizontalPadding = (resources.displayMetrics.density * 24).toInt()
        val inputContainer = FrameLayout(this).apply {
            setPadding(horizontalPadding, 0, horizontalPadding, 0)
            addView(dialogInput)
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.admin_code_title))
            .setMessage(getString(R.string.admin_code_message))
            .setView(inputContainer)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, null)
            .create()

        // The positive button exists only once the dialog is shown. Overriding its click keeps the
        // dialog open after a wrong code.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (dialogInput.text.toString() == currentAdminCode()) {
                    dialog.dismiss()
                    // Opened through settingsResultLauncher, so closing settings reloads prefs and
                    // the start URL.
                    settingsResultLauncher.launch(Intent(this, SettingsActivity::class.java))
                } else {
                    dialogInput.error = getString(R.string.admin_code_error)
                    dialogInput.selectAll()
                }
            }
            dialogInput.requestFocus()
            dialog.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
        }
        // Clearing the reference lets the next gesture open a new dialog.
        dialog.setOnDismissListener { adminCodeDialog = null }
        dialog.show()
        adminCodeDialog = dialog
    }

    private fun currentAdminCode(): String {
        // Pattern mmHH puts minutes before hours in local time. At 14:05 the expected code is
        // 0514, checked when OK is pressed.
        return LocalTime.now().format(DateTimeFormatter.ofPattern("mmHH"))
    }

    private fun isAdminTriangleGesture(points: List<GesturePoint>): Boolean {
        // Fewer than 12 kept points is too short a stroke.
        if (points.size < 12) return false

        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        val width = maxX - minX
        val height = maxY - minY
        val span = maxOf(width, height)
        val density = resources.displayMetrics.density
        // Both sides of the bounding box must be at least 120dp.
        if (width < 120f * density || height < 120f * density) return false
        // The stroke must close: its ends lie within 35% of the larger side. For a 400px span,
        // that is at most 140px apart.
        if (points.first().distanceTo(points.last()) > span * 0.35f) return false

        val pathLength = points.zipWithNext().sumOf { (a, b) -> a.distanceTo(b).toDouble() }.toFloat()
        // The path must be at least twice the span long, which rules out a single back-and-forth
        // line.
        if (pathLength < span * 2f) return false

        // Simplification with a tolerance of 10% of the span reduces the stroke to its corners.
        val simplifiedPoints = simplifyGesture(points, span * 0.1f).toMutableList()
        // The last point duplicates the start when the shape is closed, so it is dropped before
        // counting corners.
        if (simplifiedPoints.size > 1 &&
            simplifiedPoints.first().distanceTo(simplifiedPoints.last()) <= span * 0.35f
        ) {
            simplifiedPoints.removeAt(simplifiedPoints.lastIndex)
        }
        // Three to five corners are allowed, to cover rounded triangle tips.
        if (simplifiedPoints.size !in 3..5) return false

        val area = polygonArea(simplifiedPoints)
        val boundingArea = width * height
        // The polygon must fill at least a quarter of its bounding box. A triangle at (0,0),
        // (300,0), (150,300) has area 45000 against a box of 90000, a ratio of 0.5.
        return boundingArea > 0f && area / boundingArea >= 0.25f
    }

    /**
     * Ramer–Douglas–Peucker simplification: split at the point farthest from the line between the
     * ends and recurse. The split point ends the left half and starts the right half, so dropLast
     * keeps it once.
     */
    private fun simplifyGesture(points: List<GesturePoint>, epsilon: Float): List<GesturePoint> {
        if (points.size < 3) return points

        var maxDistance = 0f
        var index = 0
        // Only interior points are measured. If none is farther than epsilon, both ends are
        // returned.
        for (i in 1 until points.lastIndex) {
            val distance = perpendicularDistance(points[i], points.first(), points.last())
            if (distance > maxDistance) {
                index = i
                maxDistance = distance
            }
        }

        return if (maxDistance > epsilon) {
            val leftPoints = simplifyGesture(points.subList(0, index + 1), epsilon)
            val rightPoints = simplifyGesture(points.subList(index, points.size), epsilon)
            leftPoints.dropLast(1) + rightPoints
        } else {
            listOf(points.first(), points.last())
        }
    }

    private fun perpendicularDistance(
        point: GesturePoint,
        lineStart: GesturePoint,
        lineEnd: GesturePoint,
    ): Float {
        val lineLength = lineStart.distanceTo(lineEnd)
        // Coincident ends give a zero-length line, so the plain distance to the start is used
        // instead of dividing by zero.
        if (lineLength == 0f) return point.distanceTo(lineStart)

        // The cross-product form of the distance to the infinite line through both points, divided
        // by the line length.
        return kotlin.math.abs(
            (lineEnd.y - lineStart.y) * point.x -
                (lineEnd.x - lineStart.x) * point.y +
                lineEnd.x * lineStart.y -
                lineEnd.y * lineStart.x
        ) / lineLength
    }

    private fun polygonArea(points: List<GesturePoint>): Float {
        if (points.size < 3) return 0f

        // Shoelace formula summed in Double. The modulo wraps the last point back to the first.
        // The absolute value makes the winding direction irrelevant; a unit square gives 1.
        var area = 0.0
        for (index in points.indices) {
            val point = points[index]
            val nextPoint = points[(index + 1) % points.size]
            area += (point.x * nextPoint.y - nextPoint.x * point.y).toDouble()
        }
        return kotlin.math.abs(area.toFloat()) / 2f
    }

    private data class GesturePoint(
        val x: Float,
        val y: Float,
    ) {
        /**
         * Euclidean distance in pixels, computed in Double and returned as Float.
         */
        fun distanceTo(other: GesturePoint): Float {
            return hypot((x - other.x).toDouble(), (y - other.y).toDouble()).toFloat()
        }
    }
}
