// Stand-in for the app's backend API (every host it calls, routed by path): a small server working on in-memory state seeded from seed.json.
package backend

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

typealias Row = MutableMap<String, String>

class Seed {
    var min_version = "1"
    var news = mutableListOf<String>()
    var services = mutableListOf<Row>()
    var privilege = mutableMapOf<String, MutableList<Row>>()
    var users = mutableListOf<Row>()
    var operators = mutableMapOf<String, MutableList<Row>>()
    var circles = mutableListOf<Row>()
    var series = mutableListOf<Row>()
    var offers = mutableListOf<Row>()
    var bills = mutableListOf<Row>()
    var qr = mutableListOf<Row>()
    var banks = mutableListOf<Row>()
    var branches = mutableListOf<Row>()
    var recharges = mutableListOf<Row>()
    var funds = mutableListOf<Row>()
    var tickets = mutableListOf<Row>()
}

class Text(val type: String, val body: String)

object BackendServer {
    private val gson = GsonBuilder().serializeNulls().create()
    private val lock = Any()
    private lateinit var db: Seed

    private val USER_KEYS = listOf(
        "role", "brand_parent", "created_at", "threshold", "password", "activation_key", "pin", "balance",
        "updated_at", "id", "api", "remember_token", "brand", "email", "image", "address", "package",
        "security_pin", "mobile", "otp", "shop_name", "created_by", "tocken", "social_id", "isnewpassword",
        "name", "verification_code", "username", "status"
    )
    private val RECHARGE_KEYS = listOf(
        "number", "transaction_id", "amount", "previous_balance", "after_balance", "brand_previous_balance",
        "brand_after_balance", "operator_transaction_id", "status", "created_at", "operator", "service",
        "actual_amount", "brand_actual_cost"
    )
    private val SERVICE = mapOf("prepaid" to "1", "postpaid" to "2", "dth" to "4", "eb" to "9")
    private val DTH_TYPES = mapOf("2" to "Pack change", "3" to "Add-on", "4" to "Refresh", "5" to "Customer info")
    private const val PAGE = 20

    /** While set, every request gets an empty 503 reply, as when the server cannot be reached. */
    @Volatile var down = false

    fun start() {
        synchronized(System.getProperties()) {
            if (System.getProperty("backend.started") != null) return
            db = gson.fromJson(File(System.getProperty("backend.seed", "stubs/backend/seed.json")).readText(), Seed::class.java)
            db.recharges.sortByDescending { it["created_at"] }
            db.funds.sortByDescending { it["created_at"] }
            var failure: Throwable? = null
            val starter = Thread { try { listen() } catch (e: Throwable) { failure = e } }
            starter.isDaemon = true
            starter.start()
            starter.join()
            failure?.let { throw it }
            System.setProperty("backend.started", "true")
        }
    }

