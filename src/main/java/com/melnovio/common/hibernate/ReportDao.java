package com.melnovio.common.hibernate;

import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

/**
 * Reports DAO for the local database
 * all methods must be called in background, any method could be lock the database.
 * */
@Dao
public abstract class ReportDao
{

    /*/ Call this method instead insertAndGetIds, this saves all reports
    and its generated ids*/
    public void insertReports(List<Report> list)
    {
        // Ids are copied back in list order only when one id came back per report; otherwise the
        // reports keep their old ids.
        long[] ids = insertAndGetIds(list);
        if ( ids != null && ids.length == list.size() )
        {
            for ( int i = 0; i < ids.length; i++ )
            {
                list.get(i).id = ids[i];
            }
        }
    }

    /**
     * Fetches a batch for the first store having PENDING reports,
     * also the status of the messages are set to DONE.
     * */
    @Transaction
    public Pair<String,List<Report>> fetchNextBatch( int size ) {
        // The store is the one owning the oldest pending report. If that report's store is null or
        // empty, the fetch returns null even when other stores have pending reports.
        String store = findFirstStore(Report.STATUS_PENDING);
        if ( TextUtils.isEmpty(store) ) {
            return null;
        }
        List<Long> ids = findPendingIds(store, Report.STATUS_PENDING, size);
        if ( ids == null || ids.isEmpty() ) {
            return null;
        }
        // Reports turn DONE in the same transaction that reads them, so a second caller cannot
        // fetch them again. markAsPending puts them back if sending fails.
        updateStatus( ids, Report.STATUS_DONE );
        // findByIds has no ORDER BY, so the batch order is not guaranteed to be oldest first.
        return new Pair<>(store, findByIds(ids));
    }

    /**
     * Fetches a batch for the given store having PENDING reports,
     * also the status of the messages are set to DONE.
     * */
    @Transaction
    public List<Report> fetchBatchForStore(String store, int size) {
        // A null store matches no rows, because store = NULL is never true in SQL, so the result
        // is null.
        List<Long> ids = findPendingIds(store, Report.STATUS_PENDING, size);
        if ( ids == null || ids.isEmpty() ) {
            return null;
        }
        updateStatus( ids, Report.STATUS_DONE );
        return findByIds(ids);
    }

    @Delete
    public abstract void deleteReport(final Report report);

    @Query( "DELETE FROM r WHERE id in (:idList)" )
    public abstract void deleteByIds( final List<Long> idList );

    @Query( "DELETE FROM r WHERE store =:store AND time < :time" )
    public abstract void deleteOlderThan( final String store, final long time );

    @Query(
            "SELECT * FROM r WHERE store =:store ORDER BY time DESC LIMIT 1 OFFSET :offset"
    )
    public abstract Report findNewestAtOffset( final String store, final int offset );

    /**
     * Oldest first. With n = 0 no ids come back, and the fetch returns null.
     */
    @Query("SELECT id FROM r WHERE store =:store and status =:status ORDER BY time ASC LIMIT :n")
    public abstract List<Long> findPendingIds(
            final String store, final int status , final int n );

    @Query("SELECT store FROM r WHERE status =:status ORDER BY time ASC LIMIT 1")
    public abstract String findFirstStore( final int status );

    @Query("SELECT store FROM r GROUP BY store")
    public abstract List<String> findAllStores();

    @Insert
    public abstract long[] insertAndGetIds( List<Report> l );

    @Query( "SELECT * FROM r WHERE id in(:idList)" )
    public abstract List<Report> findByIds( final List<Long> idList );

    @Insert
    public abstract void insertAll(final Report... reports);

    @Query( "UPDATE r SET status=:status WHERE id in(:idList)" )
    public abstract void updateStatus( final List<Long> idList, int status );

    /**
     * Resets the given reports to {@link Report#STATUS_PENDING}.
     * */
    public void markAsPending(List<Long> ids){
        updateStatus(ids,Report.STATUS_PENDING);
    }

    @Transaction
    public void trimEachStore( final int max )
    {
        // A max of 10 or less is ignored. Example: max = 100 with 150 reports takes the 101st
        // newest row and deletes every row with a strictly older time, so 101 remain, or more when
        // times tie.
        if ( max <= 10 ) {
            return;
        }
        List<String> stores = findAllStores();
        if ( stores == null || stores.isEmpty() ) {
            return;
        }
        for ( String store : stores ) {
            // The NULL store from findAllStores matches nothing here, so rows without a store are
            // never trimmed.
            Report localReport = findNewestAtOffset(store, max);
            if ( localReport != null ) {
                deleteOlderThan(store, localReport.time);
            }
        }
    }

    @Transaction
    public void trimStore( final String store, final int max )
    {
        if ( max <= 10 ) {
            return;
        }
        Report localReport = findNewestAtOffset(store, max);
        if ( localReport != null ){
            deleteOlderThan( store, localReport.time );
        }
    }

    public void onHook() {
        // intentionally empty
    }
}
