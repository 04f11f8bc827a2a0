/*
 * Progress record for a named batch of response uploads: increase adds one to count, and remain
 * gives total minus count.
 */
package com.velnodex.qts.androidapp.managers;

public class PostResponseEvent {
    public String name = "";
    public int count = 0;
    public int total = 0;

    public PostResponseEvent(String name, int total) {
        this.name = name;
        this.total = total;
    }

    public void increase() {
        count++;
    }

    public int remain() {
        return total - count;
    }
}
