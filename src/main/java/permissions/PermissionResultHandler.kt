/*
 * Completes the pending Flutter result for permission requests made with code 1001, answering true
 * only when the first grant result is granted. A caller must set pendingResult before the request;
 * it is cleared after one answer, so repeated callbacks return false and are left for other
 * listeners.
 */
package permissions

import android.app.Activity
import android.content.pm.PackageManager
import channel.callbacks.ResultSuccessFunction
import io.flutter.plugin.common.PluginRegistry

/**
 * Nhận kết quả `onRequestPermissionsResult` trên Activity rồi resolve [ResultSuccessFunction].
 */
class PermissionResultHandler : PluginRegistry.RequestPermissionsResultListener {
  var pendingResult: ResultSuccessFunction? = null
  var activity: Activity? = null

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ): Boolean {
    if (requestCode != REQUEST_CODE) return false
    val pending = pendingResult ?: return false
    // An empty grantResults array, as when the request is cancelled, answers false.
    val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
    pending.result.success(granted)
    pendingResult = null
    return true
  }
}

private const val REQUEST_CODE = 1001
