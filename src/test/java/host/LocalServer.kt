// Test side: answers that the local HTTP servers of several tests share.
package host

import com.sun.net.httpserver.HttpServer

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Sends the first half of a two-part body at once, and the second only once [release] opens. */
fun HttpServer.holdBack(path: String, part: ByteArray, release: CountDownLatch) {
  createContext(path) {
    it.sendResponseHeaders(200, 2L * part.size)
    it.responseBody.write(part)
    it.responseBody.flush()
    release.await(10, TimeUnit.SECONDS)
    it.responseBody.write(part)
    it.close()
  }
}

/** Answers 404 with no body. */
fun HttpServer.notFound(path: String) {
  createContext(path) {
    it.sendResponseHeaders(404, -1)
    it.close()
  }
}
