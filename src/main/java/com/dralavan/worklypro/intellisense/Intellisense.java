/*
 * Pairs a display name with an optional drawable resource id, which is 0 when built from the name
 * alone; toString returns the name as the adapter's text.
 */
package com.dralavan.worklypro.intellisense;

import androidx.annotation.NonNull;

public class Intellisense {

    public String name;
    public int drawable;


    public Intellisense(int drawable, String name){
        this.drawable = drawable;
        this.name = name;
    }

    public Intellisense(String name){
        this.name = name;
    }

    @NonNull
    @Override
    public String toString() {
        return this.name;
    }
}
