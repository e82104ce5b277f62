package com.lanrivio.memberapp.database.entity

/**
 * Table and column names of the menu cache (MenuDao's SQL names them as written here).
 */
object MenuTB {
    const val TABLE_NAME = "table_menu"
    const val StoreId = "storeId"
    const val FinalStorageTime = "finalStorageTime"
    const val JsonData = "jsonData"
}
