/*
 * Shows native Android dialogs for the prompts a GeckoView session raises, and returns each answer
 * as a GeckoResult that completes when the user acts. Every handler first asks activityProvider
 * for an Activity; if there is none, it answers at once with a dismissal or a deny. Dialog
 * callbacks complete results only through completeIfPending, so a prompt answered once is never
 * completed again. File prompts span two calls: onFilePrompt stores a pendingRequest and launches
 * the picker, and handleFileResult takes that request, copies the chosen documents on the
 * single-thread executor, and completes the result on the main thread.
 */
package app.bridge

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PromptDelegate
import org.mozilla.geckoview.GeckoSession.PromptDelegate.*
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Native dialogs for Gecko prompts: alert/confirm/prompt dialogs, HTTP auth
 * prompts, date/time pickers, select menus and file uploads.
 */
class GeckoPromptDelegate(
    private val activityProvider: () -> Activity?,
) : PromptDelegate {

    companion object {
        private const val REQ_FILE_UPLOAD = 23297
    }

    // A dialog's callbacks may fire after the prompt was already answered,
    // so every completion checks isComplete first.
    private fun completeIfPending(
        result: GeckoResult<PromptResponse?>,
        prompt: BasePrompt,
        block: () -> PromptResponse,
    ) {
        // Any exception thrown by block or by result.complete is swallowed, so a late or repeated
        // callback cannot crash the dialog's click handler.
        if (!prompt.isComplete) {
            try {
                result.complete(block())
            } catch (_: Exception) {
                // Completion failures are ignored.
            }
        }
    }

    // --- file uploads ---------------------------------------------------

    private class PendingFileRequest(
        val prompt: PromptDelegate.FilePrompt,
        val result: GeckoResult<PromptResponse?>,
        val context: Context, // application context, safe to use across the picker round-trip
    )

    /**
     * Holds at most one file request: onFilePrompt sets it, and handleFileResult or a failed
     * launch clears it. It is read and written on the main thread.
     */
    private var pendingRequest: PendingFileRequest? = null

    /** Delete the cached copies of uploaded documents in the background. */
    fun clearUploadCache(context: Context) {
        // This is the same folder that copyToCache writes into, so clearing it removes every
        // per-upload subfolder.
        val uploads = File(context.cacheDir, "page-uploads")
        // Deletion runs on the same single-thread executor as the copies, so it queues behind any
        // copy already in progress instead of running alongside it.
        executor.execute {
            try {
                uploads.deleteRecursively()
            } catch (_: Exception) {
            }
        }
    }

    /** Deliver the result of the document picker launched for a file prompt. */
    fun handleFileResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQ_FILE_UPLOAD) {
            return false
        }
        // The request code is still claimed as handled when nothing is pending, for example after
        // a failed launch cleared the slot.
        val pending = pendingRequest ?: return true // no pending request, but consumed
        // The slot is cleared before any work starts, so a second result for the same code finds
        // nothing and is only consumed.
        pendingRequest = null

        val uris = ArrayList<Uri>()
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A multi-select pick returns its items in clipData; a single pick usually comes only
            // in data, which is read as the fallback.
            val clip = data.clipData
            if (clip != null) {
                for (i in 0 until clip.itemCount) {
                    clip.getItemAt(i).uri?.let { uris.add(it) }
                }
            } else {
                data.data?.let { uris.add(it) }
            }
        }
        // A cancelled picker, RESULT_OK with no data, or items without URIs all lead here and
        // answer the prompt with a dismissal.
        if (uris.isEmpty()) {
            completeIfPending(pending.result, pending.prompt) { pending.prompt.dismiss() }
            return true
        }
        // Copy each picked document into the cache off the main thread so
        // only file:// URIs are handed to Gecko.
        executor.execute {
            // Documents that fail to copy are dropped. If three are picked and one fails, Gecko
            // receives the two that succeeded.
            val paths = uris.mapNotNull { copyToCache(pending.context, it) }
            // The result is completed back on the main looper, the same thread the dialogs use.
            mainHandler.post {
                completeIfPending(pending.result, pending.prompt) {
                    when {
                        paths.isEmpty() -> pending.prompt.dismiss()
                        // A single-file prompt gets only the first copied path, even if the picker
                        // returned more.
                        pending.prompt.type == FilePrompt.Type.MULTIPLE ->
                            pending.prompt.confirm(pending.context, paths.toTypedArray())
                        else -> pending.prompt.confirm(pending.context, paths[0])
                    }
                }
            }
        }
        return true
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()

    private fun copyToCache(context: Context, source: Uri): Uri? {
        if (source.scheme == "file") {
            // A file in this app's own data folder is not handed to the page.
            val dataDir = File(context.applicationInfo.dataDir).canonicalPath + File.separator
            // The separator appended to dataDir keeps a sibling folder from passing the prefix
            // test: with data in /data/data/app, a file under /data/data/app2 does not start with
            // "/data/data/app/". File URIs outside that folder are passed on unchanged and are not
            // copied.
            return source.takeUnless { File(source.path ?: "").canonicalPath.startsWith(dataDir) }
        }
        return try {
            // Each copy gets its own random subfolder, so two picked documents with the same
            // display name do not overwrite each other.
            val dir = File(File(context.cacheDir, "page-uploads"), UUID.randomUUID().toString())
            // If the folder cannot be created, the document is skipped rather than written
            // elsewhere.
            if (!dir.mkdirs()) return null
            val target = File(dir, queryDisplayName(context, source))
            context.contentResolver.openInputStream(source).use { input ->
                if (input == null) return null
                FileOutputStream(target).use { output -> input.copyTo(output) }
            }
            Uri.fromFile(target)
        } catch (error: Exception) {
            // Only the exception's class name is logged, not its message.
            Log.w("TelreRelGecko", "A chosen file could not be read: ${error.javaClass.simpleName}")
            null
        }
    }

    private fun queryDisplayName(context: Context, uri: Uri): String {
        var name: String? = null
        try {
            // Only the display name column is queried. A missing row, a null value or a resolver
            // exception leaves name null.
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
            )?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    name = cursor.getString(0)
                }
            }
        } catch (_: Exception) {
        }
        val fallbackName = name ?: ""
        // path separators are stripped so a pathological display name cannot escape the directory
        val leaf = fallbackName.substringAfterLast('/').substringAfterLast('\\')
            .trim().trimStart('.')
        // Some worked cases: "../secret.txt" gives "secret.txt", ".profile" gives "profile", "..."
        // gives "" and so "upload". Names longer than 200 characters are cut to their first 200.
        return leaf.ifEmpty { "upload" }.take(200)
    }

    // --- alert/confirm/prompt dialogs -----------------------------------

    override fun onAlertPrompt(session: GeckoSession, prompt: AlertPrompt): GeckoResult<PromptResponse?> {
        // With no Activity to host a dialog, the alert is dismissed at once instead of waiting.
        val context = activityProvider() ?: return GeckoResult.fromValue(prompt.dismiss())
        val result = GeckoResult<PromptResponse?>()
        AlertDialog.Builder(context)
            .setTitle(prompt.title)
            .setMessage(prompt.message)
            .setPositiveButton(android.R.string.ok) { _, _ -> completeIfPending(result, prompt) { prompt.dismiss() } }
            .setOnCancelListener { completeIfPending(result, prompt) { prompt.dismiss() } }
            .show()
        return result
    }

    override fun onAuthPrompt(session: GeckoSession, prompt: AuthPrompt): GeckoResult<PromptResponse?> {
        val context = activityProvider() ?: return GeckoResult.fromValue(prompt.dismiss())
        val result = GeckoResult<PromptResponse?>()
        // flag 8: only a password is asked for
        val passwordOnly = prompt.authOptions.flags and 8 != 0
        // The user name field starts with any name Gecko already supplied; the password field
        // always starts empty.
        val username = EditText(context).apply {
            hint = "User name"
            setText(prompt.authOptions.username ?: "")
        }
        val password = EditText(context).apply {
            hint = "Password"
            // The password variation masks the typed text.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val fields = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            if (!passwordOnly) addView(username)
            addView(password)
        }
        AlertDialog.Builder(context)
            .setTitle(prompt.title)
            .setMessage(prompt.message)
            .setView(wrapInLayout(context, fields))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                completeIfPending(result, prompt) {
                    // Only the fields actually shown are read, so in password-only mode the hidden
                    // user name field plays no part.
                    if (passwordOnly) prompt.confirm(password.text.toString())
                    else prompt.confirm(username.text.toString(), password.text.toString())
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> completeIfPending(result, prompt) { prompt.dismiss() } }
            .setOnCancelListener { completeIfPending(result, prompt) { prompt.dismiss() } }
            .show()
        return result
    }

    override fun onBeforeUnloadPrompt(session: GeckoSession, prompt: BeforeUnloadPrompt): GeckoResult<PromptResponse?> {
        return showConfirmDialog(
            prompt, "Leave this page?",
            "Changes you made may not be saved.", "Leave", "Stay",
        ) { allow -> prompt.confirm(allow) }
    }

    override fun onRepostConfirmPrompt(session: GeckoSession, prompt: RepostConfirmPrompt): GeckoResult<PromptResponse?> {
        return showConfirmDialog(
            prompt, "Send the form again?",
            "Reloading this page sends the information again.", "Send again", "Cancel",
        ) { allow -> prompt.confirm(allow) }
    }

    /**
     * The function is inline and confirm is crossinline because confirm is called from inside the
     * button and cancel lambdas.
     */
    private inline fun showConfirmDialog(
        prompt: BasePrompt, title: String, message: String,
        positive: String, negative: String,
        crossinline confirm: (AllowOrDeny) -> PromptResponse,
    ): GeckoResult<PromptResponse?> {
        // With no Activity the prompt is answered with DENY, so the page stays put and the form is
        // not sent again.
        val context = activityProvider() ?: return GeckoResult.fromValue(confirm(AllowOrDeny.DENY))
        val result = GeckoResult<PromptResponse?>()
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> completeIfPending(result, prompt) { confirm(AllowOrDeny.ALLOW) } }
            .setNegativeButton(negative) { _, _ -> completeIfPending(result, prompt) { confirm(AllowOrDeny.DENY) } }
            .setOnCancelListener { completeIfPending(result, prompt) { confirm(AllowOrDeny.DENY) } }
            .show()
        return result
    }

    override fun onButtonPrompt(session: GeckoSession, prompt: ButtonPrompt): GeckoResult<PromptResponse?> {
        val context = activityProvider() ?: return GeckoResult.fromValue(prompt.dismiss())
        val result = GeckoResult<PromptResponse?>()
        AlertDialog.Builder(context)
            .setTitle(prompt.title)
            .setMessage(prompt.message)
            .setPositiveButton(android.R.string.ok) { _, _ -> completeIfPending(result, prompt) { prompt.confirm(ButtonPrompt.Type.POSITIVE) } }
            .setNegativeButton(android.R.string.cancel) { _, _ -> completeIfPending(result, prompt) { prompt.confirm(ButtonPrompt.Type.NEGATIVE) } }
            .setOnCancelListener { completeIfPending(result, prompt) { prompt.dismiss() } }
            .show()
        return result
    }

    override fun onTextPrompt(session: GeckoSession, prompt: TextPrompt): GeckoResult<PromptResponse?> {
        val context = activityProvider() ?: return GeckoResult.fromValue(prompt.dismiss())
        val result = GeckoResult<PromptResponse?>()
        // The field starts with the page's default value, or empty when there is none.
        val input = EditText(context).apply { setText(prompt.defaultValue ?: "") }
        AlertDialog.Builder(context)
            .setTitle(prompt.title)
            .setMessage(prompt.message)
            .setView(wrapInLayout(context, input))
            .setPositiveButton(android.R.string.ok) { _, _ -> completeIfPending(result, prompt) { prompt.confirm(input.text.toString()) } }
            .setNegativeButton(android.R.string.cancel) { _, _ -> completeIfPending(result, prompt) { prompt.dismiss() } }
            .setOnCancelListener { completeIfPending(result, prompt) { prompt.dismiss() } }
            .show()
        return result
    }

    private fun wrapInLayout(context: Context, content: View): LinearLayout {
        // Twenty density-independent pixels converted to pixels. At density 2.0 this gives 40 px
        // left and right, 20 px on top and none at the bottom.
        val padding = (20 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
            addView(content)
        }
    }

    // --- date/time pickers ----------------------------------------------

    override fun onDateTimePrompt(session: GeckoSession, prompt: DateTimePrompt): GeckoResult<PromptResponse?> {
        val context = activityProvider() ?: return GeckoResult.fromValue(prompt.dismiss())
        val result = GeckoResult<PromptResponse?>()
        // One Calendar carries the starting values into the pickers. It starts at the current
        // time, and any part not parsed from the default value keeps that time.
        val calendar = Calendar.getInstance()
        val initial = prompt.defaultValue ?: ""
        if (prompt.type == DateTimePrompt.Type.TIME) {
            showTimePicker(initial, context, calendar, result, prompt, datePrefix = "")
            return result
        }
        // The pattern is anchored at the start and the day group is optional. So "2024-02-15" and
        // "2024-02" both match, while text not starting with year-month leaves today's date.
        Regex("^(\\d{4})-(\\d{2})(?:-(\\d{2}))?").find(initial)?.let { match ->
            calendar.set(Calendar.YEAR, match.groupValues[1].toInt())
            // Calendar months count from zero, so "02" becomes MONTH 1.
            calendar.set(Calendar.MONTH, match.groupValues[2].toInt() - 1)
            // The day is optional: a month value like "2024-02" opens on its first day, so today's
            // day of month (say the 30th) cannot roll the picker over into the next month.
            calendar.set(Calendar.DAY_OF_MONTH, match.groupValues[3].toIntOrNull() ?: 1)
        }
        // Week, month, date and date-time prompts all begin with this date picker; only the
        // listener's handling differs by type.
        DatePickerDialog(
            context,
            { _, year, month, day ->
                when (prompt.type) {
                    // For a month prompt the chosen day is ignored. Picking 15 March 2024 gives
                    // "2024-03".
                    DateTimePrompt.Type.MONTH -> completeIfPending(result, prompt) {
                        prompt.confirm("%04d-%02d".format(Locale.US, year, month + 1))
                    }
                    DateTimePrompt.Type.WEEK -> {
                        val iso = Calendar.getInstance().apply {
                            // Weeks start on Monday, and week 1 is the first week with at least
                            // four days in the new year, as in ISO 8601. weekYear is used instead
                            // of YEAR because 30 December 2024 falls in week 1 of 2025, so the
                            // value is "2025-W01".
                            minimalDaysInFirstWeek = 4
                            firstDayOfWeek = Calendar.MONDAY
                            set(year, month, day)
                        }
                        completeIfPending(result, prompt) {
                            prompt.confirm("%04d-W%02d".format(Locale.US, iso.weekYear, iso.get(Calendar.WEEK_OF_YEAR)))
                        }
                    }
                    DateTimePrompt.Type.DATETIME_LOCAL -> {
                        // The date becomes a prefix, and the prompt is completed only after a time
                        // is chosen. For example, 5 March 2024 then 14:30 gives
                        // "2024-03-05T14:30".
                        val datePrefix = "%04d-%02d-%02dT".format(Locale.US, year, month + 1, day)
                        showTimePicker(initial, context, calendar, result, prompt, datePrefix)
                    }
                    else -> completeIfPending(result, prompt) {
                        prompt.confirm("%04d-%02d-%02d".format(Locale.US, year, month + 1, day))
                    }
                }
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
        ).apply { setOnCancelListener { completeIfPending(result, prompt) { prompt.dismiss() } } }.show()
        return result
    }

    private fun showTimePicker(
        initial: String,
        context: Activity,
        calendar: Calendar,
        result: GeckoResult<PromptResponse?>,
        prompt: DateTimePrompt,
        datePrefix: String,
    ) {
        // For date-time values the text after 'T' is searched; a value with no 'T' is searched
        // whole. Both "2024-03-05T09:15" and "09:15" start the picker at 9:15.
        Regex("(\\d{2}):(\\d{2})").find(initial.substringAfter('T', initial))?.let {
            calendar.set(Calendar.HOUR_OF_DAY, it.groupValues[1].toInt())
            calendar.set(Calendar.MINUTE, it.groupValues[2].toInt())
        }
        TimePickerDialog(
            context,
            { _, hour, minute ->
                completeIfPending(result, prompt) {
                    // Only hours and minutes are written, with no seconds. The picker is in
                    // 24-hour mode, so the hour runs from 00 to 23.
                    prompt.confirm("%s%02d:%02d".format(Locale.US, datePrefix, hour, minute))
                }
            },
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            true,
        ).apply { setOnCancelListener { completeIfPending(result, prompt) { prompt.dismiss() } } }.show()
    }

    // --- popups ---------------------------------------------------------

    override fun onPopupPrompt(session: GeckoSession, prompt: PopupPrompt): GeckoResult<PromptResponse?> {
        // The popup's target is handed to the runtime manager; no new window is opened.
        GeckoRuntimeManager.notifyPopupBlocked(session, prompt.targetUri)
        // Every popup is refused.
        return GeckoResult.fromValue(prompt.confirm(AllowOrDeny.DENY))
    }

    // --- file picker ----------------------------------------------------

    override fun onFilePrompt(session: GeckoSession, prompt: FilePrompt): GeckoResult<PromptResponse?> {
        val activity = activityProvider() ?: return GeckoResult.fromValue(prompt.dismiss())
        // A request still waiting for the picker is dismissed.
        pendingRequest?.let { superseded ->
            completeIfPending(superseded.result, superseded.prompt) { superseded.prompt.dismiss() }
        }
        // Picked documents are copied into app cache (see handleFileResult)
        // so only file:// URIs reach Gecko.
        val rawMimeTypes = prompt.mimeTypes ?: emptyArray()
        val mimeTypes = rawMimeTypes.filter { it.contains('/') }
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Only entries that look like MIME types are used: one type is set
            // directly, several go into EXTRA_MIME_TYPES, none shows all documents.
            type = if (mimeTypes.size == 1) mimeTypes[0] else "*/*"
            if (mimeTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            }
            // With the multiple-selection extra the picker can return several documents in
            // clipData, which handleFileResult reads.
            if (prompt.type == FilePrompt.Type.MULTIPLE) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }
        return try {
            val result = GeckoResult<PromptResponse?>()
            // The request is stored before the picker starts, so handleFileResult can find it when
            // the result arrives.
            pendingRequest = PendingFileRequest(prompt, result, activity.applicationContext)
            activity.startActivityForResult(intent, REQ_FILE_UPLOAD)
            result
        } catch (error: Exception) {
            // If the picker cannot be started, the stored request is removed and the prompt is
            // dismissed at once.
            pendingRequest = null
            GeckoResult.fromValue(prompt.dismiss())
        }
    }

    // --- select menus ---------------------------------------------------

    override fun onChoicePrompt(session: GeckoSession, prompt: ChoicePrompt): GeckoResult<PromptResponse?> {
        val context = activityProvider() ?: return GeckoResult.fromValue(prompt.dismiss())
        val result = GeckoResult<PromptResponse?>()
        // Flatten the choice tree; group labels end with ':' and their items are indented.
        val flat = ArrayList<ChoicePrompt.Choice>()
        val labels = ArrayList<String>()
        fun flatten(choices: Array<ChoicePrompt.Choice>, indent: String) {
            for (choice in choices) {
                // Separators are left out completely, so they take up no row and no index.
                if (choice.separator) continue
                if (choice.items != null) {
                    // A group stays in the list as its own row with its label, followed by its
                    // children at four more spaces of indent.
                    flat.add(choice)
                    labels.add(indent + choice.label + ":")
                    flatten(choice.items, "$indent    ")
                } else {
                    flat.add(choice)
                    labels.add(indent + choice.label)
                }
            }
        }
        flatten(prompt.choices, "")

        // Group rows and disabled options can be displayed but cannot be chosen.
        fun isSelectable(index: Int) = flat[index].items == null && !flat[index].disabled
        val builder = AlertDialog.Builder(context)
        if (!prompt.title.isNullOrEmpty()) builder.setTitle(prompt.title)

        when (prompt.type) {
            ChoicePrompt.Type.MULTIPLE -> {
                // The checked array starts from each entry's selected flag and tracks the boxes
                // while the dialog is open.
                val checked = BooleanArray(flat.size) { flat[it].selected }
                builder.setMultiChoiceItems(labels.toTypedArray<CharSequence>(), checked) { dialog, which, isChecked ->
                    if (isSelectable(which)) {
                        checked[which] = isChecked
                    } else {
                        // Reset the item and re-sync the displayed checkbox.
                        checked[which] = flat[which].selected
                        (dialog as AlertDialog).listView.setItemChecked(which, flat[which].selected)
                    }
                }
                builder.setPositiveButton(android.R.string.ok) { _, _ ->
                    completeIfPending(result, prompt) {
                        // Only rows that are both checked and selectable are sent, so group and
                        // disabled rows never reach Gecko.
                        prompt.confirm(flat.filterIndexed { i, _ -> checked[i] && isSelectable(i) }.toTypedArray())
                    }
                }
                builder.setNegativeButton(android.R.string.cancel) { _, _ -> completeIfPending(result, prompt) { prompt.dismiss() } }
            }
            else -> { // SINGLE, and MENU presents the same picker
                // If nothing is selected this is -1, and the list opens with no row checked.
                val checkedIndex = flat.indexOfFirst { it.selected }
                builder.setSingleChoiceItems(labels.toTypedArray<CharSequence>(), checkedIndex) { dialog, which ->
                    if (isSelectable(which)) {
                        // A tap on a selectable row answers the prompt at once; there is no OK
                        // button in this mode.
                        completeIfPending(result, prompt) { prompt.confirm(flat[which]) }
                        dialog.dismiss()
                    } else if (checkedIndex >= 0) {
                        // AlertDialog auto-checks the clicked item; snap back.
                        (dialog as AlertDialog).listView.setItemChecked(checkedIndex, true)
                    }
                }
            }
        }
        // The cancel listener applies to every choice type, so back or an outside tap dismisses
        // the prompt.
        builder.setOnCancelListener { completeIfPending(result, prompt) { prompt.dismiss() } }
            .show()
        return result
    }
}
