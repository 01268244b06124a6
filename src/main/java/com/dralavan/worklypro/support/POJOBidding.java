/*
 * Value holder pairing a bid amount and word with a position index.
 */
package com.dralavan.worklypro.support;

public class POJOBidding {

    public int amt;
    public String word;
    public int pos;

    public POJOBidding(int amt, String word, int pos) {
        this.amt = amt;
        this.word = word;
        this.pos = pos;
    }
}
