package com.dallera.client;

import java.util.ArrayList;

public class ChannelList extends ArrayList<Channel> {
    /**
     * Linear scan. Returns the first channel whose ID matches, or null if none does.
     */
    Channel findChannelById(int id) {
        for(int i = 0; i < size(); i++) { //Find a channel with matching ID
            if(this.get(i).ID == id) return this.get(i);
        }
        return null;
    }
};
