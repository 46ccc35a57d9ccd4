-- Sugar's tables for the records in com.sollanor.perfectcinch.database, created by
-- CinchApplication when the database does not exist yet.
CREATE TABLE VOTE (ID INTEGER PRIMARY KEY AUTOINCREMENT, URL TEXT, VOTE INTEGER);
CREATE TABLE WEIGHT_LOSS (ID INTEGER PRIMARY KEY AUTOINCREMENT, WEIGHT INTEGER, CRACKED INTEGER);
