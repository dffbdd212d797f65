/*
 * Groups a list of local pictures into an album named after the folder that holds the first
 * picture.
 */
package com.norveren.business.entry;

import java.io.File;
import java.util.ArrayList;

public class LocalAlbum {

    private ArrayList<LocalPic> mList;
    private String name;

    public LocalAlbum(ArrayList<LocalPic> list){
        this.mList = list;
        // The list must hold at least one picture, e.g. "/sdcard/DCIM/Camera/a.jpg" gives parent
        // "/sdcard/DCIM/Camera" and the name "Camera".
        LocalPic pic = list.get(0);
        this.name = new File(pic.getImagePath()).getParent();
        this.name = name.substring(name.lastIndexOf("/") + 1);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<LocalPic> getmList() {
        return mList;
    }

    public void setmList(ArrayList<LocalPic> mList) {
        this.mList = mList;
    }
}
