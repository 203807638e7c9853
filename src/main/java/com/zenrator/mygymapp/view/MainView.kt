package com.zenrator.mygymapp.view

import javafx.scene.control.TabPane
import tornadofx.*

/** The main window: one tab per screen, none closable. */
class MainView : View("My Gym App — Nova Fitness") {
    override val root = tabpane {
        tabClosingPolicy = TabPane.TabClosingPolicy.UNAVAILABLE
        tab<DashboardView>()
        tab<CheckInView>()
        tab<ClientsView>()
        tab<MembershipTypesView>()
        tab<ProductsView>()
        tab<AttendanceReportView>()
    }
}
