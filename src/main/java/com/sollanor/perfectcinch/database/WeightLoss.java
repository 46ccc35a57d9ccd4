/*
 * Sugar ORM record pairing a whole-number weight with a cracked flag.
 */
package com.sollanor.perfectcinch.database;

import com.orm.SugarRecord;

public class WeightLoss extends SugarRecord<WeightLoss> {
    public int weight;
    public boolean cracked;

    public WeightLoss(){

    }

    public WeightLoss(int weight, boolean cracked){
        this.weight = weight;
        this.cracked = cracked;
    }
}
