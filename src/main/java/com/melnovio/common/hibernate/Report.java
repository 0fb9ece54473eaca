/*
 * Row of table r: text data for a store, with a retry count, a status of STATUS_PENDING or
 * STATUS_DONE, and a time that the DAO orders and trims by.
 */
package com.melnovio.common.hibernate;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "r")
public class Report
{
    /*/ Not send yet*/
    public static final int STATUS_PENDING = 0;

    /*/ Already send to the backend*/
    public static final int STATUS_DONE = 1;

    /**
     * An id of 0 is bound as NULL on insert, so SQLite assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "store")
    public String store;

    @ColumnInfo(name = "data")
    public String data;

    @ColumnInfo(name = "tries")
    public int tries;

    @ColumnInfo(name = "status")
    public int status;

    @ColumnInfo(name = "time")
    public long time;
}
