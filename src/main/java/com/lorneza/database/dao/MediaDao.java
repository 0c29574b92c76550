package com.lorneza.database.dao;

import com.lorneza.database.helper.MediaEntity;

import java.util.List;

public interface MediaDao {

    /**
     * Returns the row id that SQLite assigned or kept for the inserted row.
     */
    long insert(MediaEntity entity);

    List<Long> insertAll(List<MediaEntity> mediaEntities);

    /**
     * Matches the row by id and returns the number of rows changed, 0 if none matched.
     */
    int update(MediaEntity mediaEntity);

    int delete(MediaEntity mediaEntity);


    List<MediaEntity> getNotUploaded();


    // Counts rows matching upload type, media id and action type
    int countMatching(int uploadType, String mediaId,String actionType);


}
