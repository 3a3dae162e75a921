// Stand-in for the SDK's API server (an ad service) on 127.0.0.1: /events keeps what it is sent,
// /init echoes its query and the time.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class ApiServerStub {
    val events = java.util.Vector<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            if (uri.path == "/events") events += exchange.requestBody.reader().readText()
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("""{"query":"${uri.rawQuery}","time":${System.currentTimeMillis()}}""".toByteArray()) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
