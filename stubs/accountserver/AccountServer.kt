// Stand-in for the provider's account server (subscription and expiry check): it always refuses.
package accountserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object AccountServer {
	fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
		reply("/check") { "No active subscription for ${it["username"]} on ${it["network"]}" }
		reply("/expiry") { "expired" }
		start()
	}

	private fun HttpServer.reply(path: String, answer: (Map<String, String>) -> String) = createContext(path) { exchange ->
		val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
		val bytes = answer(query).toByteArray()
		exchange.sendResponseHeaders(200, bytes.size.toLong())
		exchange.responseBody.use { it.write(bytes) }
	}
}
