package com.norveren.business.entry;

public class TeaType {

    private String id;
    private String name;

    public TeaType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
