/*
 * Reads and writes the membership_types table over the shared Database.connection, using prepared
 * statements. The active flag is stored as the integer 1 or 0 and mapRow turns it back into a
 * Boolean, so every writer and finder relies on that encoding. deactivate is a soft delete: the
 * row still shows in findAll but not in findAllActive, and both list queries go through queryList
 * and sort by name.
 */
package com.zenrator.mygymapp.service

import com.zenrator.mygymapp.db.Database
import com.zenrator.mygymapp.model.MembershipType
import java.sql.ResultSet
import java.sql.Statement

object MembershipTypeService {

    fun create(type: MembershipType): Long {
        val sql = "INSERT INTO membership_types (name, price, frequency, active) VALUES (?, ?, ?, ?)"
        // use closes the statement when the block ends, and that also closes the generated-keys
        // result set. That is why the new id is read inside the block.
        Database.connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { stmt ->
            stmt.setString(1, type.name)
            stmt.setDouble(2, type.price)
            stmt.setString(3, type.frequency)
            stmt.setInt(4, if (type.active) 1 else 0)
            stmt.executeUpdate()
            val rs = stmt.generatedKeys
            // Returns the generated id, or -1 if the driver returned no key.
            return if (rs.next()) rs.getLong(1) else -1
        }
    }

    fun update(type: MembershipType) {
        val sql = "UPDATE membership_types SET name=?, price=?, frequency=?, active=? WHERE id=?"
        Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setString(1, type.name)
            stmt.setDouble(2, type.price)
            stmt.setString(3, type.frequency)
            stmt.setInt(4, if (type.active) 1 else 0)
            // Rows are matched by type.id. An id with no row updates nothing, and the affected-row
            // count from executeUpdate is ignored.
            stmt.setLong(5, type.id)
            stmt.executeUpdate()
        }
    }

    fun deactivate(id: Long) {
        val sql = "UPDATE membership_types SET active=0 WHERE id=?"
        Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setLong(1, id)
            stmt.executeUpdate()
        }
    }

    fun findById(id: Long): MembershipType? {
        val sql = "SELECT * FROM membership_types WHERE id=?"
        Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setLong(1, id)
            val rs = stmt.executeQuery()
            // Only the first matching row is mapped. The method returns null when no row matches.
            if (rs.next()) return mapRow(rs)
        }
        return null
    }

    fun findAllActive(): List<MembershipType> {
        val sql = "SELECT * FROM membership_types WHERE active=1 ORDER BY name"
        return queryList(sql)
    }

    fun findAll(): List<MembershipType> {
        val sql = "SELECT * FROM membership_types ORDER BY name"
        return queryList(sql)
    }

    /**
     * Nothing is bound here, so this helper only fits SQL without parameters.
     */
    private fun queryList(sql: String): List<MembershipType> {
        val list = mutableListOf<MembershipType>()
        Database.connection.prepareStatement(sql).use { stmt ->
            val rs = stmt.executeQuery()
            while (rs.next()) list.add(mapRow(rs))
        }
        return list
    }

    /**
     * Columns are read by name, which lets it work with SELECT *. active is true only when the
     * stored value is exactly 1.
     */
    private fun mapRow(rs: ResultSet): MembershipType = MembershipType(
        id = rs.getLong("id"),
        name = rs.getString("name"),
        price = rs.getDouble("price"),
        frequency = rs.getString("frequency"),
        active = rs.getInt("active") == 1
    )
}
