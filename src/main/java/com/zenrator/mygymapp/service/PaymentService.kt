package com.zenrator.mygymapp.service

import com.zenrator.mygymapp.db.Database
import com.zenrator.mygymapp.model.Client
import com.zenrator.mygymapp.model.Payment
import java.sql.Statement
import java.time.LocalDate
import java.time.YearMonth

object PaymentService {

    /** Registra un pago nuevo. */
    fun registerPayment(
        clientId: Long,
        amount: Double,
        paidForMonth: String,          // "YYYY-MM"
        paymentMethod: String = "efectivo"
    ): Long {
        val sql = """
            INSERT INTO payments (client_id, amount, paid_for_month, payment_method)
            VALUES (?, ?, ?, ?)
        """.trimIndent()

        // RETURN_GENERATED_KEYS lets the new row id be read back; -1 is returned if the driver
        // yields no key row.
        return Database.connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { stmt ->
            stmt.setLong(1, clientId)
            stmt.setDouble(2, amount)
            stmt.setString(3, paidForMonth)
            stmt.setString(4, paymentMethod)
            stmt.executeUpdate()
            val rs = stmt.generatedKeys
            if (rs.next()) rs.getLong(1) else -1L
        }
    }

    /** Devuelve true si el cliente ya pagó el mes actual. */
    fun hasPaidThisMonth(clientId: Long): Boolean {
        // YearMonth prints as zero-padded "yyyy-MM" (month 3 becomes "03"), so it must match
        // paid_for_month exactly for the equality below to find the row.
        val currentMonth = YearMonth.now().toString() // "YYYY-MM"
        val sql = "SELECT COUNT(*) FROM payments WHERE client_id = ? AND paid_for_month = ?"

        return Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setLong(1, clientId)
            stmt.setString(2, currentMonth)
            val rs = stmt.executeQuery()
            rs.next() && rs.getInt(1) > 0
        }
    }

    /**
     * Determina el estado de pago de un cliente en este momento:
     * - AL_DIA     : ya pagó el mes corriente
     * - POR_COBRAR : hoy es su día de pago y aún no pagó
     * - ATRASADO   : ya pasó su día de pago este mes y sigue sin pagar
     * - INACTIVE   : cliente inactivo
     */
    enum class PaymentStatus { AL_DIA, POR_COBRAR, ATRASADO, INACTIVE }

    /**
     * Order matters: inactive clients skip the query entirely, and a payment for the month wins
     * over any day comparison. [today] is the day compared with the payment day.
     */
    fun paymentStatus(client: Client, today: LocalDate = LocalDate.now()): PaymentStatus {
        if (!client.active) return PaymentStatus.INACTIVE

        if (hasPaidThisMonth(client.id)) return PaymentStatus.AL_DIA

        // A payment day past the month's end (31 in a 30-day month) falls on its last day.
        val payDay = minOf(client.paymentDay, today.lengthOfMonth())

        // Only the day of month is compared. With paymentDay 10: day 10 gives POR_COBRAR, days 11
        // and later give ATRASADO, days 1–9 give AL_DIA.
        return when {
            today.dayOfMonth == payDay       -> PaymentStatus.POR_COBRAR   // hoy tiene que pagar
            today.dayOfMonth > payDay        -> PaymentStatus.ATRASADO     // ya se le pasó el día
            else                             -> PaymentStatus.AL_DIA       // aún no le toca
        }
    }

    /** Lista todos los clientes que tienen algo que cobrar hoy o están atrasados. */
    fun clientsToCollect(): List<Pair<Client, PaymentStatus>> {
        // Only active clients are fetched, so INACTIVE never reaches the filter. Each client costs
        // one payments query.
        return ClientService.findAllActive()
            .map { it to paymentStatus(it) }
            .filter { (_, status) -> status == PaymentStatus.POR_COBRAR || status == PaymentStatus.ATRASADO }
    }

    /** Rango de meses para el selector del dashboard, a partir de los primeros meses registrados en cada tabla. */
    fun monthRange(): Pair<YearMonth?, YearMonth?> {
        // Each inner SELECT gives one table's earliest month, or NULL when that table is empty.
        // The outer MIN/MAX ignore NULLs, and strftime brings timestamps to "YYYY-MM" so all three
        // compare as strings.
        val sql = """
            SELECT MIN(m), MAX(m) FROM (
                SELECT MIN(paid_for_month) AS m FROM payments
                UNION ALL
                SELECT MIN(strftime('%Y-%m', sold_at)) FROM product_sales
                UNION ALL
                SELECT MIN(strftime('%Y-%m', check_in_date)) FROM attendances
            )
        """.trimIndent()
        return Database.connection.prepareStatement(sql).use { stmt ->
            val rs = stmt.executeQuery()
            // The aggregate always returns one row. This return leaves monthRange itself, and use
            // still closes the statement.
            if (!rs.next()) return null to null
            // YearMonth.parse accepts only "yyyy-MM". Any other stored format throws
            // DateTimeParseException.
            val first = rs.getString(1)?.let { YearMonth.parse(it) }
            val last  = rs.getString(2)?.let { YearMonth.parse(it) }
            first to last
        }
    }

    /**
     * Sums by the month paid for, not by payment date. COALESCE turns a month with no payments
     * into 0 instead of NULL.
     */
    fun monthlyIncome(month: String): Double {
        val sql = "SELECT COALESCE(SUM(amount), 0) FROM payments WHERE paid_for_month = ?"
        return Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setString(1, month)
            val rs = stmt.executeQuery()
            if (rs.next()) rs.getDouble(1) else 0.0
        }
    }

    /** Historial de pagos de un cliente ordenado por mes descendente. */
    fun paymentsForClient(clientId: Long): List<Payment> {
        // Zero-padded "YYYY-MM" strings sort chronologically, so DESC lists the newest month
        // first.
        val sql = "SELECT * FROM payments WHERE client_id = ? ORDER BY paid_for_month DESC"
        return Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setLong(1, clientId)
            val rs = stmt.executeQuery()
            val list = mutableListOf<Payment>()
            while (rs.next()) {
                list += Payment(
                    id            = rs.getLong("id"),
                    clientId      = rs.getLong("client_id"),
                    amount        = rs.getDouble("amount"),
                    paidForMonth  = rs.getString("paid_for_month"),
                    paymentMethod = rs.getString("payment_method"),
                    paidAt        = rs.getString("paid_at")
                )
            }
            list
        }
    }
}
