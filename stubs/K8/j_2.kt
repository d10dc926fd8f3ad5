// Stand-in for Expo modules' activity result payload (K8.j_2): e() request code, f() result code,
// d() data.
package K8

import android.content.Intent

class j_2(
    private val requestCode: Int,
    private val resultCode: Int,
    private val data: Intent?,
) {
  fun e(): Int = requestCode

  fun f(): Int = resultCode

  fun d(): Intent? = data
}