    private fun listen() {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("backend.keystore", "target/stub-net/server.p12")).inputStream().use { keyStore.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        val executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(ssl)
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0)
        for (server in listOf(https, http)) {
            server.createContext("/") { serve(it) }
            server.executor = executor
            server.start()
        }
    }

    private fun form(s: String?): Map<String, String> =
        (s ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            val k = if (i < 0) it else it.substring(0, i)
            URLDecoder.decode(k, "UTF-8") to (if (i < 0) "" else URLDecoder.decode(it.substring(i + 1), "UTF-8"))
        }

    private fun serve(ex: HttpExchange) {
        if (down) return ex.sendResponseHeaders(503, -1).also { ex.close() }
        val reply: Any = try {
            val query = form(ex.requestURI.rawQuery)
            val body = form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val path = ex.requestURI.path
            val token = ex.requestHeaders.getFirst("token") ?: query["token"]
            synchronized(lock) { route(path.removePrefix("/api/").trim('/'), path, query + body, body, token) }
        } catch (e: Exception) {
            mapOf("error" to true, "message" to "Server error: $e")
        }
        val text = if (reply is Text) reply else Text("application/json; charset=utf-8", gson.toJson(reply))
        val bytes = text.body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", text.type)
        ex.sendResponseHeaders(if (reply == NOT_FOUND) 404 else 200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private val NOT_FOUND = mapOf("error" to true, "message" to "Not found")

    private fun error(message: String) = mapOf("error" to true, "message" to message)

    private fun route(name: String, path: String, p: Map<String, String>, body: Map<String, String>, token: String?): Any {
        if (name == "login") return login(p)
        if (name == "mt/find_ifsc") return ifscPage(p["bank"].orEmpty())
        val me = db.users.find { !token.isNullOrEmpty() && it["tocken"] == token }
            ?: return error("Session expired, please login again")
        if (me["status"] != "1") return error("Your account is inactive")
        return when (name) {
            "dashboard" -> mapOf("error" to false) + totals(mine(me)) +
                mapOf("user" to userJson(me), "news" to news(), "verified" to verified(me)) + lists(me)
            "ajax/update/check" -> mapOf(
                "error" to false, "update" to ((p["version"]?.toIntOrNull() ?: 0) < db.min_version.toInt()),
                "verified" to verified(me), "news" to news()
            )
            "verify/success" -> verifyMobile(me, p)
            "ajax/number/verify" -> numberInfo(p["number"].orEmpty())
            "ajax/offers" -> mapOf("error" to false) + offers(p["operator"].orEmpty(), p["circle"].orEmpty())
            "recharge/prepaid", "recharge/postpaid", "recharge/dth", "recharge/eb" -> recharge(me, name.substringAfter('/'), p)
            "recharge/bill_detail" -> billDetail(p)
            "transaction/rechargehistory" -> rechargeHistory(me, p, path)
            "fund/transfer", "fund/received" -> fundHistory(me, p, path, name == "fund/transfer")
            "user/list" -> mapOf("users" to agents(me).map { userJson(it) })
            "user/signup" -> signup(me, p)
            "user/status/update" -> statusUpdate(me, p)
            "user/get/name" -> Text("text/plain; charset=utf-8", user(p["parent"])?.get("name").orEmpty())
            "fund/deposit" -> deposit(me, p)
            "ticket/new" -> ticket(me, p)
            "qr/check" -> qrCheck(me, body["token"].orEmpty())
            else -> NOT_FOUND
        }
    }


    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    private fun money(x: BigDecimal) = x.setScale(2, RoundingMode.HALF_UP).toPlainString()
    private fun dec(s: String?) = s?.trim()?.toBigDecimalOrNull()
    private fun user(id: String?) = db.users.find { it["id"] == id }
    private fun verified(u: Row) = if (u["verified"] == "1") 1 else 0
    private fun news() = db.news.map { mapOf("news" to it) }
    private fun userJson(u: Row) = USER_KEYS.associateWith { if (it == "password") "" else u[it].orEmpty() }
    private fun mine(u: Row) = db.recharges.filter { it["user"] == u["id"] }

    private fun agents(u: Row) = db.users.filter { it["id"] != u["id"] && (u["role"] == "1" || it["created_by"] == u["id"]) }

    private fun lists(u: Row) = mapOf(
        "prepaid" to db.operators["prepaid"], "postpaid" to db.operators["postpaid"], "dth" to db.operators["dth"],
        "eb" to db.operators["eb"], "circle" to db.circles, "service" to db.services,
        "privilege" to (db.privilege[u["role"]] ?: emptyList<Row>())
    )

    private fun totals(rows: List<Row>): Map<String, Any> {
        val out = LinkedHashMap<String, Any>()
        for (s in listOf("SUCCESS", "PENDING", "FAILURE", "REFUNDED")) {
            val of = rows.filter { it["status"] == s }
            out[s.lowercase()] = money(of.fold(BigDecimal.ZERO) { a, r -> a + (dec(r["amount"]) ?: BigDecimal.ZERO) })
            out[s.lowercase() + "_count"] = of.size
        }
        return out
    }

    private fun inDates(rows: List<Row>, p: Map<String, String>): List<Row> {
        fun day(s: String?) = try {
            if (s.isNullOrBlank()) null
            else SimpleDateFormat("yyyy-MM-dd").format(SimpleDateFormat("d-M-yyyy").apply { isLenient = false }.parse(s.trim()))
        } catch (e: Exception) { null }
        val from = day(p["from"]); val to = day(p["to"])
        return rows.filter { r ->
            val d = r["created_at"].orEmpty().take(10)
            (from == null || d >= from) && (to == null || d <= to)
        }
    }

    private fun page(rows: List<Any>, p: Map<String, String>, path: String): Map<String, Any?> {
        val n = (p["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return mapOf(
            "total" to rows.size,
            "next_page_url" to if (n * PAGE < rows.size) "$path?page=${n + 1}" else null,
            "data" to rows.drop((n - 1) * PAGE).take(PAGE)
        )
    }

    private fun nameList(u: Row) = agents(u).map { mapOf("id" to it["id"], "name" to it["name"]) }


    private fun login(p: Map<String, String>): Map<String, Any?> {
        val u = db.users.find { it["username"].equals(p["username"]?.trim(), true) && it["password"] == p["password"] }
            ?: return error("Invalid username or password")
        if (u["status"] != "1") return error("Your account is inactive, please contact your distributor")
        if (u["tocken"].isNullOrEmpty()) u["tocken"] = "tok-" + UUID.randomUUID()
        return mapOf("error" to false, "user" to userJson(u)) + lists(u)
    }

    private fun verifyMobile(me: Row, p: Map<String, String>): Map<String, Any> {
        if (p["mobile"].isNullOrBlank() || p["id_token"].isNullOrBlank())
            return mapOf("error" to false, "status" to "failure", "message" to "Mobile verification was not completed")
        me["verified"] = "1"
        me["updated_at"] = now()
        return mapOf("error" to false, "status" to "success", "message" to "Mobile number ${p["mobile"]} verified")
    }

    private fun numberInfo(number: String): Map<String, Any?> {
        val s = db.series.find { number.startsWith(it["prefix"].orEmpty()) }
        val op = db.operators["prepaid"]!!.find { it["operator_code"] == s?.get("operator") }
        val circle = db.circles.find { it["circle_code"] == s?.get("circle") }
        return mapOf("error" to false, "circle" to circle, "operator" to op) +
            offers(op?.get("operator_code").orEmpty(), circle?.get("circle_code").orEmpty())
    }

    private fun offers(operator: String, circle: String): Map<String, Any> {
        val list = db.offers.filter {
            it["operator"] == operator && (circle.isEmpty() || it["circle"] == circle || it["circle"].isNullOrEmpty())
        }
        return mapOf(
            "offer" to list.map { o -> listOf("description", "description_1", "amount", "validity", "type").associateWith { o[it].orEmpty() } },
            "tabs" to list.map { it["type"] }.distinct().map { mapOf("type" to it) }
        )
    }

    private fun recharge(me: Row, kind: String, p: Map<String, String>): Map<String, Any?> {
        val op = db.operators[kind]!!.find { it["operator_code"] == p["operator"] }
        val number = p["number"].orEmpty().trim()
        val utility = kind == "dth" && !p["type"].isNullOrBlank()
        val amount = dec(p["amount"]) ?: if (utility) BigDecimal.ZERO else null
        val lengths = mapOf("prepaid" to 10..10, "postpaid" to 10..10, "dth" to 7..20, "eb" to 5..20)
        val invalid = when {
            op == null -> "Please select a valid operator"
            kind == "prepaid" && db.circles.none { it["circle_code"] == p["circle"] } -> "Please select a valid circle"
            number.length !in lengths[kind]!! -> "Please enter a valid number"
            utility && p["type"] !in DTH_TYPES -> "Please select a valid request type"
            amount == null || (!utility && amount.signum() <= 0) -> "Please enter a valid amount"
            else -> null
        }
        if (invalid != null) return mapOf("error" to false, "status" to "FAILURE", "message" to invalid, "user" to userJson(me))
        amount!!
        val before = dec(me["balance"]) ?: BigDecimal.ZERO
        val status = when {
            before < amount -> "FAILURE"
            !utility && amount.setScale(0, RoundingMode.DOWN).toPlainString().endsWith("7") -> "PENDING"
            else -> "SUCCESS"
        }
        val charged = if (status == "FAILURE") BigDecimal.ZERO else amount
        val after = before - charged
        me["balance"] = money(after)
        val id = "RC" + (100001 + db.recharges.size)
        val ref = if (status == "SUCCESS") "OP" + id.drop(2) else ""
        db.recharges.add(0, mutableMapOf(
            "transaction_id" to id, "user" to me["id"]!!, "number" to number, "operator" to op!!["id"]!!,
            "service" to SERVICE[kind]!!, "amount" to money(amount), "actual_amount" to money(charged), "status" to status,
            "previous_balance" to money(before), "after_balance" to money(after), "operator_transaction_id" to ref,
            "created_at" to now()
        ))
        if (kind == "eb" && status == "SUCCESS") db.bills.find { it["operator"] == op["operator_code"] && it["number"] == number }?.let {
            it["amount"] = money((dec(it["amount"])!! - amount).max(BigDecimal.ZERO)).removeSuffix(".00")
        }
        val what = if (utility) "${op["operator"]} ${DTH_TYPES[p["type"]]} request for $number" else "Recharge of Rs ${money(amount)} for $number"
        val message = when (status) {
            "SUCCESS" -> if (utility) "$what submitted, Ref: $ref" else "$what successful, Ref: $ref"
            "PENDING" -> "$what is pending, Txn: $id"
            else -> "$what failed: insufficient balance (Rs ${money(before)})"
        }
        return mapOf("error" to false, "status" to status, "message" to message, "user" to userJson(me))
    }

    private fun billDetail(p: Map<String, String>): Map<String, Any> {
        val number = p["number"].orEmpty().trim()
        val bill = db.bills.find { it["operator"] == p["operator"] && it["number"] == number }
            ?: return mapOf("error" to false, "title" to "Bill not found", "message" to "No bill found for consumer number $number")
        if ((dec(bill["amount"]) ?: BigDecimal.ZERO).signum() == 0)
            return mapOf("error" to false, "title" to "No dues", "message" to "${bill["name"]} has no bill due")
        return mapOf(
            "error" to false, "title" to "Bill details", "amount" to bill["amount"]!!, "disable" to true,
            "message" to "Consumer: ${bill["name"]}\nAmount due: Rs ${bill["amount"]}\nDue date: ${bill["due_date"]}"
        )
    }

    private fun rechargeHistory(me: Row, p: Map<String, String>, path: String): Map<String, Any?> {
        val status = p["status"].orEmpty().trim()
        val number = p["number"].orEmpty().trim()
        // no from/to means today, as the app's filter fields then show
        val today = SimpleDateFormat("d-M-yyyy").format(Date())
        val dated = if (p["from"].isNullOrBlank() && p["to"].isNullOrBlank()) p + mapOf("from" to today, "to" to today) else p
        val rows = inDates(mine(me), dated).filter {
            (status.isEmpty() || it["status"].equals(status, true)) && it["number"].orEmpty().contains(number)
        }
        val data = rows.map { r ->
            RECHARGE_KEYS.associateWith { k ->
                when (k) {
                    "brand_previous_balance" -> r["previous_balance"]
                    "brand_after_balance" -> r["after_balance"]
                    "brand_actual_cost" -> r["actual_amount"]
                    else -> r[k]
                }.orEmpty()
            }
        }
        return totals(rows) + mapOf("users" to nameList(me), "RechargeHistory" to page(data, p, path))
    }

    private fun fundHistory(me: Row, p: Map<String, String>, path: String, transfer: Boolean): Map<String, Any?> {
        val rows = inDates(db.funds.filter { it[if (transfer) "from" else "to"] == me["id"] }, p)
        val side = if (transfer) "from" else "to"
        val data = rows.map { f ->
            val other = if (transfer) user(f["to"]) else user(f["from"])
            mapOf(
                "transaction_id" to f["transaction_id"], "amount" to f["amount"], "previous_balance" to f["${side}_prev"],
                "after_balance" to f["${side}_after"], "status" to "SUCCESS", "created_at" to f["created_at"],
                "description" to (if (transfer) "Transferred to " else "Received from ") + other?.get("name").orEmpty(),
                "received_from" to if (transfer) other?.get("name").orEmpty() else f["from"], "user" to f["to"]
            )
        }
        return mapOf("users" to nameList(me), "transactions" to page(data, p, path))
    }

    private fun signup(me: Row, p: Map<String, String>): Map<String, Any> {
        fun fail(m: String) = mapOf("error" to false, "status" to "FAILURE", "message" to m)
        val f = listOf("name", "email", "mobile", "username", "password").associateWith { p[it].orEmpty().trim() }
        if (me["role"] == "4") return fail("Your account cannot create users")
        if (f["name"]!!.isEmpty() || f["username"]!!.isEmpty() || f["password"]!!.isEmpty()) return fail("Name, username and password are required")
        if (db.users.any { it["username"].equals(f["username"], true) }) return fail("Username ${f["username"]} is already taken")
        val id = ((db.users.maxOf { it["id"]!!.toInt() }) + 1).toString()
        db.users.add((f + mapOf(
            "id" to id, "role" to p["role"].orEmpty().ifBlank { "2" }, "status" to "1", "verified" to "0", "balance" to "0.00",
            "created_by" to me["id"]!!, "tocken" to "tok-" + UUID.randomUUID(), "created_at" to now(), "updated_at" to now()
        )).toMutableMap())
        return mapOf("error" to false, "status" to "SUCCESS", "message" to "User ${f["username"]} created")
    }

    private fun statusUpdate(me: Row, p: Map<String, String>): Map<String, Any> {
        val u = agents(me).find { it["id"] == p["user"] } ?: return error("User not found")
        val status = p["status"]
        if (status != "0" && status != "1") return error("Invalid status")
        u["status"] = status
        u["updated_at"] = now()
        return mapOf("error" to false, "message" to "${u["name"]} is now ${if (status == "1") "active" else "inactive"}")
    }

    private fun deposit(me: Row, p: Map<String, String>): Map<String, Any> {
        fun fail(m: String) = mapOf("error" to false, "status" to "FAILURE", "message" to m, "user" to userJson(me))
        val to = agents(me).find { it["id"] == p["user"] } ?: return fail("User not found")
        val amount = dec(p["amount"])?.takeIf { it.signum() > 0 } ?: return fail("Please enter a valid amount")
        val mine = dec(me["balance"]) ?: BigDecimal.ZERO
        if (mine < amount) return fail("Insufficient balance (Rs ${money(mine)})")
        val theirs = dec(to["balance"]) ?: BigDecimal.ZERO
        me["balance"] = money(mine - amount)
        to["balance"] = money(theirs + amount)
        db.funds.add(0, mutableMapOf(
            "transaction_id" to "FT" + (500001 + db.funds.size), "from" to me["id"]!!, "to" to to["id"]!!,
            "amount" to money(amount), "from_prev" to money(mine), "from_after" to me["balance"]!!,
            "to_prev" to money(theirs), "to_after" to to["balance"]!!, "created_at" to now()
        ))
        return mapOf("error" to false, "status" to "SUCCESS", "message" to "Rs ${money(amount)} transferred to ${to["name"]}", "user" to userJson(me))
    }

    private fun ticket(me: Row, p: Map<String, String>): Map<String, Any> {
        fun fail(m: String) = mapOf("error" to false, "status" to "failure", "message" to m)
        val txn = p["transaction_id"].orEmpty()
        if (p["description"].isNullOrBlank()) return fail("Please describe the complaint")
        if (mine(me).none { it["transaction_id"] == txn }) return fail("Transaction $txn not found in your recharges")
        if (db.tickets.any { it["transaction_id"] == txn }) return fail("A complaint for $txn is already open")
        val id = "TK" + (1001 + db.tickets.size)
        db.tickets.add(mutableMapOf("id" to id, "transaction_id" to txn, "user" to me["id"]!!, "description" to p["description"]!!, "created_at" to now()))
        return mapOf("error" to false, "status" to "success", "message" to "Complaint registered, ticket $id")
    }

    private fun qrCheck(me: Row, code: String): Map<String, Any> {
        val qr = db.qr.find { it["code"] == code.trim() }
        val (status, message) = when {
            qr == null -> "FAILURE" to "Invalid QR code"
            qr["used_by"].orEmpty().isNotEmpty() -> "FAILURE" to "QR code ${qr["code"]} was already used"
            else -> { qr["used_by"] = me["id"]!!; "SUCCESS" to "QR code ${qr["code"]} accepted" }
        }
        return mapOf("error" to false, "status" to status, "message" to message)
    }

    private fun ifscPage(bank: String): Text {
        val banks = db.banks.filter { bank.isBlank() || it["code"].equals(bank.trim(), true) || it["bank"].orEmpty().contains(bank.trim(), true) }
        val html = StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>")
        if (banks.isEmpty()) html.append("<p>No bank matches ").append(bank.replace("<", "&lt;")).append("</p>")
        for (b in banks) {
            html.append("<h3>").append(b["bank"]).append("</h3><ul>")
            for (br in db.branches.filter { it["bank"] == b["code"] })
                html.append("<li><a href=\"#\" onclick=\"Android.passIFSC('${br["ifsc"]}');return false;\">")
                    .append(br["branch"]).append(" - ").append(br["ifsc"]).append("</a></li>")
            html.append("</ul>")
        }
        return Text("text/html; charset=utf-8", html.append("</body></html>").toString())
    }
}

fun main() {
    BackendServer.start()
    println("backend stand-in listening on 127.0.0.1:443 (https) and :80 (http)")
    Thread.currentThread().join()
}
