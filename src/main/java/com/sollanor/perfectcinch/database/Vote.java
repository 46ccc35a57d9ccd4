/*
 * Sugar ORM record storing one vote (VOTE_NONE, VOTE_UP or VOTE_DOWN) against an image URL.
 */
package com.sollanor.perfectcinch.database;

import com.orm.SugarRecord;

public class Vote extends SugarRecord<Vote> {
    public String url;
    public int vote;
    public static int VOTE_NONE = 0;
    public static int VOTE_UP = 1;
    public static int VOTE_DOWN = 2;

    public Vote(){

    }

    public Vote(String url, int vote){
        this.url = url;
        this.vote = vote;
    }
}
