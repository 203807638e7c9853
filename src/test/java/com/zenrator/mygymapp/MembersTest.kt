/*
 * Exercises the client, payment and membership type services, resetting the database before each
 * test. It covers client create, edit and activation with a fingerprint, and how payment status
 * follows a month's recorded payment and the payment day. It also covers the order of payment
 * history and the split between active and all membership types.
 */
package com.zenrator.mygymapp

import com.zenrator.mygymapp.model.Client
import com.zenrator.mygymapp.model.MembershipType
import com.zenrator.mygymapp.service.ClientService
import com.zenrator.mygymapp.service.MembershipTypeService
import com.zenrator.mygymapp.service.PaymentService
import com.zenrator.mygymapp.service.PaymentService.PaymentStatus.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.time.LocalDate
import java.time.YearMonth

class MembersTest {
    @BeforeEach
    fun reset() = TestDb.reset()

    /**
     * Reloads the created client through findById because paymentStatus takes a Client, not an id.
     */
    private fun client(paymentDay: Int, active: Boolean = true) =
        ClientService.findById(TestDb.client(paymentDay = paymentDay, active = active))!!

    @Test
    fun `clients are created, edited, deactivated, activated and given a fingerprint`() {
        val monthly = MembershipTypeService.findAllActive().first { it.name == "Mensualidad" }.id
        // A registration on 31 March gives payment day 31 through Client.paymentDayFrom, as
        // checked below.
        val id = ClientService.create(Client(name = "Ana", registrationDate = LocalDate.of(2026, 3, 31),
            paymentDay = Client.paymentDayFrom(LocalDate.of(2026, 3, 31)), membershipTypeId = monthly))
        assertEquals(31, ClientService.findById(id)!!.paymentDay)
        assertEquals(monthly, ClientService.findById(id)!!.membershipTypeId)

        // The Client built here sets no membershipTypeId, so after update the stored type reads
        // back as null.
        ClientService.update(Client(id = id, name = "Ana María", registrationDate = LocalDate.of(2026, 4, 2), paymentDay = 2))
        val edited = ClientService.findById(id)!!
        // Date and number are compared as strings, so a single list assertion covers all three
        // fields.
        assertEquals(listOf("Ana María", "2026-04-02", "2"), listOf(edited.name, "${edited.registrationDate}", "${edited.paymentDay}"))
        assertNull(edited.membershipTypeId)

        ClientService.deactivate(id)
        assertFalse(ClientService.findById(id)!!.active)
        // A deactivated client drops out of findAllActive, and activate brings back exactly this
        // id.
        assertTrue(ClientService.findAllActive().isEmpty())
        ClientService.activate(id)
        assertEquals(listOf(id), ClientService.findAllActive().map { it.id })

        ClientService.updateFingerprint(id, byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), ClientService.findById(id)!!.fingerprintData)
    }

    @Test
    fun `payment status follows the month's payment and the payment day`() {
        val paid = client(1)
        // A payment for last month alone does not make the status AL_DIA. The month is passed as
        // YearMonth text, for example "2026-04".
        PaymentService.registerPayment(paid.id, 350.0, YearMonth.now().minusMonths(1).toString())
        assertNotEquals(AL_DIA, PaymentService.paymentStatus(paid))
        PaymentService.registerPayment(paid.id, 350.0, YearMonth.now().toString())
        assertEquals(AL_DIA, PaymentService.paymentStatus(paid))
        // A client created inactive reports INACTIVE.
        assertEquals(INACTIVE, PaymentService.paymentStatus(client(1, active = false)))

        val fifteenth = client(15)
        // With payment day 15 and no payment for February 2027, the 14th is AL_DIA, the 15th
        // itself is POR_COBRAR and the 16th is ATRASADO.
        assertEquals(POR_COBRAR, PaymentService.paymentStatus(fifteenth, LocalDate.of(2027, 2, 15)))
        assertEquals(ATRASADO, PaymentService.paymentStatus(fifteenth, LocalDate.of(2027, 2, 16)))
        assertEquals(AL_DIA, PaymentService.paymentStatus(fifteenth, LocalDate.of(2027, 2, 14)))

        val thirtyFirst = client(31)
        // With payment day 31, the test expects the last day of a shorter month to act as the
        // payment day. So 27 February 2027 is AL_DIA, while 28 February and 30 April are
        // POR_COBRAR.
        assertEquals(AL_DIA, PaymentService.paymentStatus(thirtyFirst, LocalDate.of(2027, 2, 27)))
        assertEquals(POR_COBRAR, PaymentService.paymentStatus(thirtyFirst, LocalDate.of(2027, 2, 28)))
        assertEquals(POR_COBRAR, PaymentService.paymentStatus(thirtyFirst, LocalDate.of(2027, 4, 30)))
    }

    @Test
    fun `payments are listed newest month first`() {
        val ana = client(5)
        // Months are registered out of order. Another client's payment for 2027-01 is added too,
        // so the history must both sort newest first and keep only this client.
        PaymentService.registerPayment(ana.id, 350.0, "2026-10")
        PaymentService.registerPayment(ana.id, 300.0, "2026-12", "tarjeta")
        PaymentService.registerPayment(ana.id, 350.0, "2026-11")
        PaymentService.registerPayment(client(5).id, 50.0, "2027-01")
        val history = PaymentService.paymentsForClient(ana.id)
        assertEquals(listOf("2026-12", "2026-11", "2026-10"), history.map { it.paidForMonth })
        // The newest entry keeps its own amount of 300 and the method "tarjeta". The other calls
        // omit the method argument.
        assertEquals(listOf(300.0, "tarjeta"), listOf(history[0].amount, history[0].paymentMethod))
    }

    @Test
    fun `a deactivated membership type leaves the active list but is still found`() {
        // A fresh database already holds the active types "Mensualidad" and "Visita (diario)".
        // After adding two and deactivating one, three active names remain, in name order, and
        // findAll returns four.
        val gold = MembershipTypeService.create(MembershipType(name = "Oro", price = 500.0, frequency = "Mensual"))
        val day = MembershipTypeService.create(MembershipType(name = "Día", price = 60.0, frequency = "Por día"))
        // update receives a copy of the stored type with only the price changed, and the new price
        // of 550 is read back below.
        MembershipTypeService.update(MembershipTypeService.findById(gold)!!.copy(price = 550.0))
        MembershipTypeService.deactivate(day)
        assertEquals(listOf("Mensualidad", "Oro", "Visita (diario)"), MembershipTypeService.findAllActive().map { it.name })
        assertEquals(550.0, MembershipTypeService.findById(gold)!!.price)
        assertFalse(MembershipTypeService.findById(day)!!.active)
        assertEquals(4, MembershipTypeService.findAll().size)
    }
}
