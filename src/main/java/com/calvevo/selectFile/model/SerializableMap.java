package com.calvevo.selectFile.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Carries the picture sizes, file name to [height, width], through a Bundle.
 */
public class SerializableMap implements Serializable {
    private HashMap<String, ArrayList<Integer>> map;

    public HashMap<String, ArrayList<Integer>> getMap() {
        return map;
    }

    public void setMap(HashMap<String, ArrayList<Integer>> map) {
        this.map = map;
    }
}
